/*
 * Background task that pushes the enabled users to a third-party app's directory (DingTalk, WeChat
 * Work or WeLink) with a token got from the app parameters "<app>appkey" and "<app>appsecret". The
 * outcome (synced and failed counts) is shown as a tip on the view and kept in its page cache under
 * "synThirdAppResult".
 */
package kd.bos.sec.user.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.thirdapp.ThirdAppDirectoryService;

/**
 * Each instance does one pass in run(); the view is used at the end for both the page cache and
 * the tip.
 */
public class SynThirdAppTask implements Runnable {

    private static final Log logger = LogFactory.getLog(SynThirdAppTask.class);

    private final IFormView view;

    private final SynUserTypeEnum synUserType;

    public SynThirdAppTask(IFormView view, SynUserTypeEnum synUserType) {
        this.view = view;
        this.synUserType = synUserType;
    }

    @Override
    public void run() {
        // The lower-cased name, e.g. DINGDING gives "dingding", is the app id passed to both
        // getThirdAppToken's lookup and pushUsers.
        String app = synUserType.name().toLowerCase();
        String token = UserOperationUtils.getThirdAppToken(synUserType);
        String result;
        // Without a token the SynThirdAppTask_0 message names the app and no users are loaded or
        // pushed.
        if (token == null) {
            result = ResManager.getKDString("SynThirdAppTask_0", "bos-sec-user", new Object[]{app});
        } else {
            // Only number, name, phone and email are loaded, and only for users whose enable is
            // "1".
            DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "number,name,phone,email",
                    new QFilter[]{new QFilter("enable", "=", "1")});
            List<Map<String, Object>> appUsers = new ArrayList<>();
            // A null load result is treated as no users, so an empty list is pushed.
            for (DynamicObject user : users == null ? new DynamicObject[0] : users) {
                Map<String, Object> appUser = new HashMap<>(8);
                appUser.put("id", user.getPkValue());
                appUser.put("number", user.getString("number"));
                // The name sent is the default-language one from getDefaultName.
                appUser.put("name", UserOperationUtils.getDefaultName(user));
                appUser.put("phone", user.getString("phone"));
                appUser.put("email", user.getString("email"));
                appUsers.add(appUser);
            }
            // counts[0] and counts[1] fill the two slots of SynThirdAppTask_1, the synced and
            // failed counts.
            int[] counts = ThirdAppDirectoryService.pushUsers(app, token, appUsers);
            result = ResManager.getKDString("SynThirdAppTask_1", "bos-sec-user", new Object[]{counts[0], counts[1]});
        }
        logger.info("【人员同步】" + app + "：" + result);
        IPageCache pageCache = view.getPageCache();
        // The cache may be missing; the result is then only shown as the tip below.
        if (pageCache != null) {
            pageCache.put("synThirdAppResult", result);
        }
        view.showTipNotification(result);
    }
}
