/*
 * Dialog that sets the validity end date "useenddate" for one or more bos_user records, whose ids
 * arrive as a comma-separated "userids" custom parameter. afterCreateNewData stores the ids in the
 * model and pre-fills the date only when a single user is being edited. beforeClick blocks the OK
 * button while the date is empty, so click only runs with a date present. click then loads the
 * users, applies the date and saves them through the "save" operation. It logs each user that
 * saved, returns the OperationResult to the parent view and closes.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;

public class UserPeriodSetFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object userIds = fsp.getCustomParam("userids");
        this.getModel().setValue("userids", userIds);
        // 读取包含在用户Ids中的用户有效期，如有，需要进行初始化的设置
        initUseEndDate(userIds);
    }

    private void initUseEndDate(Object userIds) {
		Date useEndDate = null;
        // For example, "101,102" splits into two ids and leaves the date blank for a batch edit.
        // "101" loads that user's stored end date and falls back to Utils.getEndDate() when none
        // is stored.
        String[] split = userIds.toString().split(",");
        
        // 批量操作，使用时效不显示
        if (split.length > 1) {
            useEndDate = null;
        } else if (split.length == 1){
            DynamicObject userObj = QueryServiceHelper.queryOne("bos_user", "useenddate",
                    new QFilter[] {new QFilter("id", "=", Long.valueOf(split[0]))});
            useEndDate = userObj.getDate("useenddate");
            if (useEndDate == null) {
                useEndDate = Utils.getEndDate();
            }
        }

		this.getModel().setValue("useenddate", useEndDate);
	}

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button button = (Button) evt.getSource();
        if (!ObjectUtils.isEmpty(button) && "btnok".equals(button.getKey())) {
            Object useEndDate = getModel().getValue("useenddate");
            // Cancelling here stops click from running, so click never sees an empty useenddate.
            // The tip names the field by its display name from the bos_usergroup_userperiod
            // metadata.
            if (ObjectUtils.isEmpty(useEndDate)) {
                MainEntityType dataEntityType =
                        EntityMetadataCache.getDataEntityType("bos_usergroup_userperiod");
                DynamicProperty fieldProperty = dataEntityType.getProperty("useenddate");
                this.getView().showTipNotification(String.format(ResManager.getKDString(
                        "UserPeriodSetFormPlugin_0", "bos-sec-user", new Object[0]) , fieldProperty.getDisplayName()));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if ("btnok".equals(key)) {
            DynamicObject userPeriodSetObj = this.getModel().getDataEntity();
            DynamicObject[] userObjArr = this.loadSelectedUserObjs(userPeriodSetObj);

            // The picked date is normalized once through UserOperationUtils.getDateStartTime with
            // offset 0, and the same Date object is given to every selected user.
            Date endTime = UserOperationUtils.getDateStartTime(userPeriodSetObj.getDate("useenddate"), 0);
            for (DynamicObject userObj : userObjArr) {
                Date oldUseEndDate = userObj.getDate("useenddate");
                userObj.set("useenddate", endTime);

                // When the stored date was empty or already equals the new date, the useenddate
                // property is flagged as business-changed by its ordinal. This way the save
                // operation still treats the field as modified.
                if (oldUseEndDate == null || endTime.compareTo(oldUseEndDate) == 0) {
                    DynamicProperty property = userObj.getDynamicObjectType().getProperty("useenddate");
                    DataEntityState dataEntityState = userObj.getDataEntityState();
                    dataEntityState.setBizChanged(property.getOrdinal(), true);
                }
            }

            OperateOption operateOption = OperateOption.create();
            OperationResult operationResult =
                    OperationServiceHelper.executeOperate("save", "bos_user", userObjArr, operateOption);

            // Logs are written only after the save, so they can be limited to the primary keys the
            // operation reports as successful.
            this.addLogs(userObjArr, operationResult);
            this.getView().returnDataToParent(operationResult);
            this.getView().close();
        }
    }

	/**
     * 添加修改用户的日志
     */
    private void addLogs(DynamicObject[] userObjArr, OperationResult operationResult) {
        List<Object> successPkIds = operationResult.getSuccessPkIds();

        if (CollectionUtils.isEmpty(successPkIds)) {
            return;
        }

        List<AppLogInfo> logs = new ArrayList<>(successPkIds.size());
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("用户时效设置", "UserPeriodSetFormPlugin_1", "bos-sec-user");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号%1$s，用户时效设置成功。", "UserPeriodSetFormPlugin_2", "bos-sec-user");

        String appId = getView().getFormShowParameter().getAppId();
        for (DynamicObject userObj : userObjArr) {
            Object id = userObj.getPkValue();

            // Users that failed to save get no log entry. The user number is both the log keyword
            // and the %1$s argument of the description, so number "U001" fills the description
            // with "U001".
            if (successPkIds.contains(id)) {
                OpLogAppInfo log = new OpLogAppInfo();
                log.setBizObjID("bos_user");
                log.setKeyWord(userObj.getString("number"));
                log.setOpName("setUserPeriod", opNameBridge);
                log.setOpDesc(opDescBridge, userObj.getString("number"));
                log.setBizAppID(appId);

                logs.add(log);
            }
        }

        if (!CollectionUtils.isEmpty(logs)) {
            LogServiceHelper.addBatchLog(logs);
        }
    }

    private DynamicObject[] loadSelectedUserObjs(DynamicObject userPeriodSetObj) {
        // An empty id string yields an empty array, so click has no users to update.
        if (StringUtils.isEmpty(userPeriodSetObj.getString("userids"))) {
            return new DynamicObject[0];
        }

        String[] userIdArr = userPeriodSetObj.getString("userids").split(",");
        // Every id must parse as a Long. Users are loaded with the full bos_user type, so every
        // field is present when the save operation runs.
        List<Long> userIds = Arrays.stream(userIdArr).map(strId -> Long.valueOf(strId))
                .collect(Collectors.toList());

        return BusinessDataServiceHelper.load(userIds.toArray(),
            BusinessDataServiceHelper.newDynamicObject("bos_user").getDynamicObjectType());
    }
}
