// Stand-in for the absent platform: a Yzj directory user and the outcome of the last call on it.
package kd.bos.yzj.model.user;

public class YzjUserModel {

    private String openId;
    private Long uid;
    private String name;
    private String phone;
    private String email;
    private String status;
    private Integer weights;
    private boolean operSuccess;
    private String operMsg;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getWeights() {
        return weights;
    }

    public void setWeights(Integer weights) {
        this.weights = weights;
    }

    public boolean isOperSuccess() {
        return operSuccess;
    }

    public void setOperSuccess(boolean operSuccess) {
        this.operSuccess = operSuccess;
    }

    public String getOperMsg() {
        return operMsg;
    }

    public void setOperMsg(String operMsg) {
        this.operMsg = operMsg;
    }
}
