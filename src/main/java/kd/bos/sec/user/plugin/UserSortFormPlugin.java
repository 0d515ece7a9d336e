/*
 * Dialog for editing the sort numbers of a set of bos_user records, listed as rows of
 * "entryentity". afterCreateNewData fills one row per user id from the "userIds" custom parameter.
 * Pressing OK does all the work in beforeClick, using the event's cancel flag to signal failure.
 * The entered numbers are checked and collected into a user-to-number map, then saved batch by
 * batch. When the YzjConfig integration is enabled and does not ignore "sortnumber", each batch is
 * first pushed to that service as weights and is saved locally only if every user succeeded.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 修改用户顺号
 */
public class UserSortFormPlugin extends AbstractFormPlugin {
    /**
     * 默认顺号
     */
    private static final int DEFAULT_SORT_NUMBER = 1000000;
    /**
     * 顺号最大值
     */
    private static final long SORT_NUMBER_MAX = 9999999L;

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initUserEntryEntity();
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control c = (Control) evt.getSource();
        // The key is lower-cased before comparing. Saving happens here, before the click proceeds,
        // and every failure is reported by cancelling this event.
        String itemKey = c.getKey().toLowerCase();
        if ("btnok".equals(itemKey)) {
            this.save(evt);
        }
    }

    private void save(BeforeClickEvent evt) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // An empty grid returns without cancelling and without returning data to the parent.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }

        Map<Long, Integer> userSortMap = buildUserSortMap(entryEntity, evt);
        if (evt.isCancel()) {
            return;
        }

        YzjConfig yzjConfig = YzjConfigServiceHelper.getConfig();
        boolean syncWeights = yzjConfig.isEnable()
                && !yzjConfig.getUserToYzjIgnoreProperties().contains("sortnumber");

        // 分批保存顺号
        BaseBatchHandler.handle(new ArrayList<>(userSortMap.keySet()), userIds -> {
            // After one batch fails, the event stays cancelled and every later batch is skipped,
            // while batches saved before it remain saved. The parent receives "save" only when no
            // batch failed.
            if (!evt.isCancel() && !this.saveSortNumber(userSortMap, userIds, yzjConfig, syncWeights)) {
                evt.setCancel(true);
            }
        });

        if (!evt.isCancel()) {
            this.getView().returnDataToParent("save");
        }
    }

    private Map<Long, Integer> buildUserSortMap(DynamicObjectCollection entryEntity, BeforeClickEvent evt) {
        Map<Long, Integer> userSortMap = new HashMap<>(entryEntity.size() * 2);

        for (DynamicObject dynamicObject : entryEntity) {
            Object sortNumberObj = dynamicObject.get("sortnumber");
            // Rows left blank are skipped, so those users keep their stored sort number. This is
            // how a user shown blank for the default value stays untouched.
            if (sortNumberObj == null) {
                continue;
            }

            long sortNumber = Long.parseLong(sortNumberObj.toString());
            // Valid numbers run from 0 to 9999999, and that maximum fits in an int, so the cast
            // below keeps the value. One out-of-range row, such as 10000000, cancels the whole
            // save and returns an empty map, even if earlier rows were valid.
            if (sortNumber < 0 || sortNumber > SORT_NUMBER_MAX) {
                this.getView().showTipNotification(
                        ResManager.getKDString("UserSortFormPlugin_0", "bos-sec-user", new Object[0]));
                evt.setCancel(true);
                return Collections.emptyMap();
            }
            long userId = dynamicObject.getLong("user");
            // If two rows name the same user, the later row's number wins.
            userSortMap.put(userId, (int) sortNumber);
        }
        return userSortMap;
    }

    private boolean saveSortNumber(Map<Long, Integer> userSortMap, List<Long> userIds, YzjConfig yzjConfig,
            boolean syncWeights) {
        // 查询出来的所有用户信息
        String userSelectFields = "id,useropenid,sortnumber,modifier,modifytime";

        QFilter userFilters = new QFilter("id", "in", userIds);

        DynamicObject[] userObjArr = BusinessDataServiceHelper.load("bos_user", userSelectFields,
            userFilters.toArray());
        // A batch whose users no longer load counts as a success, so the remaining batches
        // continue.
        if (userObjArr == null || userObjArr.length == 0) {
            return true;
        }

        List<YzjUserModel> yzjUserList = syncWeights ? new ArrayList<>(userObjArr.length) : null;

        long currUserId = RequestContext.get().getCurrUserId();
        Date currTime = new Date();

        for (DynamicObject userObj : userObjArr) {
            long userId = userObj.getLong("id");
            Integer sortNumber = userSortMap.get(userId);
            userObj.set("sortnumber", sortNumber);
            userObj.set("modifier", currUserId);
            userObj.set("modifytime", currTime);

            if (yzjUserList != null) {
                YzjUserModel yzjUserModel = new YzjUserModel();
                // Each model starts out marked successful, so only models the weight update marks
                // as failed stop the batch.
                yzjUserModel.setOperSuccess(true);
                yzjUserModel.setOpenId(userObj.getString("useropenid"));
                yzjUserModel.setWeights(sortNumber);

                yzjUserList.add(yzjUserModel);
            }
        }

        if (yzjUserList != null) {
            YzjServiceFactory.getUserService(yzjConfig).updateWeights(yzjUserList);

            for (YzjUserModel yzjUserModel : yzjUserList) {
                // The first failed model shows its message and returns before
                // SaveServiceHelper.save. Nothing in this batch is saved locally, even for users
                // the service accepted.
                if (!yzjUserModel.isOperSuccess()) {
                    String msg = UserMessage.getMessage("M00033", yzjUserModel.getOperMsg());
                    this.getView().showTipNotification(msg);
                    return false;
                }
            }
        }

        SaveServiceHelper.save(userObjArr);
        return true;
    }

    /**
     * 初始化分录
     */
    private void initUserEntryEntity() {
        Object userIds = this.getView().getFormShowParameter().getCustomParam("userIds");
        // An empty or missing "userIds" parameter leaves the grid with no rows.
        if (ObjectUtils.isEmpty(userIds)) {
            return;
        }

        Map<Object, DynamicObject> userMap = loadUserMap(userIds);
        if (userMap.isEmpty()) {
            return;
        }

        fillEntryRows(userMap);
        this.getView().updateView("entryentity");
    }

    private Map<Object, DynamicObject> loadUserMap(Object userIds) {
        String userSelectFields = "id,picturefield,name,number,gender,enable,sortnumber";

        QFilter userFilters = new QFilter("id", "in", userIds);

        // The last argument requests ordering by sortnumber, and fillEntryRows writes rows in the
        // map's iteration order.
        return BusinessDataServiceHelper.loadFromCache("bos_user", userSelectFields, userFilters.toArray(),
            "sortnumber");
    }

    private void fillEntryRows(Map<Object, DynamicObject> userMap) {
        int userCount = userMap.size();

        IDataModel model = this.getModel();
        // All rows are created in one call and then filled by index in step with the map
        // iteration. The "user" column holds the id that buildUserSortMap reads back.
        model.batchCreateNewEntryRow("entryentity", userCount);

        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");

        int rowIndex = 0;

        for (Map.Entry<Object, DynamicObject> userEntry : userMap.entrySet()) {
            DynamicObject userObj = userEntry.getValue();
            DynamicObject row = entryEntity.get(rowIndex);

            row.set("user", userObj.getLong("id"));

            row.set("number", userObj.getString("number"));
            row.set("name", userObj.getString("name"));
            row.set("gender", userObj.get("gender"));
            row.set("enable", userObj.get("enable"));
            row.set("picturefield", userObj.get("picturefield"));

            this.fillSortNumber(row, userObj.get("sortnumber"));
            rowIndex++;
        }
    }

    private void fillSortNumber(DynamicObject row, Object sortNumber) {
        if (sortNumber == null) {
            return;
        }

        String sortNumberStr = sortNumber.toString();
        if (sortNumberStr.isEmpty()) {
            return;
        }

        int value = Integer.parseInt(sortNumberStr);
        // A stored value equal to the default 1000000 is left blank, so 1000000 shows empty and
        // 1000005 shows as it is. A user saved with a blank cell keeps 1000000, because
        // buildUserSortMap skips blank rows.
        if (value != DEFAULT_SORT_NUMBER) {
            row.set("sortnumber", sortNumber);
        }
    }
}
