/*
 * Holds the logged-in user's id, name and id token as plain mutable strings; each field starts
 * null and each setter stores whatever it is given.
 */
package evnedor;

/**
 * 当前登录用户：MainActivity 登录成功后填写，JSBridge.sendUserVoToJs 交给 JS。
 */
public class UserInfo {
    private String userId;
    private String userName;
    private String idToken;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }
}
