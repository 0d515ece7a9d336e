/*
 * Validates a batch of user records before they are saved, reports problems against each
 * ExtendedDataEntity in dataEntities, and normalizes some fields in place. validate runs three
 * passes in a fixed order. validateData checks each user and fills the shared orgIdSet, phoneList
 * and emailList. validateDataBase uses those collections to query stored users and look up
 * organization structures. contactValidate then checks the contact rows. Because the second pass
 * only queries what the first collected, the first must run before it.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.util.PhoneI18nValidator;
import kd.bos.sec.user.utils.UserOperateValidator;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserSaveValidator extends AbstractValidator {
    /**
     * Optional marker set by the caller. validateUserType only checks whether it is non-null; when
     * it is, a multi-type list that contains staffTypeId is not reported as a type change.
     */
    private String source = null;

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    @Override
    public void validate() {

        // 需要参与组织校验的组织ID
        Set<Long> orgIdSet = new HashSet<>();
        // Filled by validateData with the phone and email values of enabled users that passed the
        // per-user check, so validateDataBase can query each list in one batch.
        List<String> phoneList = new ArrayList<>();
        List<String> emailList = new ArrayList<>();

        // Must run first, because it fills the three collections and sets isforbidden on new users
        // before later passes read the same objects.
        validateData(orgIdSet, phoneList, emailList);

        //数据库中进行校验

        validateDataBase(orgIdSet, phoneList, emailList);

        //校验多行多个联系方式，联系方式类别不重复
        contactValidate();
    }

    /**
     * 校验表单数据
     *
     * @param orgIdSet   部门ID集合
     * @param phoneList  手机号集合
     * @param emailList  邮箱集合
     */
    private void validateData(Set<Long> orgIdSet, List<String> phoneList, List<String> emailList) {
        Map<Object, DynamicObject> userTypeMap = null;
        // Only users loaded from the database are collected here, keyed by id, because
        // validateUserType compares their stored types with the submitted ones; new users have
        // nothing to compare.
        List<Long> updateIds = new ArrayList<>(dataEntities.length);
        Map<Long, ExtendedDataEntity> dataEntityMap = new HashMap<>(dataEntities.length);
        Map<String, String> enableLangMap = BaseUtils.getEnableLangMap();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject userObj = dataEntity.getDataEntity();
            long userId = userObj.getLong("id");
            boolean enable = userObj.getBoolean("enable");
            // A new user with both phone and email blank is saved as forbidden. This flag is set
            // before the per-user check, so it applies even when that check fails.
            if (userObj.getDataEntityState().getFromDatabase()) {
                // 收集修改的用户ID
                updateIds.add(userId);
                dataEntityMap.put(userId, dataEntity);
            } else if(StringUtils.isBlank(userObj.get("phone")) && StringUtils.isBlank(userObj.get("email"))){
                // 手机和邮箱都为空，则用户状态为禁用
                userObj.set("isforbidden", Boolean.TRUE);
            }
            //解析用户类型
            if(userTypeMap == null) {
                // Loaded once for the batch on the first user and reused by parseUserType for
                // every later one.
                userTypeMap = UserUtils.getAllUserType();
            }
            UserUtils.parseUserType(userObj, userTypeMap);

            UserOperateValidator validator = new UserOperateValidator(userObj);
            validator.setEnableLangMap(enableLangMap);
            // A non-blank result rejects the user and skips all further steps, so its phone, email
            // and departments are not collected for the database pass.
            String errorMsg = validator.check();
            if (StringUtils.isNotBlank(errorMsg)) {
                addErrorMessage(dataEntity, errorMsg);
                continue;
            }
            String phone = userObj.getString("phone");
            // Only enabled users take part in uniqueness. The first user in the batch with a value
            // keeps it in phoneList. A later user with the same value gets the duplicate error
            // and, through continue, skips the email and department steps. Example: users A and B
            // both with phone X give one error, on B.
            if(enable && StringUtils.isNotBlank(phone)) {
                // 保存后为禁用状态时，可允许重复

                // 当前提交的数据中，不能有重复手机号。
                if(phoneList.contains(phone)) {
                    addPhoneDuplicateError(dataEntity);
                    continue;
                }
                phoneList.add(phone);
            }
            String email = userObj.getString("email");
            if(enable && StringUtils.isNotBlank(email)) {
                // 保存后为禁用状态时，可允许重复
                // 当前提交的数据中，不能有重复邮箱
                if(emailList.contains(email)) {
                    addEmailDuplicateError(dataEntity);
                    continue;
                }
                emailList.add(email);
            }
            // Department ids from every entry row are pooled for the whole batch so organization
            // structures can be fetched in one call later.
            DynamicObjectCollection entryEntity = userObj.getDynamicObjectCollection("entryentity");
            if(!Utils.isListEmpty(entryEntity)) {
                for(DynamicObject entityObj : entryEntity) {
                    DynamicObject orgObj = entityObj.getDynamicObject("dpt");
                    if(orgObj != null) {
                        orgIdSet.add(orgObj.getLong("id"));
                    }
                }
            }

        }

        //检验用户类型。已存在合作伙伴不可变。
        validateUserType(updateIds, dataEntityMap);
    }

    /**
     * 校验用户类型。已存在合作伙伴不可变。
     *
     * @param updateIds 修改数据用户ID集合
     * @param dataEntityMap 数据实体map
     */
    private void validateUserType(List<Long> updateIds, Map<Long, ExtendedDataEntity> dataEntityMap){
        // Nothing to compare when every user in the batch is new.
        if (updateIds.isEmpty()) {
            return;
        }

        Map<Long, Set<Long>> oldUserTypeMap = new HashMap<>(updateIds.size());
        QFilter idFilter = new QFilter("id", "in", updateIds);
        // The query yields one row per stored user and type pair, so the loop below groups the
        // rows into a set of old type ids per user.
        QFilter[] filters = new QFilter[]{idFilter};

        // 修改数据的原始登录类型，没有合作伙伴时，不能变更
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("UserSaveValidator.validateUserType",
                "bos_user", "id,usertypes.fbasedataId usertype", filters, "")){
            for (Row row : dataSet) {
                oldUserTypeMap.computeIfAbsent(row.getLong("id"), v-> new HashSet<>(16))
                        .add(row.getLong("usertype"));
            }
        }

        if (oldUserTypeMap.isEmpty()) {
            return;
        }

        // staffTypeId and the ids returned for category "2" are used only as ids to compare. A
        // user whose stored types include any id from partnerUserTypeIds is not checked.
        Long staffTypeId = Long.valueOf("1");
        List<Long> partnerUserTypeIds = UserUtils.getUserTypeByCategory("2");

        for (Map.Entry<Long, Set<Long>> entry : oldUserTypeMap.entrySet()) {
            Long userId = entry.getKey();
            Set<Long> oldUserTypeIds = entry.getValue();

            // 有合作伙伴时，不需要处理用户类型。
            if (includePartnerUserType(oldUserTypeIds, partnerUserTypeIds)) {
                continue;
            }
            ExtendedDataEntity dataEntity = dataEntityMap.get(userId);
            // Skips ids returned by the query that have no matching entity in the batch.
            if (dataEntity == null) {
                continue;
            }
            boolean changeUserType = false;

            Set<Long> newUserTypeIds = getUserTypeIds(dataEntity.getDataEntity());
            int oldCount = oldUserTypeIds.size();
            int newCount = newUserTypeIds.size();
            // The decision order matters: an empty stored set never counts as a change, then the
            // source exemption applies, then a size difference, and only with equal sizes a
            // content comparison.
            if (oldCount == 0) {
                // 原始值为空情况不判断。
                changeUserType = false;
            } else if (getSource() != null && newCount > 1 && newUserTypeIds.contains(staffTypeId)) {
                // 导入多用户类型时，有内部员工的，不处理。
                changeUserType = false;
            } else if (oldCount != newCount) {
                changeUserType = true;
            } else {
                // 不区分顺序
                oldUserTypeIds.addAll(newUserTypeIds);
                // With equal sizes, the union grows only when the new set holds an id the old one
                // lacks. Example: old {A, B} and new {A, C} give the union {A, B, C} of size 3,
                // not 2, so it counts as a change; new {B, A} keeps size 2. The union alters the
                // map's set, which is only used here.
                if (oldUserTypeIds.size() != oldCount) {
                    changeUserType = true;
                }
            }

            if (changeUserType) {
                // Reported with addMessage and the M00074 text, whereas the duplicate checks use
                // addErrorMessage.
                addMessage(dataEntity, UserMessage.getMessage("M00074"));
            }
        }
    }

    private boolean includePartnerUserType(Set<Long> userTypeIds, List<Long> partnerUserTypeIds) {
        // Returns false when either collection is empty, so a user with no stored types, or a
        // category with no ids, never counts as a match. Otherwise it returns true on the first
        // shared id.
        if (CollectionUtils.isEmpty(userTypeIds) || CollectionUtils.isEmpty(partnerUserTypeIds)) {
            return false;
        }

        for (Long userTypeId : userTypeIds) {
            if(partnerUserTypeIds.contains(userTypeId)){
                return  true;
            }
        }
        return false;
    }

    private Set<Long> getUserTypeIds(DynamicObject userObj) {
        // Builds the submitted type id set from the usertypes collection, reading each row's
        // fbasedataId reference and skipping rows where it is null.
        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        Set<Long> userTypeIds = new HashSet<>(userTypesCol.size());
        if (CollectionUtils.isEmpty(userTypesCol)) {
            return userTypeIds;
        }
        for (DynamicObject userTypeBdObj : userTypesCol) {
            DynamicObject usertypeObj = userTypeBdObj.getDynamicObject("fbasedataId");
            if (usertypeObj != null) {
                userTypeIds.add(usertypeObj.getLong("id"));
            }
        }
        return userTypeIds;
    }

    /**
     * 与数据库中判重
     *
     * @param orgIdSet   部门ID集合
     * @param phoneList  手机号集合
     * @param emailList  邮箱集合
     */
    private void validateDataBase(Set<Long> orgIdSet, List<String> phoneList,
                                                    List<String> emailList) {
        // Each map holds, for every queried value, the id of an enabled stored user with that
        // value. When several stored users share a value, the last row read wins because put
        // overwrites.
        Map<String, Long> duplicatePhoneMap = getDuplicatePhone(phoneList);
        Map<String, Long> duplicateEmailMap = getDuplicateEmail(emailList);

        Map<Long, DynamicObject> orgStrutMap = null;
        // All batch entities are checked here, including ones rejected in validateData, but only
        // values collected there can be found in the maps.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject userObj = dataEntity.getDataEntity();
            long userId = userObj.getLong("id");
            boolean enable = userObj.getBoolean("enable");

            String phone = userObj.getString("phone");
            if(enable && StringUtils.isNotBlank(phone)) {
                // 保存后为禁用状态时，可允许重复
                Long existUserId = duplicatePhoneMap.get(phone);
                // A match on the user's own stored record is ignored. Example: user 100 saving
                // phone X passes when X is stored for user 100, and gets the duplicate error when
                // X is stored for user 200.
                if(existUserId != null && userId != existUserId) {
                    addPhoneDuplicateError(dataEntity);
                }
            }
            String email = userObj.getString("email");
            if(enable && StringUtils.isNotBlank(email)) {
                // 保存后为禁用状态时，可允许重复
                Long existUserId = duplicateEmailMap.get(email);
                if(existUserId != null && userId != existUserId) {
                    addEmailDuplicateError(dataEntity);
                }
            }

            DynamicObjectCollection entryEntity = userObj.getDynamicObjectCollection("entryentity");
            // Structures are looked up only when validateData collected at least one department
            // id.
            if(!Utils.isListEmpty(entryEntity) && !CollectionUtils.isEmpty(orgIdSet)) {
                for (DynamicObject entityObj : entryEntity) {
                    DynamicObject orgObj = entityObj.getDynamicObject("dpt");
                    if(orgObj == null) {
                        continue;
                    }
                    // Built lazily once, for all ids in orgIdSet, using the structure type derived
                    // from the first user that has a department row. Later users reuse the same
                    // map.
                    if(orgStrutMap == null ) {
                        orgStrutMap = UserOperationUtils.getOrgStructure(orgIdSet,
                                UserOperationUtils.getOrgStructureDynamicObjectType(userObj));
                    }

                    // Writes the structure found for the department into the entry row. Map.get
                    // gives null when the id has no structure, so the field is then set to null.
                    entityObj.set("orgstructure", orgStrutMap.get(orgObj.getLong("id")));
                }
            }
        }
    }

    /**
     * Shared by the in-batch and database passes so both report the same M00031 text.
     */
    private void addPhoneDuplicateError(ExtendedDataEntity dataEntity){
        addErrorMessage(dataEntity, UserMessage.getMessage("M00031"));
    }

    /**
     * Email counterpart of the phone error, using the M00032 text.
     */
    private void addEmailDuplicateError(ExtendedDataEntity dataEntity){
        addErrorMessage(dataEntity, UserMessage.getMessage("M00032"));
    }

    /**
     * 查询数据库中已启用用户的手机号
     *
     * @param phoneList 手机号集合
     * @return  手机号与用户ID的映射
     */
    private Map<String, Long> getDuplicatePhone(List<String> phoneList){
        // An empty list returns an empty map without querying, which the caller treats as no
        // conflicts.
        int count = phoneList.size();
        Map<String, Long> duplicatePhoneMap = new HashMap<>(count);
        if (count == 0) {
            return duplicatePhoneMap;
        }
        String selectFields = "id,phone,usertype";
        QFilter phoneFilter = new QFilter("phone", "in", phoneList);
        // Only enabled stored users are matched, in line with the rule that users disabled after
        // save may share values.
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[] {phoneFilter, enableFilter};

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserSaveValidator.isPhoneDuplicate",
                "bos_user", selectFields, filters, "")) {
            for (Row row : dataSet) {
                // 用户类型为7的数据不参与判重
                if("7".equals(row.getString("usertype"))){
                    continue;
                }
                // Keyed by the stored phone text, so matching against the submitted value is exact
                // string equality.
                duplicatePhoneMap.put(row.getString("phone"), row.getLong("id"));
            }
        }
        return duplicatePhoneMap;

    }

    /**
     * 查询数据库中已启用用户的邮箱
     *
     * @param emailList 邮箱集合
     * @return          邮箱与用户ID的映射
     */
    private Map<String, Long> getDuplicateEmail(List<String> emailList){
        // Same pattern as getDuplicatePhone, matching the email column instead.
        int count = emailList.size();
        Map<String, Long> duplicateEmailMap = new HashMap<>(count);
        if (count == 0) {
            return duplicateEmailMap;
        }
        String selectFields = "id,email,usertype";
        QFilter emailFilter = new QFilter("email", "in", emailList);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[] {emailFilter, enableFilter};

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "UserSaveValidator.isEmailDuplicate", "bos_user", selectFields, filters, "")) {
            for (Row row : dataSet) {
                // 用户类型为7的数据不参与判重
                if("7".equals(row.getString("usertype"))){
                    continue;
                }
                duplicateEmailMap.put(row.getString("email"), row.getLong("id"));
            }
        }
        return duplicateEmailMap;
    }

    /**
     * 校验多行多个联系方式，联系方式类别不重复
     */
    private void contactValidate() {
        // 收集格式化后的电话，便于批量校验。
        Map<String, LinkedHashMap<Object, ExtendedDataEntity>> phoneMap = new LinkedHashMap<>(dataEntities.length);
        // Rows are checked per user. Phone rows are also pooled across all users into phoneMap,
        // keyed by formatted phone and then by contact row, for a single batch check after the loop.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject userEntity = dataEntity.getDataEntity();
            DynamicObjectCollection contactEntity = userEntity.getDynamicObjectCollection("contactentity");
            if (Utils.isListEmpty(contactEntity)) {
                continue;
            }
            // duplicateMap holds, per contact type name, the value last accepted for that name.
            // sameContactTypeList records the type numbers that already have a default row.
            Map<String, String> duplicateMap = new HashMap<>(contactEntity.size());
            List<String> sameContactTypeList = new ArrayList<String>(contactEntity.size());
            for (DynamicObject contactObj : contactEntity) {
                DynamicObject contactTypeObj = contactObj.getDynamicObject("contacttype");
                if (contactTypeObj == null) {
                    addMessage(dataEntity, UserMessage.getMessage("M00025", contactObj.get("seq")));
                    continue;
                }
                String contactType = contactTypeObj.getString("number");
                boolean isDefault = contactObj.getBoolean("isdefault");

                String contact = contactObj.getString("contact");

                // The trimmed value is written back before the blank check, so saved contacts
                // carry no surrounding spaces.
                contact = contact.trim();
                contactObj.set("contact", contact);

                if (StringUtils.isBlank(contact)) {
                    addMessage(dataEntity, UserMessage.getMessage("M00026", contactObj.get("seq")));
                    continue;
                }

                if ("phone".equals(contactType)) {
                    // The row is rewritten with the validator's store form. The phone is queued
                    // for the batch check before the duplicate test, so a duplicate row is still
                    // validated.
                    PhoneI18nValidator phoneValidator  = new PhoneI18nValidator(contact, true, false);
                    // 格式化存库
                    contact = phoneValidator.getStore();
                    contactObj.set("contact", contact);
                    //批量处理手机号。
                    phoneMap.computeIfAbsent(phoneValidator.getFormattedPhone(), v -> new LinkedHashMap<>(4))
                            .put(contactObj, dataEntity);
                }
                String contactName = contactTypeObj.getString("name");
                // A row repeating the value last stored for the same type name is flagged and gets
                // no further checks.
                if (contact.equals(duplicateMap.get(contactName))) {
                    addMessage(dataEntity, UserMessage.getMessage("M00027", contactObj.get("seq"), contactName));
                    continue;
                }
                duplicateMap.put(contactName, contact);

                // An email-type row that fails UserOperationUtils.isEmail gets a message combining
                // its seq with the M00016 text, and the default check is skipped for it.
                if ("email".equals(contactType) && !UserOperationUtils.isEmail(contact)) {

                    String error = ResManager.getKDString("BosSecUser_1", "bos-sec-user",
                            new Object[] {contactObj.get("seq")}) + ResManager.getKDString(
                            "BosSecUser_4", "bos-sec-user", new Object[] {}) + UserMessage.getMessage("M00016");
                    addMessage(dataEntity, error);
                    continue;
                }

                // 是否默认联系方式
                if (isDefault) {
                    // Only one default row per contact type number is allowed. The first keeps it,
                    // and each later default gets the BosSecUser_2 message formatted with its seq.
                    if (sameContactTypeList.contains(contactType)) {
                        String error = String.format(ResManager.getKDString("BosSecUser_2", "bos-sec-user", new Object[] {}),
                                contactObj.get("seq"));
                        addMessage(dataEntity, error);
                        continue;
                    }
                    sameContactTypeList.add(contactType);
                }

            }
        }
        if (phoneMap.isEmpty()) {
            return;
        }
        // One validator call checks every distinct formatted phone in the batch. The returned map
        // uses the same formatted strings as keys, and a blank or missing entry means the phone
        // passed.
        PhoneI18nValidator phoneValidator = new PhoneI18nValidator(new ArrayList<>(phoneMap.keySet()));
        Map<String, String> phoneMessageMap = phoneValidator.batchCheck();
        for (Map.Entry<String, LinkedHashMap<Object, ExtendedDataEntity>> pEntry : phoneMap.entrySet()) {
            String phone = pEntry.getKey();
            String error = phoneMessageMap.get(phone);
            if (StringUtils.isBlank(error)) {
                continue;
            }
            Map<Object, ExtendedDataEntity> rowEntityMap = pEntry.getValue();
            if (rowEntityMap == null) {
                continue;
            }
            // Each row that used a failing phone gets its own message built from its seq, so the
            // same number in two rows is reported twice.
            for (Map.Entry<Object, ExtendedDataEntity> entityEntry : rowEntityMap.entrySet()) {
                addMessage(entityEntry.getValue(),
                        ResManager.getKDString("BosSecUser_1", "bos-sec-user", new Object[] {((DynamicObject) entityEntry.getKey()).get("seq")})
                        + ResManager.getKDString("BosSecUser_4", "bos-sec-user", new Object[] {}) + error);
            }
        }
    }
}
