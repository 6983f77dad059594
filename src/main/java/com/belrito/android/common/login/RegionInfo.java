package com.belrito.android.common.login;

/**
 * A login region of the server screen: the XSI host (id), the XSI actions path (loginUrl), the domain shown
 * (description), its locale and name. The preset ("user_defined") entry takes the user's own server.
 */
public class RegionInfo {

    private String id;
    private String loginUrl;
    private String description;
    private String locale;
    private String name;
    private boolean preset;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    /** An entry is usable when it names a host. */
    public boolean isConfigured() {
        return id != null && !id.isEmpty();
    }
}
