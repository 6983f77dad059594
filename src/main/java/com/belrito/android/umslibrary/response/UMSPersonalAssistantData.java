package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.request.AlertMeFirst;

/** The personal assistant settings the UMS gateway keeps for the user. */
public class UMSPersonalAssistantData {

    private PersonalAssistant personalAssistant;

    public PersonalAssistant getPersonalAssistant() {
        return personalAssistant;
    }

    public static class PersonalAssistant {

        private String xfernumber;
        private boolean xfernumberEnabled;
        private Boolean ringsplash;
        private AlertMeFirst alertMe;

        public String getXfernumber() {
            return xfernumber;
        }

        public boolean isXfernumberEnabled() {
            return xfernumberEnabled;
        }

        public Boolean getRingsplash() {
            return ringsplash;
        }

        public AlertMeFirst getAlertMe() {
            return alertMe;
        }
    }
}
