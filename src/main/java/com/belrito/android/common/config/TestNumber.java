package com.belrito.android.common.config;

/**
 * An echo test number of the configuration, with the language of its announcement.
 */
public class TestNumber {

    private final String number;
    private final String language;

    public TestNumber(String number, String language) {
        this.number = number;
        this.language = language;
    }

    public String getNumber() {
        return number;
    }

    public String getLanguage() {
        return language;
    }
}
