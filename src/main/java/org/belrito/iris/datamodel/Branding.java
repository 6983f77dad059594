/*
 * Models branding settings as a Gson-mapped object: a Colors group of named color strings, a
 * FontSize group of three float sizes, and a font style string. Each @SerializedName annotation
 * fixes the JSON key Gson uses for that field, so renaming a Java field leaves the wire format
 * alone, while changing an annotation changes it. Values are filled in through setters, and a
 * Branding instance travels inside LoginConfig under its "branding" key.
 */
package org.belrito.iris.datamodel;

import com.google.gson.annotations.SerializedName;

public class Branding {

    /**
     * Twelve color values, each stored as a string under a capitalized JSON key such as
     * "PrimaryButton"; any color left unset stays null, and Gson by default leaves null fields out
     * of its output.
     */
    public static class Colors {

        @SerializedName("PrimaryButton")
        private String primaryButton;

        @SerializedName("ContentBackground")
        private String contentBackground;

        @SerializedName("ControlBackground")
        private String controlBackground;

        @SerializedName("PrimaryBackground")
        private String primaryBackground;

        @SerializedName("PrimaryText")
        private String primaryText;

        @SerializedName("PrimaryContentText")
        private String primaryContentText;

        @SerializedName("SecondaryContentText")
        private String secondaryContentText;

        @SerializedName("TertiaryContentText")
        private String tertiaryContentText;

        @SerializedName("DimmedText")
        private String dimmedText;

        @SerializedName("Separators")
        private String separators;

        @SerializedName("SymbolicGreen")
        private String symbolicGreen;

        @SerializedName("SymbolicRed")
        private String symbolicRed;

        public void setPrimaryButton(String s) {
            primaryButton = s;
        }

        public void setContentBackground(String s) {
            contentBackground = s;
        }

        public void setControlBackground(String s) {
            controlBackground = s;
        }

        public void setPrimaryBackground(String s) {
            primaryBackground = s;
        }

        public void setPrimaryText(String s) {
            primaryText = s;
        }

        public void setPrimaryContentText(String s) {
            primaryContentText = s;
        }

        public void setSecondaryContentText(String s) {
            secondaryContentText = s;
        }

        public void setTertiaryContentText(String s) {
            tertiaryContentText = s;
        }

        public void setDimmedText(String s) {
            dimmedText = s;
        }

        public void setSeparators(String s) {
            separators = s;
        }

        public void setSymbolicGreen(String s) {
            symbolicGreen = s;
        }

        public void setSymbolicRed(String s) {
            symbolicRed = s;
        }

    }


    /**
     * Three text sizes as floats under capitalized keys; unset sizes stay 0.0, and unlike null
     * strings a zero float is still written out by Gson.
     */
    public static class FontSize {

        @SerializedName("RestrictiveButtonStyle")
        private float restrictiveButtonStyle;

        @SerializedName("RestrictiveLabelStyle")
        private float restrictiveLabelStyle;

        @SerializedName("RestrictiveSmallLabelStyle")
        private float restrictiveSmallLabelStyle;

        public void setRestrictiveButtonStyle(float s) {
            restrictiveButtonStyle = s;
        }

        public void setRestrictiveLabelStyle(float s) {
            restrictiveLabelStyle = s;
        }

        public void setRestrictiveSmallLabelStyle(float s) {
            restrictiveSmallLabelStyle = s;
        }

    }

    /**
     * Nested size group under the lower-case key "fontSize"; null until setFontSize is called.
     */
    @SerializedName("fontSize")
    private FontSize fontSize;

    @SerializedName("fontStyle")
    private String fontStyle;

    /**
     * The key is the singular "color" even though the nested type is Colors, so JSON producers
     * must use that exact key.
     */
    @SerializedName("color")
    private Colors color;

    public void setFontSize(FontSize fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public void setColor(Colors color) {
        this.color = color;
    }

}
