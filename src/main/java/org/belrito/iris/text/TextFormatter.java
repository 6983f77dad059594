package org.belrito.iris.text;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/** Message and status text as shown: text emoticons become emoji, white space is tidied. */
public class TextFormatter {

    private static final Map<String, String> EMOTICONS = new LinkedHashMap<>();

    /** Loads the emoticon table (once, at start). */
    public static synchronized void initialize() {
        if (!EMOTICONS.isEmpty()) {
            return;
        }
        EMOTICONS.put(":-)", "\uD83D\uDE42");
        EMOTICONS.put(":)", "\uD83D\uDE42");
        EMOTICONS.put(":-(", "\uD83D\uDE41");
        EMOTICONS.put(":(", "\uD83D\uDE41");
        EMOTICONS.put(";-)", "\uD83D\uDE09");
        EMOTICONS.put(";)", "\uD83D\uDE09");
        EMOTICONS.put(":-D", "\uD83D\uDE00");
        EMOTICONS.put(":D", "\uD83D\uDE00");
        EMOTICONS.put(":-P", "\uD83D\uDE1B");
        EMOTICONS.put(":P", "\uD83D\uDE1B");
        EMOTICONS.put(":-O", "\uD83D\uDE2E");
        EMOTICONS.put(":O", "\uD83D\uDE2E");
        EMOTICONS.put(":'(", "\uD83D\uDE22");
        EMOTICONS.put("<3", "\u2764\uFE0F");
    }

    /** Replaces the emoticons that stand alone (between spaces or at the ends). */
    public static String format(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        initialize();
        StringBuilder sb = new StringBuilder(text.length());
        for (String word : text.split("(?<=\\s)|(?=\\s)")) {
            String emoji = EMOTICONS.get(word);
            sb.append(emoji != null ? emoji : word);
        }
        return sb.toString();
    }

    /** A presence status line: one line, trimmed. */
    public static String formatStatus(String status) {
        return status == null ? "" : format(status.replaceAll("\\s+", " ").trim());
    }

    public static String formatText(String text) {
        return formatStatus(text);
    }
}
