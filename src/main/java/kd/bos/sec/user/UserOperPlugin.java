/*
 * Runs the user operation's service steps. It widens the loaded fields and registers
 * UserOperationValidator. When the caller flags the call as coming from the user page, it passes
 * partner-category users to a hook at the end of the transaction. Afterwards it clears position
 * and main-org caches, saves the collected change records on a pool task, and then either deletes
 * sync logs or records license differences. genSelectedUserChangeInfo must run earlier on the same
 * instance, because it fills userChangeList, which the after hook reads. When Yzj sync is on, that
 * same pass collects open ids for delYzjUser and the user models for the caller's list.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.sec.user.utils.YptSynLogUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.user.cache.UserCache;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

public class UserOperPlugin extends AbstractOperationServicePlugIn {

    protected static Log logger = LogFactory.getLog(UserOperPlugin.class);

    /**
     * Created on first use by getYzjUserService unless one is set first through setYzjUserService.
     */
    private IYzjUserService yzjUserService;

    /**
     * Per-instance list of change maps, appended by genSelectedUserChangeInfo and by subclasses,
     * and handed whole to UserOperationUtils.saveUserChange in afterExecuteOperationTransaction.
     */
    protected List<Map<String, Object>> userChangeList = new ArrayList<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // usertypes must be loaded because operateBizPartnerUser and isEmployee read it from the
        // operation's entities.
        List<String> fieldKeys = e.getFieldKeys();
        if (!fieldKeys.contains("usertype")) {
            fieldKeys.add("usertype");
        }
        if (!fieldKeys.contains("usertypes")) {
            fieldKeys.add("usertypes");
        }

        // 加载域禁用相关字段
        e.getFieldKeys().add("isforbidden");
        e.getFieldKeys().add("userdisablerid");
        e.getFieldKeys().add("userdisabletime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new UserOperationValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs event) {
        super.endOperationTransaction(event);
        DynamicObject[] dataEntities = event.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // The variable defaults to "0", so partner handling runs only when the caller explicitly
        // sets it to "1".
        boolean isOperationFromPage = "1".equals(this.getOption().getVariableValue("isFrom_bos_user_Page", "0"));
        if (isOperationFromPage) {
            operateBizPartnerUser(dataEntities);
        }
    }


    /**
     * Collects each user once: the break stops at the first user type whose category is "2". Rows
     * with no types or a null fbasedataId are skipped. Any failure in the list overload is
     * rethrown as KDBizException carrying the original message.
     */
    private void operateBizPartnerUser(DynamicObject[] dataEntities) {
        List<Long> userIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject userObj : dataEntities) {
            DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
            if (CollectionUtils.isEmpty(userTypesCol)) {
                continue;
            }
            for (DynamicObject usertypesObj : userTypesCol) {
                DynamicObject usertypeObj = usertypesObj.getDynamicObject("fbasedataId");
                if (usertypeObj == null) {
                    continue;
                }
                if ("2".equals(usertypeObj.getString("category"))) {
                    userIds.add(userObj.getLong("id"));
                    break;
                }
            }
        }
        if (userIds.isEmpty()) {
            return;
        }
        try {
            operateBizPartnerUser(userIds);
        } catch (Exception e) {
            throw new KDBizException(ResManager.getKDString("UserOperPlugin_0", "bos-sec-user", new Object[]{e.getMessage()}));
        }
    }

    /**
     * Empty here, so partner users get no extra handling unless a subclass overrides this.
     */
    protected void operateBizPartnerUser(List<Long> userIds) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<ExtendedDataEntity> selectRows = e.getSelectedRows();
        String operationKey = e.getOperationKey().toLowerCase();
        // The empty check comes before the cache clear, so an empty selection leaves the
        // bos_userposition cache intact.
        if (Utils.isListEmpty(selectRows)) {
            return;
        }

        //调用对应操作方法，删除对应缓存。
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("bos_userposition"));
        cacheManager.removeByDt();

        List<Long> userIds = new ArrayList<>(selectRows.size());

        boolean isAddNew = true;

        for (ExtendedDataEntity dataEntity : selectRows) {
            DynamicObject user = dataEntity.getDataEntity();

            if (isAddNew && user.getDataEntityState().getFromDatabase()) {
                isAddNew = false;
            }

            // userIds keeps one entry per selected row, and the main-org cache entry for each user
            // is reset to null.
            userIds.add(user.getLong("id"));

            // 缓存中移除用户缓存的主组织信息
            UserCache.updateUserMainOrgIdCache(user.getString("id"), null);
        }

        // Only the first row's entity is passed along with the whole change list, so the list must
        // already hold every row's changes by this point.
        BaseDataThreadPools.tryExecuteIncludeRequestContext(() -> UserOperationUtils.saveUserChange(selectRows.get(0).getDataEntity(), userChangeList), BaseDataTaskType.USER_OPERATION);

        // The set drops duplicate ids and is the copy captured by the license task.
        Set<Long> userIdSet = new HashSet<>(userIds);
        // A disable operation falls into neither branch, so it neither removes sync logs nor
        // records license differences.
        if ("delete".equalsIgnoreCase(operationKey)) {
            // 删除人员的同步日志。
            YptSynLogUtils.deleteLogByUserIds(userIds);
        } else if (!"disable".equalsIgnoreCase(operationKey)) {
            logger.debug(operationKey + "：人员执行操作后记录许可差量信息。");
            // 删除、禁用操作不记录许可差量日志
            BaseDataThreadPools.tryExecuteIncludeRequestContext(() -> LicenseServiceHelper.addUsers2LicGroupDif(userIdSet), BaseDataTaskType.USER_OPERATION);
        }
    }

    /**
     * Returns true at once when there are no open ids. Each model carries only an open id, and the
     * first model left with a nonblank operation message stops the scan. Failures set only the
     * cancel message (M00030), not the cancel flag, so the false result is what reports the
     * failure.
     */
    public boolean delYzjUser(BeforeOperationArgs operArgs, List<String> openIds) {
        if (CollectionUtils.isEmpty(openIds)) {
            return true;
        }

        logger.info("@......开始删除云之家人员。");

        List<YzjUserModel> userList = new ArrayList<>(openIds.size());
        for (String openId : openIds) {
            YzjUserModel userModel = new YzjUserModel();
            userModel.setOpenId(openId);
            userList.add(userModel);
        }

        try {
            getYzjUserService().delete(userList);
            for (YzjUserModel userModel : userList) {
                String msg = userModel.getOperMsg();
                if (StringUtils.isNotBlank(msg)) {
                    operArgs.setCancelMessage(UserMessage.getMessage("M00030", new Object[]{msg}));
                    return false;
                }
            }
            logger.info("@......完成删除云之家人员。");
            return true;
        } catch (Exception e) {
            logger.info("@......删除云之家人员错误：" + e.getMessage());
            operArgs.setCancelMessage(UserMessage.getMessage("M00030", new Object[]{e.getMessage()}));
            return false;
        }
    }

    /**
     * Reloads full bos_user records for the valid rows and changes those copies, not the
     * operation's own entities. It returns null when no row is valid. openIds and addUserList are
     * caller-owned outputs, and addUserList may be null. The userChangeType values handled are
     * "4", "5", "12" and "13", as setUserByOperate shows.
     */
    public DynamicObject[] genSelectedUserChangeInfo(BeforeOperationArgs e, String userChangeType, boolean findByPhone, List<String> openIds, List<YzjUserModel> addUserList) {
        DynamicObject[] userArr = getSelectedUserInfo(e);

        if (userArr == null || userArr.length == 0) {
            return userArr;
        }

        // The sync decision is made once per batch, from whether the Yzj sync mode equals 3
        // together with the operation option.
        boolean syncToYzj = BaseUtils.isSyncToYzj(3 == getYzjUserService().getConfig().getSyncMode(), this.getOption());

        long currUserId = RequestContext.get().getCurrUserId();
        // One timestamp is shared by every user in the batch, so all disable dates match.
        Date date = new Date();
        List<YzjUserModel> noOpenIdUserList = new ArrayList<>();
        for (DynamicObject user : userArr) {
            //生成用户变更对象
            userChangeList.add(UserOperationUtils.genUserChange(user, userChangeType));

            //重新赋值实体启用禁用信息
            setUserByOperate(userChangeType, currUserId, date, user);

            if (syncToYzj) {
                //找出同步云之家中的openIds
                findYzjOpenIds(openIds, noOpenIdUserList, user);

                //同步云之家后，重新赋值实体用户属性信息
                setUserYzjParamAfterSyncYzj(userChangeType, user);

                //员工用户加入待同步的云之家用户列表
                if (addUserList != null && isEmployee(user)) {
                    setYzjUserModelAfterSyncYzj(addUserList, user, userChangeType);
                }
            }
        }

        // The phone lookup runs once for the whole batch, after the loop has gathered every staff
        // user that has no open id.
        if (syncToYzj && findByPhone) {
            getOpenIdByPhone(noOpenIdUserList, openIds);
        }

        return userArr;
    }

    /**
     * Any other change type leaves all of these fields untouched.
     */
    private void setUserByOperate(String userChangeType, long currUserId, Date date, DynamicObject user) {
        if ("4".equals(userChangeType)) {//禁用时记录禁用人和禁用时间
            user.set("disabler", currUserId);
            user.set("disabledate", date);
        } else if ("5".equals(userChangeType)) {//启用时清空禁用人和禁用时间
            user.set("disabler", 0L);
            user.set("disabledate", null);
        } else if ("13".equals(userChangeType)) {//域禁用时记录禁用人和禁用时间
            user.set("isforbidden", Boolean.TRUE);
            user.set("userdisablerid", currUserId);
            user.set("userdisabletime", date);
        } else if ("12".equals(userChangeType)) {//域启用时清空禁用人和禁用时间
            user.set("isforbidden", Boolean.FALSE);
            user.set("userdisablerid", 0L);
            user.set("userdisabletime", null);
        }
    }

    private void setYzjUserModelAfterSyncYzj(List<YzjUserModel> addUserList, DynamicObject user, String userChangeType) {
        YzjUserModel yzjUserModel = UserOperationUtils.genUserModel(user);
        // A model gets status "0" for types "4" and "13" and "1" otherwise; for example, type "5"
        // (enable) gives "1".
        boolean isDisableYzjUser = "4".equals(userChangeType) || "13".equals(userChangeType);
        yzjUserModel.setStatus(isDisableYzjUser ? "0" : "1");
        addUserList.add(yzjUserModel);
    }

    private void setUserYzjParamAfterSyncYzj(String userChangeType, DynamicObject user) {
        // Only type "4" clears the link, so a domain disable ("13") keeps fuid and useropenid.
        if ("4".equals(userChangeType)) {// 禁用时清空云之家关联信息
            user.set("fuid", 0L);
            user.set("useropenid", "");
        }
    }

    /**
     * Tests the user type's primary key against "1", whereas findYzjOpenIds tests the type's
     * category field.
     */
    private boolean isEmployee(DynamicObject userObj) {
        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        if (CollectionUtils.isEmpty(userTypesCol)) {
            return false;
        }

        for (DynamicObject userTypeEditObj : userTypesCol) {
            DynamicObject userTypeObj = userTypeEditObj.getDynamicObject("fbasedataid");
            if (userTypeObj != null && "1".equals(userTypeObj.getPkValue().toString())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Acts only on users with a category "1" type. A blank open id queues a model carrying just
     * the phone for the later lookup; otherwise the contains check keeps openIds free of
     * duplicates.
     */
    private void findYzjOpenIds(List<String> openIds, List<YzjUserModel> noOpenIdUserList, DynamicObject userObj) {
        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        if (CollectionUtils.isEmpty(userTypesCol)) {
            return;
        }

        boolean isStaff = false;

        for (DynamicObject usertypesObj : userTypesCol) {
            DynamicObject usertypeObj = usertypesObj.getDynamicObject("fbasedataId");
            if (usertypeObj != null && "1".equals(usertypeObj.getString("category"))) {
                isStaff = true;
                break;
            }
        }

        if (!isStaff) {
            return;
        }

        String openId = userObj.getString("useropenid");
        if (StringUtils.isBlank(openId)) {
            YzjUserModel userModel = new YzjUserModel();
            userModel.setPhone(userObj.getString("phone"));
            noOpenIdUserList.add(userModel);
            return;
        }
        if (!openIds.contains(openId)) {
            openIds.add(openId);
        }
    }

    private DynamicObject[] getSelectedUserInfo(BeforeOperationArgs e) {
        List<ExtendedDataEntity> dataEntityList = e.getValidExtDataEntities();
        if (Utils.isListEmpty(dataEntityList))
            return null;
        List<Long> userIds = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity obj : dataEntityList) {
            DynamicObject userObj = obj.getDataEntity();
            userIds.add(userObj.getLong("id"));
        }
        // Loads by the collected ids using the bos_user entity type taken from a fresh empty
        // object.
        DynamicObject[] userArr = BusinessDataServiceHelper.load(userIds.toArray(), BusinessDataServiceHelper.newDynamicObject("bos_user").getDataEntityType());
        return userArr;
    }

    private void getOpenIdByPhone(List<YzjUserModel> noOpenIdUserList, List<String> openIds) {
        //按手机号查询没有openId的用户，收集启用状态用户的openId
        if (noOpenIdUserList.isEmpty()) {
            return;
        }

        // Reads back the open id and status that the lookup leaves on each model. Only status "1"
        // ids are kept, and blank ids are skipped.
        getYzjUserService().getUser(0, noOpenIdUserList);

        for (YzjUserModel userModel : noOpenIdUserList) {
            String openId = userModel.getOpenId();
            if (!StringUtils.isNotBlank(openId)) {
                continue;
            }

            if ("1".equals(userModel.getStatus()) && !openIds.contains(openId)) {
                openIds.add(openId);
            }
        }
    }

    public IYzjUserService getYzjUserService() {
        if (yzjUserService == null) {
            yzjUserService = YzjServiceFactory.getUserService();
        }
        return yzjUserService;
    }

    public void setYzjUserService(IYzjUserService yzjUserService) {
        this.yzjUserService = yzjUserService;
    }
}
