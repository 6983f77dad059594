/*
 * Pairs a numeric result code with a message; both are fixed by the constructor and can only be
 * read afterwards.
 */
package com.belrito.android.xsilibrary.core;

public class ResultStatus
{
    private int code;
    private String message;

    public ResultStatus(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public int getCode()
    {
        return code;
    }
    
    public String getMessage()
    {
        return message;
    }
}
