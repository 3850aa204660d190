package com.alsalor.base.security.tran;

/**
 * Password change: oldPass is checked for the own account (USER_CHANGE_PASS_ME); userId selects the
 * account for USER_CHANGE_PASS_ANY.
 */
public class UserChangePasswordTran {

    private Long userId;
    private String oldPass;
    private String newPass;

    public UserChangePasswordTran() {
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getOldPass() {
        return oldPass;
    }

    public void setOldPass(String oldPass) {
        this.oldPass = oldPass;
    }

    public String getNewPass() {
        return newPass;
    }

    public void setNewPass(String newPass) {
        this.newPass = newPass;
    }

}
