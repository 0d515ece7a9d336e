/*
 * One user as the cloud platform's member-sync API expects it. fastjson names the JSON fields after
 * the getters, so getErp_account gives "erp_account" and getIs_delete gives "is_delete".
 */
package kd.bos.sec.user.task;

/**
 * fastjson reads the getters, so renaming a getter changes the key the API receives even when the
 * field name stays.
 */
public class CloudUserDTO {

    private String name;
    private String email;
    private String phone;
    /** 账号：用户名，否则手机号，否则邮箱 */
    private String erp_account;
    /** 出生日期 yyyy-MM-dd */
    private String birthday;
    /** 用户工号 */
    private String mid;
    /** 身份证号 */
    private String idno;
    /**
     * The four int fields start at 0, so a never-set one still goes out as 0 rather than being
     * left out of the JSON.
     */
    private int gender;
    private int is_delete;
    private int status;
    private int is_remove_network;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * The underscore in the getter name carries through, giving the key "erp_account".
     */
    public String getErp_account() {
        return erp_account;
    }

    public void setErp_account(String erp_account) {
        this.erp_account = erp_account;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getIdno() {
        return idno;
    }

    public void setIdno(String idno) {
        this.idno = idno;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * Gives the key "is_delete"; it is 0 unless setIs_delete is called.
     */
    public int getIs_delete() {
        return is_delete;
    }

    public void setIs_delete(int is_delete) {
        this.is_delete = is_delete;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIs_remove_network() {
        return is_remove_network;
    }

    public void setIs_remove_network(int is_remove_network) {
        this.is_remove_network = is_remove_network;
    }
}
