package com.belrito.android.umslibrary.response;

/**
 * The common part of the UMS gateway's answers: a status object ({"status": {"code", "message"}}), or, on a
 * failed request, a bare {"code", "message"}. Codes starting with "0" are successes.
 */
public class UMSResponse {

    private Status status;
    private String code;
    private String message;

    public Status getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isErrorResponse() {
        if (status != null && status.getCode() != null) {
            return !status.getCode().startsWith("0");
        }
        return code != null && !code.startsWith("0");
    }

    public static class Status {

        private String code;
        private String message;
        private long latestTime;

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public long getLatestTime() {
            return latestTime;
        }
    }
}
