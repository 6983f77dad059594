// Stand-in for Firebase's com.google.firebase.FirebaseOptions (Google's Maven repository, not served here):
// the sender and application ids the app is set up with.
package com.google.firebase;

public final class FirebaseOptions {

    private final String gcmSenderId;
    private final String applicationId;

    private FirebaseOptions(String gcmSenderId, String applicationId) {
        this.gcmSenderId = gcmSenderId;
        this.applicationId = applicationId;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static final class Builder {

        private String gcmSenderId;
        private String applicationId;

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(gcmSenderId, applicationId);
        }
    }
}
