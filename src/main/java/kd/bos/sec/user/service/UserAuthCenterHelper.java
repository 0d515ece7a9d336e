/*
 * Fetches a user-center access token and then an authorization code over HTTP. Each method returns
 * the parsed JSON reply as a map, or an empty map when an argument is missing, the call throws,
 * the reply is blank or parsing fails. getUserCenterAccessToken signs its request with a SHA
 * digest. It caches the reply per client and user in three static concurrent maps, which hold the
 * reply, its token's lifetime in seconds and its fetch time in milliseconds.
 * getAuthCodeInfo does not touch that cache; the caller passes the access token value in.
 */
package kd.bos.sec.user.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SHAUtils;
import kd.bos.util.HttpClientUtils;

/**
 * 用户中心授权码提供方法封装
 *
 */
public class UserAuthCenterHelper {

    private static final Log logger = LogFactory.getLog(UserAuthCenterHelper.class);

    /**
     * 获取userCenterAccessToken
     */
    private static ConcurrentHashMap<String, Map<String, Object>> accessTokenMap = new ConcurrentHashMap<String, Map<String, Object>>();

    /**
     * 获取accessTokenExpires 超时设置（秒）
     */
    private static ConcurrentHashMap<String, Integer> accessTokenExpiresMap = new ConcurrentHashMap<String, Integer>();

    /**
     * 获取accessTokenTime 获取时间（毫秒）
     */
    private static ConcurrentHashMap<String, Long> accessTokenTimeMap = new ConcurrentHashMap<String, Long>();


