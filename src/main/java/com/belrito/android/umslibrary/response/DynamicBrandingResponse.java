package com.belrito.android.umslibrary.response;

import java.util.List;

/** The BAM branding payload: colour, text and image overrides and the service URLs of the reseller. */
public class DynamicBrandingResponse {

    private Branding branding;
    private String brandingVersion;
    private String ssoUrl;
    private String wdmUrl;
    private String xsiEndpointUrl;
    private String xsiActionsPath;
    private Boolean usernameAndPasswordPasteEditActionEnabled;

    public Branding getBranding() {
        return branding;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    public String getWdmUrl() {
        return wdmUrl;
    }

    public String getXsiEndpointUrl() {
        return xsiEndpointUrl;
    }

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    public Boolean getUsernameAndPasswordPasteEditActionEnabled() {
        return usernameAndPasswordPasteEditActionEnabled;
    }


    /** True when the branding was made for this build's branding version. */
    public boolean validateBrandingVersion(String version) {
        return brandingVersion != null && brandingVersion.equals(version);
    }

    public static class Branding {

        private List<Color> colors;
        private List<Text> text;
        private Image images;
        private Boolean usernameAndPasswordPasteEditActionEnabled;

        public List<Color> getColors() {
            return colors;
        }

        public List<Text> getText() {
            return text;
        }

        public Image getImages() {
            return images;
        }

        public boolean isUsernameAndPasswordPasteEditActionEnabled(boolean defaultValue) {
            return usernameAndPasswordPasteEditActionEnabled != null ? usernameAndPasswordPasteEditActionEnabled : defaultValue;
        }
    }

    public static class Color {

        private String name;
        private String hex;

        public String getName() {
            return name;
        }

        public String getHex() {
            return hex;
        }
    }

    public static class Text {

        private String name;
        private String language;
        private String string;

        public String getName() {
            return name;
        }

        public String getLanguage() {
            return language;
        }

        public String getString() {
            return string;
        }
    }

    public static class Image {

        private String src;

        public String getSrc() {
            return src;
        }
    }
}
