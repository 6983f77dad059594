package com.belrito.android.umslibrary.response;

/** The UCaaS sign-in answer (snake-case fields as the server sends them). */
public class AuthenticateSubscriberResponse {

    private String ucaas_auth_token;
    private String ucaas_refresh_token;
    private String ucaas_userid;
    private String error;
    private String error_description;

    public String getUcaas_auth_token() {
        return ucaas_auth_token;
    }

    public void setUcaas_auth_token(String ucaas_auth_token) {
        this.ucaas_auth_token = ucaas_auth_token;
    }

    public void setUcaas_refresh_token(String ucaas_refresh_token) {
        this.ucaas_refresh_token = ucaas_refresh_token;
    }

    public String getUcaas_userid() {
        return ucaas_userid;
    }

    public void setUcaas_userid(String ucaas_userid) {
        this.ucaas_userid = ucaas_userid;
    }

    public String getError() {
        return error;
    }

    public String getError_description() {
        return error_description;
    }
}