    /**
     * 获取 accessToken
     * timestamp    当前毫秒数
     * method       sha1
     * signature    sha1(client_id + secrect + uid + prod_inst_code + timestamp)
     */
    public static Map<String, Object> getUserCenterAccessToken(String clientId, String secrect, String uid, String prodInstCode, String userCenterHost) {
        if (StringUtils.isBlank(clientId)) {
            return Collections.emptyMap();
        }
        if (StringUtils.isBlank(secrect)) {
            return Collections.emptyMap();
        }
        if (StringUtils.isBlank(prodInstCode)) {
            return Collections.emptyMap();
        }
        if (StringUtils.isBlank(userCenterHost)) {
            return Collections.emptyMap();
        }
        // The cache key is clientId followed directly by uid. uid is not checked here, so a null
        // uid becomes the text "null" in both the key and the signed text.
        String key = clientId + uid;
        Integer accessTokenExpires = accessTokenExpiresMap.get(key);
        Long accessTokenTime = accessTokenTimeMap.get(key);
        // Missing entries default to zero, so the freshness test below fails and a new token is
        // requested.
        if (Objects.isNull(accessTokenExpires)) {
            accessTokenExpires = 0;
        }
        if (Objects.isNull(accessTokenTime)) {
            accessTokenTime = 0L;
        }
        long currentTime = System.currentTimeMillis();
        // A cached value is reused while the elapsed milliseconds stay below the lifetime in
        // seconds times 1000. For example, expires_in 7200 fetched at T serves hits until T +
        // 7,200,000 ms. A hit returns the stored reply, as a fresh call does.
        if (!accessTokenMap.isEmpty() && (currentTime - accessTokenTime) < accessTokenExpires * 1000) {
            return accessTokenMap.get(key);
        }
        // The same timestamp string goes into both the signed text and the timestamp parameter.
        // The signed text is clientId, secrect, uid, prodInstCode and timestamp joined in that
        // order with no separators.
        String timestamp = String.valueOf(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder(clientId);
        sb.append(secrect).append(uid);
        sb.append(prodInstCode).append(timestamp);
        String signature = SHAUtils.sha(sb.toString());
        //头部信息设置
        Map<String, String> mpHeader = new HashMap<String, String>();
        mpHeader.put("Content-Type", "application/x-www-form-urlencoded");
        Map<String, Object> mpBody = new HashMap<String, Object>();
        //设置请求参数
        mpBody.put("client_id", clientId);
        mpBody.put("uid", uid);
        mpBody.put("prod_inst_code", prodInstCode);
        mpBody.put("timestamp", timestamp);
        mpBody.put("method", "sha1");
        mpBody.put("signiture", signature);
        // userCenterHost is prefixed with no separator, so it must end with its own path
        // separator.
        String sURL = userCenterHost + "clouderp/access_token";
        String accessTokenInfo = "";
        try {
            accessTokenInfo = HttpClientUtils.get(sURL, mpHeader, mpBody);
        } catch (Exception e) {
            logger.error("UserAuthCenterHelper.getUserCenterAccessToken:", e);
            return Collections.emptyMap();
        }
        if (StringUtils.isBlank(accessTokenInfo)) {
            return Collections.emptyMap();
        }
        Map<String, Object> userCenterAccessTokenInfo = null;
        Map<String, Object> object;
        try {
            object = JSON.parseObject(accessTokenInfo);
        } catch (Exception e) {
            logger.error("UserAuthCenterHelper.getUserCenterAccessToken.cast", e);
            return Collections.emptyMap();
        }
        Map<String, Object> data = (Map<String, Object>) object.get("data");
        // A reply without a data block, such as an error reply, is passed back unchanged and
        // nothing is cached.
        if (Objects.isNull(data) || data.isEmpty()) {
            return object;
        } else {
            //存入缓存
            if (Objects.nonNull(data.get("access_token")) && Objects.nonNull(data.get("expires_in"))) {
                accessTokenMap.put(key, object);
                accessTokenExpiresMap.put(key, (Integer) data.get("expires_in"));
                accessTokenTimeMap.put(key, System.currentTimeMillis());
            }
        }
        return object;
    }

    /**
     * 获取授权码信息
     */
    public static Map<String, Object> getAuthCodeInfo(String accessToken, String userCenterHost, String clientId, String uid, String refer_url) {
        if (StringUtils.isBlank(accessToken)) {
            return Collections.emptyMap();
        }
        if (StringUtils.isBlank(userCenterHost)) {
            return Collections.emptyMap();
        }
        if (StringUtils.isBlank(clientId)) {
            return Collections.emptyMap();
        }
        if (Objects.isNull(uid)) {
            return Collections.emptyMap();
        }
        String sURL = userCenterHost + "auth/user/auth_code";
        StringBuilder sb = new StringBuilder(sURL);
        sb.append("?refer_url=").append(refer_url);
        Map<String, String> mpHeader = new HashMap<String, String>();
        mpHeader.put("Content-Type", "application/x-www-form-urlencoded");
        Map<String, Object> mpBody = new HashMap<String, Object>();
        //设置请求参数
        mpBody.put("access_token", accessToken);
        String authCodeInfoCallBack = "";
        try {
            // The access token travels as a form field in a POST body to auth/user/auth_code under
            // userCenterHost, with refer_url in the query; only IOException is caught here.
            authCodeInfoCallBack = HttpClientUtils.post(sb.toString(), mpHeader, mpBody);
        } catch (IOException e) {
            logger.error("UserAuthCenterHelper.getAuthCodeInfo", e);
            return Collections.emptyMap();
        }
        Map authCodeInfoHashMap = null;
        if (StringUtils.isBlank(authCodeInfoCallBack)) {
            return Collections.emptyMap();
        }
        Map<String, Object> object;
        try {
            object = JSON.parseObject(authCodeInfoCallBack);
            if (Objects.isNull(object)) {
                return Collections.emptyMap();
            }
        } catch (Exception e) {
            logger.error("UserAuthCenterHelper.getAuthCodeInfo.error", e);
            return Collections.emptyMap();
        }
        if (Objects.isNull(object) || object.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Object> data = (Map<String, Object>) object.get("data");
        // Only a reply with a present, non-empty data block is returned. Any other reply,
        // including an error payload, becomes an empty map, whereas getUserCenterAccessToken
        // passes such replies through.
        if (Objects.isNull(data) || data.isEmpty()) {
            return Collections.emptyMap();
        }
        return object;
    }
}
