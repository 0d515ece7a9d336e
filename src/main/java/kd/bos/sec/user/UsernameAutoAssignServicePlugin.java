/*
 * Fills in missing fields on users before an operation's validators run: a default password and
 * its effective date, a default password strategy, the name-style fields, and a username built
 * from the full pinyin. onAddValidators calls the steps in a fixed order. It may first start
 * background tasks that precompute default passwords into pList. setDataBeforeValidators then
 * consumes those passwords and gathers the batch's lowercase usernames, and
 * setUsernameByFullPinyin uses that shared set to pick names that do not clash. pStrategyObj
 * caches the default strategy for the life of this plugin instance.
 */
package kd.bos.sec.user;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.org.utils.Utils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 用户名自动分配
 */
public class UsernameAutoAssignServicePlugin extends AbstractOperationServicePlugIn {

    /**
     * 如果触发预置的用户密码的话, 采用的线程数
     */
    private static final int THREAD_COUNT = 2;

    /**
     * Default passwords precomputed by the background tasks; a Vector lets both tasks add while
     * setDataBeforeValidators removes from the front.
     */
    private final List<String> pList = new Vector<>();

    /**
     * Filled on first use by getDefaultPswStrategy and then reused for every user.
     */
    private DynamicObject pStrategyObj;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        DynamicObject[] userObjs = e.getDataEntities();
        if (userObjs == null || userObjs.length == 0) {
            return;
        }

        presetOnAddValidators(userObjs);

        // Shared between the two steps below: existing names from the batch are added first, so
        // generated usernames are checked against them.
        Set<String> lowerCaseUserNames = new HashSet<>(userObjs.length);
        setDataBeforeValidators(userObjs, lowerCaseUserNames);

