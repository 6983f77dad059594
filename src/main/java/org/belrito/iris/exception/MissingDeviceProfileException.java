/*
 * Exception holding an integer status code and a reason phrase from its one constructor, which
 * always replaces the -1 default.
 */
package org.belrito.iris.exception;

import com.belrito.android.xsilibrary.exception.XsiException;

public class MissingDeviceProfileException extends XsiException {

    protected int statusCode = -1;
    protected String reasonPhrase;

    public MissingDeviceProfileException(final int statusCode, final String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
