/*
 * The form fields of one call to the cloud platform's member-sync API: the client credentials, the
 * product instance code and the users as a JSON array in "data". fastjson names the fields after
 * the getters (client_id, client_secret, prod_inst_code, data).
 */
package kd.bos.sec.user.task;

public class CloudUserSynInfo {

    private final String client_id;
    private final String client_secret;
    private final String prod_inst_code;
    private String data;

    public CloudUserSynInfo(String clientId, String clientSecret, String prodInstCode) {
        this.client_id = clientId;
        this.client_secret = clientSecret;
        this.prod_inst_code = prodInstCode;
    }

    public String getClient_id() {
        return client_id;
    }

    public String getClient_secret() {
        return client_secret;
    }

    public String getProd_inst_code() {
        return prod_inst_code;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
