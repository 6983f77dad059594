package com.belrito.android.log;

import android.telephony.PhoneNumberUtils;

public class PhoneFormatter {
    public static String formatPhoneAddress(String phone) {
        int pos = phone.indexOf('@');
        if (pos > -1) {
            return PhoneNumberUtils.formatNumber(phone.substring(0, pos))
                    + '@' + phone.substring(pos + 1);
        }
        return PhoneNumberUtils.formatNumber(phone);
    }
}
