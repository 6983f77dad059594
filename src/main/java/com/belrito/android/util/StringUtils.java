package com.belrito.android.util;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class StringUtils {
    private static final int NON_LATIN_SCRIPT_UNKNOWN = 0;
    private static final int NON_LATIN_SCRIPT_OTHER = 1;
    private static final int NON_LATIN_SCRIPT_CJKV = 2;
    private static final int NON_LATIN_SCRIPT_UNUSED = 3;
    private static final int NON_LATIN_SCRIPT_JP = 4;
    private static final int NON_LATIN_SCRIPT_KR = 5;

    public static boolean isBlank(String str) {
        return android.text.TextUtils.isEmpty(str) || android.text.TextUtils.isEmpty(str.trim());
    }

    /** Strips the spaces, dashes and brackets people write in numbers and PINs. */
    public static String normalize(String value) {
        return (value == null) ? null : value.replaceAll("[\\s()\\[\\]-]", "");
    }

    public static boolean isPhoneNumberMatch(String number1, String number2) {
        if (android.text.TextUtils.isEmpty(number1) || android.text.TextUtils.isEmpty(number2)) return false;
        PhoneNumberUtil.MatchType matchType =
                PhoneNumberUtil.getInstance().isNumberMatch(number1, number2);
        return matchType == PhoneNumberUtil.MatchType.EXACT_MATCH ||
                matchType == PhoneNumberUtil.MatchType.NSN_MATCH ||
                matchType == PhoneNumberUtil.MatchType.SHORT_NSN_MATCH;
    }

    public static boolean isNonLatinText(String text) {
        int scriptType = detectScript(text);
        return scriptType == NON_LATIN_SCRIPT_JP ||
                scriptType == NON_LATIN_SCRIPT_KR ||
                scriptType == NON_LATIN_SCRIPT_CJKV ||
                scriptType == NON_LATIN_SCRIPT_UNUSED;
    }

    private static boolean isCjkBlock(Character.UnicodeBlock block) {
        return (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||
                block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
                block == Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT ||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY ||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS ||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT);
    }

    private static boolean isHangulBlock(Character.UnicodeBlock block) {
        return (block == Character.UnicodeBlock.HANGUL_SYLLABLES ||
                block == Character.UnicodeBlock.HANGUL_JAMO ||
                block == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO);
    }

    private static boolean isKanaBlock(Character.UnicodeBlock block) {
        return (block == Character.UnicodeBlock.KATAKANA ||
                block == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS ||
                block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ||
                block == Character.UnicodeBlock.HIRAGANA);
    }

    private static int detectScript(String text) {
        if (text == null) {
            return NON_LATIN_SCRIPT_UNKNOWN;
        }
        int length = text.length();
        boolean hasNonLatinScript = false;
        for (int offset = 0; offset < length;) {
            int codepoint = Character.codePointAt(text, offset);
            int count = Character.charCount(codepoint);
            if (Character.isLetter(codepoint)) {
                Character.UnicodeBlock block = Character.UnicodeBlock.of(codepoint);
                if (!isLatinBlock(block)) {
                    if (isCjkBlock(block)) {
                        return detectCjkLanguage(text, offset + count);
                    }
                    if (isKanaBlock(block)) {
                        return NON_LATIN_SCRIPT_JP;
                    }
                    if (isHangulBlock(block)) {
                        return NON_LATIN_SCRIPT_KR;
                    }
                }
                hasNonLatinScript = true;
            }
            offset += count;
        }
        return hasNonLatinScript ? NON_LATIN_SCRIPT_OTHER : NON_LATIN_SCRIPT_UNKNOWN;
    }

    private static boolean isLatinBlock(Character.UnicodeBlock block) {
        return (block == Character.UnicodeBlock.BASIC_LATIN ||
                block == Character.UnicodeBlock.LATIN_1_SUPPLEMENT ||
                block == Character.UnicodeBlock.LATIN_EXTENDED_A ||
                block == Character.UnicodeBlock.LATIN_EXTENDED_B ||
                block == Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL);
    }

    private static int detectCjkLanguage(String text, int start) {
        int length = text.length();
        for (int offset = start; offset < length;) {
            int codepoint = Character.codePointAt(text, offset);
            int count = Character.charCount(codepoint);
            if (Character.isLetter(codepoint)) {
                Character.UnicodeBlock block = Character.UnicodeBlock.of(codepoint);
                if (isKanaBlock(block)) {
                    return NON_LATIN_SCRIPT_JP;
                }
                if (isHangulBlock(block)) {
                    return NON_LATIN_SCRIPT_KR;
                }
            }
            offset += count;
        }
        return NON_LATIN_SCRIPT_CJKV;
    }

    public static String getUsername(String aor) {
        if (aor == null) return null;
        int atSeparator = aor.lastIndexOf("@");
        if (atSeparator <= 0) return "";
        return aor.substring(0, atSeparator);
    }

    public static String getDomain(String aor) {
        if (aor == null) return null;
        int atSeparator = aor.lastIndexOf("@");
        if (atSeparator + 1 > aor.length()) return "";

        int slashSeparator = aor.indexOf("/");
        if ((slashSeparator > 0) && (slashSeparator > atSeparator)) {
            return aor.substring(atSeparator + 1, slashSeparator);
        }
        return aor.substring(atSeparator + 1);
    }
}