        setUsernameByFullPinyin(userObjs, lowerCaseUserNames);
    }

    /**
     * 如果新增用户数多的话, 提前将默认密码计算好, 采用多线程并行计算
     *
     * @param dataEntities 数组
     */
    private void presetOnAddValidators(DynamicObject[] dataEntities) {
        // Below ten users, or below ten users lacking a password, no tasks start and every
        // password is computed one by one in setDataBeforeValidators.
        int triggerCount = 10;
        if (dataEntities.length < triggerCount) {
            return;
        }

        int newCount = 0;
        for (DynamicObject userObj : dataEntities) {
            if (StringUtils.isBlank(userObj.get("password"))) {
                newCount++;
            }
        }

        if (newCount < triggerCount) {
            return;
        }

        // Each of the two tasks makes batch passwords. For 12 blank passwords, batch is 12 / 2 + 1
        // = 7, giving 14, so the integer division never leaves the pool short.
        int batch = newCount / THREAD_COUNT + 1;
        for (int i = 0; i < THREAD_COUNT; i++) {
            // The tasks are not awaited. Any user reached before a password is ready gets one
            // computed directly, since setDataBeforeValidators falls back when pList is empty.
            BaseDataThreadPools.execute(() -> {
                for (int m = 0; m < batch; m++) {
                    pList.add(UserServiceHelper.getUserDefaultPsw());
                }
            }, BaseDataTaskType.USER_USERNAME);
        }
    }

    /**
     * 获取默认密码策略
     *
     * @return 实体
     */
    private DynamicObject getDefaultPswStrategy() {
        if (pStrategyObj != null) {
            return pStrategyObj;
        }

        MainEntityType userEntityType = EntityMetadataCache.getDataEntityType("bos_user");
        BasedataProp pswstrategyPro =
                (BasedataProp) userEntityType.getProperty("pswstrategy");
        // If bos_user has no pswstrategy property, a new strategy object carrying only the fixed
        // id is built; otherwise the strategy with that id is loaded from the cache using the
        // property's type.
        if (pswstrategyPro == null) {
            pStrategyObj = BusinessDataServiceHelper.newDynamicObject("perm_pswstrategy");
            pStrategyObj.set("id", 338333884850648064L);
        } else {
            DynamicObjectType pswstrategyType = pswstrategyPro.getComplexType();
            pStrategyObj = BusinessDataServiceHelper.loadSingleFromCache(338333884850648064L,
                    pswstrategyType);
        }

        return pStrategyObj;
    }

    /**
     * 设置用户密码与密码策略
     *
     * @param users              用户实体
     * @param lowerCaseUserNames 全局用户名
     */
    private void setDataBeforeValidators(DynamicObject[] users, Set<String> lowerCaseUserNames) {
        // One date is taken before the loop, so every user filled in this batch gets the same
        // password effective date.
        Date date = Utils.getDate(0);

        // The name merge style is read from the first user and applied to every user; the array is
        // never empty because onAddValidators returns early on empty input.
        DynamicObject nameMergeStyleObj = UserUtils.getNameMergeStyleDynamicObject(users[0]);

        for (DynamicObject user : users) {
            if (StringUtils.isBlank(user.get("password"))) {
                String p;
                // Takes the oldest precomputed password when one is available.
                if (pList.isEmpty()) {
                    p = UserServiceHelper.getUserDefaultPsw();
                } else {
                    p = pList.remove(0);
                }
                user.set("password", p);
                user.set("psweffectivedate", date);
            }

            String userName = user.getString("username");
            if (StringUtils.isNotBlank(userName)) {
                // Stored in lowercase so the later clash checks ignore case.
                lowerCaseUserNames.add(userName.toLowerCase());
            }

            // Only a blank strategy is replaced, so a strategy already chosen on the user is kept.
            if (StringUtils.isBlank(user.get("pswstrategy"))) {
                user.set("pswstrategy", getDefaultPswStrategy());
            }

            UserUtils.setNsNameStyleAndNsName(user, nameMergeStyleObj, false);
        }
    }

    /**
     * 根据拼音设置用户名
     *
     * @param userObjs           实体
     * @param lowerCaseUserNames 用户名集合
     */
    private void setUsernameByFullPinyin(DynamicObject[] userObjs, Set<String> lowerCaseUserNames) {

        // Loaded once, on the first user that needs a generated name, and never loaded when no
        // user does.
        Map<String, Map<Long, String>> existsUserNameMap = null;

        for (DynamicObject userObj : userObjs) {

            long userId = userObj.getLong("id");

            // 用拼音的全称或者简称来拼接用户名
            UserUtils.transUserNamePinyin(userObj, lowerCaseUserNames, false);

            String fullPinyin = userObj.getString("fullpinyin");

            String userName = userObj.getString("username");
            // Only users still without a username after the pinyin conversion, and with a
            // non-blank full pinyin, get one here.
            if (!StringUtils.isNotBlank(userName) && !StringUtils.isBlank(fullPinyin)) {

                if (existsUserNameMap == null) {
                    // With a single user, only existing names for the first character of the
                    // pinyin are requested; with several users the prefix argument is null. The
                    // fetched names join the clash set.
                    existsUserNameMap = UserUtils.getAllUserNames(true, userObjs.length > 1 ? null : String.valueOf(fullPinyin.charAt(0)));
                    lowerCaseUserNames.addAll(existsUserNameMap.keySet());
                }

                Map<Long, String> idUserNameMap = existsUserNameMap.get(fullPinyin.toLowerCase());

                // A user loaded from the database whose stored username for its own id equals the
                // full pinyin keeps that name, rather than getting a new one that would clash with
                // itself.
                if (idUserNameMap != null && userObj.getDataEntityState().getFromDatabase() &&
                        Objects.equals(fullPinyin, idUserNameMap.get(userId))) {
                    userName = fullPinyin;
                }

                // 如果当前用户名不存在, 那么就创建一个用户名
                if (StringUtils.isBlank(userName)) {
                    // Generated from the id, the full pinyin and the clash set collected so far.
                    userName = UserUtils.getUserNameByFullPinyin(userId, fullPinyin, lowerCaseUserNames, false);
                }

                userObj.set("username", userName);
            }
        }
    }

}
