/*
 * Plain holder for an account's server URL, user name, display name, enabled flag and temporary
 * flag, all set through setters after the no-argument constructor; no value is validated.
 */
package org.belrito.iris.datamodel;

public class UserSettings {

    private String serverUrl;
    private String userName;
    private String displayName;
    /**
     * Starts false, so a new settings object is disabled until setEnabled(true) is called.
     */
    private boolean enabled;
    // only holds a number (not a saved recent transfer contact)
    private boolean temporary;

    public UserSettings() {
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

}
