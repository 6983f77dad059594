/*
 * Holds credentials and connection details for a login, compares entries by user name, and reports
 * whether enough is filled in to attempt a login.
 */
package org.belrito.iris.datamodel;

import android.text.TextUtils;

import com.belrito.android.log.Logger2;

public class LoginInfo {

    private String user;
    private String password;
    private String server;
    private boolean saved;
    private String domain;

    public LoginInfo() {
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Case-insensitive match on user only. A null argument, a non-LoginInfo argument or a null
     * user on this object throws inside the try, is logged and yields false.
     */
    @Override
    public boolean equals(Object obj) {
        try {
            LoginInfo l = (LoginInfo) obj;
            return this.user.equalsIgnoreCase(l.user);
        } catch (Exception ex) {
            Logger2.logException("LoginInfo", ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * A saved entry counts as complete whatever its fields hold; otherwise user, password and
     * server must all be non-empty, and domain is never checked, e.g. an unsaved entry with an
     * empty password returns false.
     */
    public boolean isComplete() {
        if (!saved) {
            if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password) || TextUtils.isEmpty(server)) {
                return false;
            }
        }

        return true;
    }

}
