/*
 * Finds local users that are activated but not yet registered and pushes them to the cloud
 * platform in batches, recording a failure log entity for every user that cannot be synced.
 * execute loads the users and hands them to executeSynUser, which reads the product instance code
 * from the license, takes a distributed lock on it and runs each batch through three steps: send,
 * poll for the result, then save. A per-thread counter starts at the number of users to sync, and
 * every failure log built lowers it, so what remains at the end is the success count reported to
 * the caller. Users that sync successfully get their cloud uid stored, are marked registered and
 * have their earlier failure logs deleted.
 */
package kd.bos.sec.user.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 用户同步至云平台任务
 */
public class UserSynToYptTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(UserSynToYptTask.class);

    /**
     * 云平台用户同步接口
     */
    private static final String API_USER_SYN = "kdproduct/member/sync/data";

    /**
     * 云平台用户同步结果获取接口
     */
    private final static String API_USER_SYN_RESULT = "kdproduct/prod_instance/member/sync_result_success";

    /**
     * 云平台用户同步失败结果获取接口
     */
    private final static String API_USER_SYN_FAIL_RESULT = "kdproduct/prod_instance/member/sync_result";

    /**
     * 同步用户单次同步数量最大值
     */
    private static final Integer API_USER_SYN_MAX = 100;

    /**
     * 同步失败原因的最大长度
     */
    private static final int SYN_FAIL_REASON_MAX_LENGTH = 200;

    /**
     * System property names for the client credentials. They are read both when building the
     * request URL query string and when building the form body of the sync request.
     */
    private static final String KEY_CLIENT_ID = "clientId";

    private static final String KEY_CLIENT_SECRET = "clientSecret";

    /**
     * License entity queried only for its product instance code, which identifies the cloud
     * instance and keys the sync lock.
     */
    private static final String ENTITY_LICENSE = "lic_license";

    private static final String SELECT_LIC_FIELDS = "prodinstcode";

    private static final String PROP_LIC_PROD_CODE = "prodinstcode";

    /**
     * Failure log entity; buildSynFailLog fills its reason, opuser, type, user and createtime
     * fields.
     */
    private static final String ENTITY_USER_SYN_FAIL_LOG = "bos_user_syntoyptfaillog";

    private static final String ENTITY_BOS_USER = "bos_user";

    /**
     * Both flags drive the selection in execute, and isregisted is set to true on a successful
     * sync, so synced users drop out of the next run.
     */
    private static final String KEY_USER_ACTIVE = "isactived";

    private static final String KEY_USER_REG = "isregisted";

    /**
     * Every field read later by paramCheck, getErpAccount and buildCloudUserDTO, plus fuid which
     * is written back, must be loaded here.
     */
    private static final String SELECT_USER_FIELDS = "number,fuid,phone,birthday,enable,email,name,gender,username,idcard,usertype,isregisted,isactived";

    /** 当前线程同步成功的人数 */
    private static final ThreadLocal<Integer> THREAD_LOCAL = new ThreadLocal<>();

    /** 预置人员类型 */
    private static final Map<String, String> PRESET_USER_TYPE = new HashMap<>(3);

    /** 预设管理员的ID */
    private static final Set<String> PRESET_ADMIN_USERS = new HashSet<>(4);

    static {
        // Compared against the user's primary key as a string in paramCheck, so these users are
        // always logged as failures and never sent.
        PRESET_ADMIN_USERS.add("1");
        PRESET_ADMIN_USERS.add("2");
        PRESET_ADMIN_USERS.add("3");
        PRESET_ADMIN_USERS.add("10");
        // Only the keys matter here: buildCloudUserDTO checks membership, and any user type code
        // outside "1" and "6" sets is_remove_network. The localized values are not read in this
        // class.
        PRESET_USER_TYPE.put("1", ResManager.getKDString("UserSynToYptTask_0", "bos-sec-user"));
        PRESET_USER_TYPE.put("6", ResManager.getKDString("UserSynToYptTask_1", "bos-sec-user"));
    }

    /**
     * Scheduled entry point; it always syncs with type AUTO and ignores the parameter map.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 只同步未注册且已激活的用户
        QFilter filter = new QFilter(KEY_USER_REG, "=", false);
        // Combined filter: isregisted must be false and isactived must be true.
        filter.and(KEY_USER_ACTIVE, "=", true);
        // Full entities are loaded rather than a query result because updateUidToDb modifies and
        // saves the same objects.
        DynamicObject[] users = BusinessDataServiceHelper.load(ENTITY_BOS_USER, SELECT_USER_FIELDS, filter.toArray());
        // 无人同步，直接返回
        if (users == null || users.length == 0) {
            // Returning here skips the license lookup, the lock and the thread-local counter
            // entirely.
            return;
        }
        // Arrays.asList is fixed-size, so the users are copied into a resizable list before being
        // handed on.
        executeSynUser(requestContext, new ArrayList<>(Arrays.asList(users)), SynTypeEnum.AUTO);
    }

    /**
     * 同步用户
     *
     * @param context          请求上下文
     * @param needSynUsers     待同步用户
     * @param synType   同步类型
     * @return 同步结果提示
     */
    public String executeSynUser(RequestContext context, List<DynamicObject> needSynUsers, SynTypeEnum synType) {
        // The finally block clears the counter on every exit path, including the early
        // unbound-license return and any exception, so a later call on the same thread never sees
        // a stale count.
        try {
            // The counter starts at the total and each failure log subtracts its users. For
            // example, 250 users with 3 failures leave 247, which getSynShowInfo reports as the
            // success count.
            int needSynCount = needSynUsers.size();
            THREAD_LOCAL.set(needSynCount);
            // 获取云平台环境参数
            DynamicObject license = QueryServiceHelper.queryOne(ENTITY_LICENSE, SELECT_LIC_FIELDS, null);
            // With no license row or an empty instance code, nothing is sent. Every user gets a
            // failure log, which drives the counter to zero, and the message is formatted with the
            // full count.
            if (Objects.isNull(license) || StringUtils.isEmpty(license.getString(PROP_LIC_PROD_CODE))) {
                // 未绑定云平台
                String reason = ResManager.getKDString("UserSynToYptTask_2", "bos-sec-user");
                // Saved immediately because no batch runs to save it later.
                writeSynFailLog(buildSynFailLog(context, synType, reason, needSynUsers));
                return String.format(ResManager.getKDString("UserSynToYptTask_3", "bos-sec-user"), needSynCount);
            }
            // The same code serves as the lock key and as the prod_inst_code query parameter on
            // every cloud call.
            String prodInstCode = license.getString(PROP_LIC_PROD_CODE);
            // 同一实例，同一时间只允许同步一次
            try (DLock lock = DLock.create(prodInstCode);) {
                // 加锁
                lock.lock();
                // The lock is keyed by the instance code, so a concurrent sync for the same
                // instance waits until this try-with-resources block closes the lock.
                logger.info("开始同步");
                // 1. 根据待同步用户数量分成多批
                BaseBatchHandler.handle(needSynUsers, API_USER_SYN_MAX, useBatch -> {
                    // Each batch is copied because buildCloudUserDTO removes rejected users
                    // through its iterator. Later steps for that batch then see only the users
                    // that were actually sent.
                    batchSynUsers(context, new ArrayList<>(useBatch), synType, prodInstCode);
                });
                logger.info("同步结束");
                // Computed while the counter is still set; the outer finally clears it afterwards.
                return getSynShowInfo(needSynCount);
            }
        } finally {
            // 移除原线程变量
            THREAD_LOCAL.remove();
        }
    }

    /**
     * 批量同步用户
     *
     * @param context     请求上下文
     * @param useBatchs 需要同步的用户
     */
    private void batchSynUsers(RequestContext context, List<DynamicObject> useBatchs, SynTypeEnum synType, String prodInstCode) {
        // 同步失败记录的实体
        List<DynamicObject> failLogs = new ArrayList<>(0);
        // 2. 批量发送到平台，返回一批请求的key
        String key = sendUserToCloud(context, useBatchs, synType, prodInstCode, failLogs);
        // 3. 根据key更新当前同步的结果
        if (StringUtils.isNotEmpty(key)) {
            // The key is non-empty only when the send succeeded. Otherwise failLogs already covers
            // every user in the batch, so polling would be pointless.
            updateCurrentSynResult(context, synType, useBatchs, prodInstCode, failLogs, key);
        }
        // 4. 同步失败记录写入数据库
        writeSynFailLog(failLogs);
    }

    /**
     * 批量发送到平台
     *
     * @param context     请求上下文
     * @param useBatchs 需要同步的用户
     * @param failLogs    同步失败记录的实体
     * @return 同步后的key
     */
    private String sendUserToCloud(RequestContext context, List<DynamicObject> useBatchs, SynTypeEnum synType, String prodInstCode, List<DynamicObject> failLogs) {
        // 云平台需要的数据格式
        List<CloudUserDTO> cloudUserDTOS = buildCloudUserDTO(context, useBatchs, synType, failLogs);
        // Every user was rejected by paramCheck, and their logs are already in failLogs, so no
        // request is made and the empty key stops further steps.
        if (CollectionUtils.isEmpty(cloudUserDTOS)) {
            return "";
        }

        // 格式化同步接口地址： cloudUrl/kdproduct/member/sync/data?client_secret=&client_id=&prod_inst_code=
        String synUrl = getYptApiUrl(API_USER_SYN, prodInstCode);
        // 构造请求参数
        CloudUserSynInfo cloudUserSynInfo = buildSynParams(prodInstCode);
        // The whole batch is serialized as one JSON array string and carried in a single form
        // field.
        String data = JSON.toJSONString(cloudUserDTOS);
        cloudUserSynInfo.setData(data);
        // 只设置类型
        Map<String, String> header = new HashMap<>(1);
        // Form encoding means the params map below is posted as individual form fields, not as a
        // JSON body.
        header.put("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
        try {
            // 封装为map格式
            Map<String,Object> params = JSON.parseObject(JSON.toJSONString(cloudUserSynInfo), Map.class);
            String result = HttpClientUtils.post(synUrl, header, params);
            // 请求接口成功，解析同步结果
            return parseResult(result, context, useBatchs, synType, failLogs);
        } catch (Exception e) {
            // Any exception, whether from the network, from parsing or from parseResult itself,
            // marks the whole batch failed with the exception message and returns an empty key.
            String reason = String.format(ResManager.getKDString("UserSynToYptTask_6", "bos-sec-user"), e.getMessage());
            failLogs.addAll(buildSynFailLog(context, synType, reason, useBatchs));
            // 地址中含客户密钥，日志只记录接口
            logger.info("同步用户至云平台时，调用同步接口失败，调用接口为：" + API_USER_SYN + getExcMsg() + e.getMessage());
            return "";
        }
    }

    /**
     * 解析调用同步接口的结果
     *
     * @param result      调用同步接口的结果
     * @param context     请求上下文
     * @param useBatchs 本次同步用户
     * @param synType     同步类型
     * @param failLogs    同步失败记录的实体
     */
    private String parseResult(String result, RequestContext context, List<DynamicObject> useBatchs, SynTypeEnum synType, List<DynamicObject> failLogs) {
        // An empty key is the failure signal to batchSynUsers; each failing branch also adds a log
        // for every user in the batch.
        String key = "";
        // An empty response body fails the whole batch with a generic reason.
        if (StringUtils.isEmpty(result)) {
            String reason = ResManager.getKDString("UserSynToYptTask_4", "bos-sec-user");
            failLogs.addAll(buildSynFailLog(context, synType, reason, useBatchs));
            return key;
        }
        JSONObject json = JSON.parseObject(result);
        // Any errcode other than 0 fails the batch. The platform's description is used as the
        // reason, in Chinese when the current request language is zh_CN.
        Integer errCode = json.getInteger("errcode");
        // 请求错误直接返回
        if (!errCode.equals(0)) {
            // Reads the language from RequestContext.get(), not from the context parameter.
            String reason = Lang.zh_CN == RequestContext.get().getLang() ? json.getString("description_cn") : json.getString("description");
            failLogs.addAll(buildSynFailLog(context, synType, reason, useBatchs));
            return key;
        }
        // The key is what the result endpoints are queried with; if it is empty, the batch is
        // logged as failed and the empty value is still returned, so no polling happens.
        key = json.getJSONObject("data").getString("key");
        if (StringUtils.isEmpty(key)) {
            String reason = ResManager.getKDString("UserSynToYptTask_5", "bos-sec-user");
            failLogs.addAll(buildSynFailLog(context, synType, reason, useBatchs));
        }
        return key;
    }

    /**
     * Builds the localized fragment placed between the API path and the exception message in the
     * log lines, which avoids logging the credential-bearing URL.
     */
    private String getExcMsg() {
        StringBuilder excMsg = new StringBuilder(ResManager.getKDString("BosSecUser_3", "bos-sec-user"));
        excMsg.append(ResManager.getKDString("UserSynToYptTask_7", "bos-sec-user"));
        return excMsg.append(ResManager.getKDString("BosSecUser_4", "bos-sec-user")).toString();
    }

    /**
     * 根据key更新当前同步的结果
     *
     * @param context     请求上下文
     * @param synType     同步类型
     * @param useBatchs 当前同步批次的用户
     * @param prodInstCode    环境参数
     * @param failLogs    同步失败记录的实体
     * @param key          获取同步结果的key
     */
    private void updateCurrentSynResult(RequestContext context, SynTypeEnum synType, Collection<DynamicObject> useBatchs, String prodInstCode, List<DynamicObject> failLogs, String key) {
        // 获取同步结果，默认超时为5分钟
        long timeout = 300000L;
        // 300000 ms is five minutes of polling before the batch is given up.
        updateCurrentSynResult(context, synType, useBatchs, prodInstCode, failLogs, key, timeout);
    }

    /**
     * 获取当前批次同步的结果
     *
     * @param context     请求上下文
     * @param synType     同步类型
     * @param useBatchs 当前同步批次的用户
     * @param prodInstCode    环境参数
     * @param failLogs    同步失败记录的实体
     * @param key          获取同步结果的key
     * @param timeout     获取结果超时时间
     */
    private void updateCurrentSynResult(RequestContext context, SynTypeEnum synType, Collection<DynamicObject> useBatchs, String prodInstCode, List<DynamicObject> failLogs, String key, long timeout) {
        // The result URL is the common API URL with the batch key appended.
        String synResultUrl = getSynUserResultUrl(prodInstCode, key);
        try {
            // The clock starts before the first request, so the first call's duration counts
            // toward the timeout.
            long startTime = System.currentTimeMillis();
            // The loop polls until errcode is 0. An empty response counts as non-zero through
            // getErrCode, so it keeps polling. The timeout is checked before each one-second
            // sleep, so the total wait can exceed the limit by one sleep plus one request.
            String synResult = HttpClientUtils.get(synResultUrl);
            // 请求接口失败
            while (!getErrCode(synResult).equals(0)) {
                // 超过限定时间，以错误结束
                if (System.currentTimeMillis() - startTime > timeout) {
                    String reason = ResManager.getKDString("UserSynToYptTask_8", "bos-sec-user");
                    failLogs.addAll(buildSynFailLog(context, synType, reason, useBatchs));
                    return;
                }
                // An interrupt here is caught below and fails the whole batch like any other
                // exception.
                Thread.sleep(1000L);
                synResult = HttpClientUtils.get(synResultUrl);
            }
            // data lists the successfully synced users; an empty or absent array means none
            // succeeded, so the failure endpoint is asked about the whole batch.
            JSONObject json = JSON.parseObject(synResult);
            JSONArray array = json.getJSONArray("data");
            // 未返回同步成功的用户
            if (CollectionUtils.isEmpty(array)) {
                // 获取同步失败的用户及原因
                buildSynFailUserReason(context, synType, useBatchs, prodInstCode, failLogs, key);
                return;
            }
            // 更新同步用户表
            updateUidToDb(context, synType, useBatchs, failLogs, array, key, prodInstCode);
        } catch (Exception e) {
            // Any failure while polling or saving logs the entire batch with the exception
            // message.
            String reason = String.format(ResManager.getKDString("UserSynToYptTask_9", "bos-sec-user"), e.getMessage());
            failLogs.addAll(buildSynFailLog(context, synType, reason, useBatchs));
            // 地址中含客户密钥，日志只记录接口
            logger.info("调用云平台获取同步结果接口异常，接口地址：" + API_USER_SYN_RESULT + getExcMsg() + e.getMessage());
        }
    }

    /**
     * 同步结果正确，保存同步结果
     *
     * @param context 请求上下文
     * @param synType 同步类型
     * @param users   本次同步用户
     * @param failLogs 同步失败记录的实体
     * @param array    解析后的json数组
     * @param key      获取同步结果的key
     * @param prodInstCode     云平台环境参数
     */
    private void updateUidToDb(RequestContext context, SynTypeEnum synType, Collection<DynamicObject> users, List<DynamicObject> failLogs, JSONArray array, String key, String prodInstCode) {
        // Only users matched in the success array end up here and are saved.
        List<DynamicObject> needUpdateUsers = new ArrayList<>(users.size());
        // 用户ID，保存用户历史
        List<Long> userIds = new ArrayList<>(users.size());
        // The map is keyed by the account sent as erp_account. If two users in the batch resolve
        // to the same account, only the last one is kept.
        Map<String, DynamicObject> erpAccUserMap = getErpAccUserMap(users);
        for (Object data : array) {
            // Each element is parsed again from its string form rather than cast.
            JSONObject uidInfo = JSON.parseObject(data.toString());
            String erpAccount = uidInfo.getString("erp_account");
            DynamicObject user = erpAccUserMap.get(erpAccount);
            // Accounts returned by the platform that are not in this batch are ignored.
            if (user != null) {
                // Stores the cloud uid and marks the user registered, so execute will not select
                // this user again.
                user.set("fuid", uidInfo.getInteger("uid"));
                user.set(KEY_USER_REG, true);
                needUpdateUsers.add(user);
                userIds.add(Long.valueOf(user.getPkValue().toString()));
                // Removing matched entries leaves exactly the users the platform did not report as
                // successful.
                erpAccUserMap.remove(erpAccount);
            }
        }
        // 更新人员的uid，保存用户历史，并清除相应的同步失败日志
        SaveServiceHelper.save(needUpdateUsers.toArray(new DynamicObject[0]));
        UserHistoryUtils.saveUserHistory(userIds);
        DeleteServiceHelper.delete(ENTITY_USER_SYN_FAIL_LOG, new QFilter[] {new QFilter("user", "in", userIds)});
        // 处理未同步成功的人员
        Collection<DynamicObject> values = erpAccUserMap.values();
        // Leftover users are looked up on the failure endpoint for per-user reasons.
        if (CollectionUtils.isNotEmpty(values)) {
            buildSynFailUserReason(context, synType, values, prodInstCode, failLogs, key);
        }
    }

    /**
     * 构造用户同步失败的原因
     *
     * @param context  请求上下文
     * @param synType  同步类型
     * @param users    当前同步的用户
     * @param prodInstCode  云平台环境参数
     * @param failLogs  同步失败记录的实体
     * @param key       获取同步结果的key
     */
    private void buildSynFailUserReason(RequestContext context, SynTypeEnum synType, Collection<DynamicObject> users, String  prodInstCode, List<DynamicObject> failLogs, String key) {
        // Queries the failure endpoint with the same batch key.
        String synUserFailUrl = getSynUserFailUrl(prodInstCode, key);
        try {
            String result = HttpClientUtils.get(synUserFailUrl);
            JSONObject json = JSON.parseObject(result);
            // 请求接口失败或者未获取到同步失败用户
            if (!getErrCode(result).equals(0) || CollectionUtils.isEmpty(json.getJSONArray("data"))) {
                String reason = ResManager.getKDString("UserSynToYptTask_10", "bos-sec-user");
                failLogs.addAll(buildSynFailLog(context, synType, reason, users));
                return;
            }
            // 账号-用户映射，记录失败原因后从Map中移除
            Map<String, DynamicObject> erpAccUserMap = getErpAccUserMap(users);
            JSONArray data = json.getJSONArray("data");
            // 构造失败用户日志
            for (Object str : data) {
                JSONObject failUser = JSON.parseObject(str.toString());
                String erpAccount = failUser.getString("erp_account");
                // Removing the entry means each user gets at most one reason from this loop, and
                // whatever stays in the map had no reason returned.
                DynamicObject user = erpAccUserMap.remove(erpAccount);
                String reason = failUser.getString("reason");
                failLogs.addAll(buildSynFailLog(context, synType, reason, Collections.singletonList(user)));
            }
            // 剩余的用户未返回失败原因，仍记为同步失败
            String reason = ResManager.getKDString("UserSynToYptTask_11", "bos-sec-user");
            failLogs.addAll(buildSynFailLog(context, synType, reason, erpAccUserMap.values()));
        } catch (Exception e) {
            // An exception here logs every user passed in, with the exception message.
            String reason = String.format(ResManager.getKDString("UserSynToYptTask_12", "bos-sec-user"), e.getMessage());
            failLogs.addAll(buildSynFailLog(context, synType, reason, users));
            // 地址中含客户密钥，日志只记录接口
            logger.info("调用云平台获取同步失败结果接口异常，接口地址：" + API_USER_SYN_FAIL_RESULT + getExcMsg() + e.getMessage());
        }
    }

    /**
     * 构造账号-用户的映射关系
     *
     * @param users 当前同步批次用户
     * @return 构造账号-用户的映射关系
     */
    private Map<String, DynamicObject> getErpAccUserMap(Collection<DynamicObject> users) {
        // Keys come from getErpAccount, the same rule used to fill erp_account in the request, so
        // response accounts match.
        Map<String, DynamicObject> map = new HashMap<>(users.size());
        for (DynamicObject user : users) {
            String account = getErpAccount(user);
            map.put(account, user);
        }
        return map;
    }

    /**
     * 获取用户在云平台的账号
     *
     * @param user 人员
     * @return 账号
     */
    private String getErpAccount(DynamicObject user) {
        // Resolution order is username, then phone, then email. For example, an empty username
        // with phone "p" gives "p", and an empty username and phone gives the email.
        String email = user.getString("email");
        String phone = user.getString("phone");
        String username = user.getString("username");
        if (StringUtils.isEmpty(username)) {
            // 用户名为空时，优先使用手机号，其次邮箱
            username = StringUtils.isNotEmpty(phone) ? phone : email;
        }
        return username;
    }

    /**
     * 从同步返回的结果中获取errCode
     *
     * @param synResult 同步的返回结果
     * @return 同步结果
     */
    private Integer getErrCode(String synResult) {
        // MAX_VALUE is a non-zero sentinel, so an empty response is treated as a failure by
        // callers and keeps the poll loop going.
        if (StringUtils.isEmpty(synResult)) {
            return Integer.MAX_VALUE;
        }
        JSONObject json = JSON.parseObject(synResult);
        return json.getInteger("errcode");
    }

    /**
     * 获取同步结果提示
     *
     * @param total 需要同步的总人数
     * @return 同步结果的提示
     */
    private String getSynShowInfo(int total) {
        // The counter holds the total minus every user that received a failure log. For example, a
        // total of 250 with the counter at 247 formats the message with 247 and 3, and an
        // unchanged counter gives the all-success message.
        Integer success = THREAD_LOCAL.get();
        if (success.equals(total)) {
            return ResManager.getKDString("UserSynToYptTask_13", "bos-sec-user");
        }
        return String.format(ResManager.getKDString("UserSynToYptTask_14", "bos-sec-user"), success, total - success);
    }

    /**
     * 构建同步参数（客户密钥）
     *
     * @param prodInstCode 容器编码
     * @return 客户密钥和容器编码
     */
    private CloudUserSynInfo buildSynParams(String prodInstCode) {
        // Credentials come from JVM system properties, the same ones getYptApiUrl puts in the
        // query string.
        String clientId = System.getProperty(KEY_CLIENT_ID);
        String clientSecret = System.getProperty(KEY_CLIENT_SECRET);
        return new CloudUserSynInfo(clientId, clientSecret, prodInstCode);
    }

    /**
     * 构造云平台要求参数
     *
     * @param context  请求上下文
     * @param users    需要同步至云平台的用户
     * @param synType  同步类型
     * @param failLogs 同步失败记录的实体
     * @return 同步至云平台的用户数据格式
     */
    private List<CloudUserDTO> buildCloudUserDTO(RequestContext context, List<DynamicObject> users, SynTypeEnum synType, List<DynamicObject> failLogs) {
        // Pre-sized for the case where every user passes paramCheck.
        List<CloudUserDTO> result = new ArrayList<>(users.size());
        for (Iterator<DynamicObject> it = users.iterator(); it.hasNext();) {
            DynamicObject user = it.next();
            // 需要组装失败的错误记录
            if (!paramCheck(context, synType, user, failLogs)) {
                // 从List中移除数据
                it.remove();
                continue;
            }
            CloudUserDTO dto = new CloudUserDTO();
            // 用户名，取默认语种的用户名
            String name = user.getLocaleString("name").getDefaultItem();
            dto.setName(name);
            // 邮箱和手机号
            dto.setEmail(user.getString("email"));
            dto.setPhone(user.getString("phone"));
            // 账号
            dto.setErp_account(getErpAccount(user));
            // 出生日期
            Date birthday = user.getDate("birthday");
            if (!Objects.isNull(birthday)) {
                // 转为yyyy-MM-dd形式
                LocalDateTime localDateTime = LocalDateTime.ofInstant(birthday.toInstant(), ZoneId.systemDefault());
                dto.setBirthday(DateTimeFormatter.ISO_LOCAL_DATE.format(localDateTime));
            }
            // 用户工号
            dto.setMid(user.getString("number"));
            // 用户身份证号
            dto.setIdno(user.getString("idcard"));
            // 性别
            dto.setGender(getGender(user));
            // is_delete is always 0, and status is 1 only when the user is enabled.
            dto.setIs_delete(0);
            dto.setStatus(user.getBoolean("enable") ? 1 : 0);
            // 人员类型是否包含未被预置的类型，有则设置is_remove_network为1
            String userType = user.getString("usertype");
            // usertype is a comma-separated list, and blank segments are skipped. For example,
            // "1,6" leaves is_remove_network at 0, while "1,3" sets it to 1 on reaching "3".
            dto.setIs_remove_network(0);
            String[] types = userType.split(",");
            for (String type : types) {
                if (StringUtils.isNotBlank(type) && Objects.isNull(PRESET_USER_TYPE.get(type))) {
                    dto.setIs_remove_network(1);
                    break;
                }
            }
            result.add(dto);
        }
        return result;
    }

    /**
     * 本地性别转为云平台性别：1 转为 0，2 转为 1，其他转为 0
     *
     * @param user 本地用户
     * @return 云平台性别
     */
    private int getGender(DynamicObject user) {
        int gender = user.getInt("gender");
        if (gender == 1) {
            gender = 0;
        } else if (gender == 2) {
            gender = 1;
        } else {
            gender = 0;
        }
        return gender;
    }

    /**
     * 过滤不满足条件的用户
     *
     * @param context 请求上下文
     * @param synType 同步类型
     * @param user    本地用户
     * @param failLogs 同步失败记录的实体
     * @return true-可以插入，false-不可以插入
     */
    private boolean paramCheck(RequestContext context, SynTypeEnum synType, DynamicObject user, List<DynamicObject> failLogs) {
        // 预设管理员不同步
        if (PRESET_ADMIN_USERS.contains(user.getPkValue().toString())) {
            String reason = ResManager.getKDString("UserSynToYptTask_15", "bos-sec-user");
            List<DynamicObject> log = buildSynFailLog(context, synType, reason, Collections.singletonList(user));
            failLogs.addAll(log);
            return false;
        }
        // 用户名，取默认语种的用户名
        String name = user.getLocaleString("name").getDefaultItem();
        if (StringUtils.isEmpty(name)) {
            // %s语言的用户名为空
            String reason = String.format(ResManager.getKDString("UserSynToYptTask_16", "bos-sec-user"), context.getLang());
            List<DynamicObject> log = buildSynFailLog(context, synType, reason, Collections.singletonList(user));
            failLogs.addAll(log);
            return false;
        }
        String email = user.getString("email");
        String phone = user.getString("phone");
        // 邮箱或者手机号同时为空
        if (StringUtils.isEmpty(email) && StringUtils.isEmpty(phone)) {
            String reason = ResManager.getKDString("UserSynToYptTask_17", "bos-sec-user");
            List<DynamicObject> log = buildSynFailLog(context, synType, reason, Collections.singletonList(user));
            failLogs.addAll(log);
            return false;
        }
        return true;
    }

    /**
     * 获取同步人员结果的接口地址
     *
     * @param prodInstCode 环境参数
     * @param key          同步的结果
     * @return 获取同步结果的url
     */
    private String getSynUserResultUrl(String prodInstCode, String key) {
        // Joined with & because the base URL already carries a query string.
        String yptApiUrl = getYptApiUrl(API_USER_SYN_RESULT, prodInstCode);
        return String.format("%s&key=%s", yptApiUrl, key);
    }

    /**
     * 获取同步失败人员结果的url
     * @param prodInstCode 环境参数
     * @param key          同步的结果
     * @return 获取失败结果的url
     */
    private String getSynUserFailUrl(String prodInstCode, String key) {
        // Same URL shape as the result endpoint, but for failed users.
        String yptApiUrl = getYptApiUrl(API_USER_SYN_FAIL_RESULT, prodInstCode);
        return String.format("%s&key=%s", yptApiUrl, key);
    }

    /**
     * 通用的云平台Url接口组装
     *
     * @param api          具体的接口
     * @param prodInstCode 环境参数
     * @return 接口的url地址
     */
    private String getYptApiUrl(String api, String prodInstCode) {
        // The base URL comes from the "url" system property, and a trailing slash is added so the
        // API path joins correctly.
        String clientId = System.getProperty(KEY_CLIENT_ID);
        String clientSecret = System.getProperty(KEY_CLIENT_SECRET);
        String cloudUrl = System.getProperty("url");
        // 确保url以"/"结尾
        if (null != cloudUrl && !cloudUrl.endsWith("/")) {
            cloudUrl = cloudUrl + '/';
        }
        // 格式化接口地址： cloudUrl/api?client_secret=&client_id=&prod_inst_code=
        return String.format("%s%s?client_secret=%s&client_id=%s&prod_inst_code=%s", cloudUrl, api, clientSecret, clientId, prodInstCode);
    }

    /**
     * 同步失败的记录
     *
     * @param context      请求上下文
     * @param synType      同步类型
     * @param reason       失败原因
     * @param failUsers 同步失败的用户
     * @return 同步失败记录的实体
     */
    private List<DynamicObject> buildSynFailLog(RequestContext context, SynTypeEnum synType, String reason, Collection<DynamicObject> failUsers) {
        // One timestamp is shared by all logs created in a single call.
        Date date = new Date(System.currentTimeMillis());
        List<DynamicObject> failLogs = new ArrayList<>(failUsers.size());
        for (DynamicObject user : failUsers) {
            // 根据实体动态创建同步失败记录
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY_USER_SYN_FAIL_LOG);
            // 如果失败原因长度超过最大日志长度，截取
            reason = SYN_FAIL_REASON_MAX_LENGTH > reason.length() ? reason : reason.substring(0, SYN_FAIL_REASON_MAX_LENGTH);
            log.set("reason", reason);
            // Records the operating user, the sync type value and the user the failure is about.
            log.set("opuser", context.getUserId());
            log.set("type", synType.getValue());
            log.set("user", user);
            log.set("createtime", date);
            failLogs.add(log);
        }
        // 线程变量： 更新后的同步成功人数
        Integer successCount = THREAD_LOCAL.get();
        if (Objects.nonNull(successCount)) {
            THREAD_LOCAL.set(successCount - failUsers.size());
        }
        return failLogs;
    }

    /**
     * 将同步失败的日志写入数据库
     *
     * @param failLogs 同步失败日志实体
     */
    private void writeSynFailLog(List<DynamicObject> failLogs) {
        // Skips the save call when there is nothing to write.
        if (CollectionUtils.isNotEmpty(failLogs)) {
            SaveServiceHelper.save(failLogs.toArray(new DynamicObject[0]));
        }
    }
}
