package com.belrito.android.xsilibrary.exception;

import com.belrito.android.xsilibrary.core.ResultStatus;

/**
 * The XSI server answered with an ErrorInfo document.
 */
public class XsiRequestException extends XsiException {

    private final ResultStatus xsiError;

    public XsiRequestException(ResultStatus xsiError) {
        super(xsiError.getMessage());
        this.xsiError = xsiError;
    }

    public ResultStatus getXsiError() {
        return xsiError;
    }
}
