/*
 * Turns message HTML into a Spannable: toHighlightedSpannable wraps very long text as is or passes
 * it to toSpannable, then may highlight a query match. toSpannable strips the markup to a tag
 * whitelist with Jsoup, parses it and walks the tree depth first through appendNode. For each
 * element, createSpan picks a span and writes any prefix text, text nodes are appended with
 * optional Linkify links, and applyNodeSpan sets the span and adds paragraph breaks. The
 * SpannableStringBuilder passed down the recursion holds all working state, and its current length
 * marks where each element's text begins.
 */
package com.belrito.android.common.spans;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.branding.ColorScheme;
import com.belrito.android.common.chat2.ChatManager;
import com.belrito.android.log.Logger2;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Whitelist;

/**
 * Converts message HTML into styled Spannable text.
 */
public class HtmlFormatter {
    private static final String LOG_TAG = HtmlFormatter.class.getName();
    /**
     * Used when isSpark is true. It allows the same markup as WHITELIST plus spark-mention with
     * the data-object-type, data-object-id and data-group-type attributes that createSpan reads.
     * In both lists href may only use http, https, mailto or tel, and kept links get rel=nofollow.
     */
    private static final Whitelist EXTENDED_WHITELIST =
        Whitelist.none()
                 .addTags(new String[]{"spark-mention", "a", "b", "strong", "u", "i",
                    "em", "cite", "dfn", "q", "strike", "ol",
                    "ul", "li", "h1", "h2", "h3", "tt", "code", "pre",
                    "sup", "sub", "br", "p", "blockquote"})
                 .addAttributes("a", new String[]{"href"})
                 .addAttributes("blockquote", new String[]{"class"})
                 .addAttributes("ol", new String[]{"start"})
                 .addAttributes("spark-mention", new String[]{"data-object-type", "data-object-id", "data-group-type"})
                 .addProtocols("a", "href", new String[]{"http", "https", "mailto", "tel"})
                 .addEnforcedAttribute("a", "rel", "nofollow");

    /**
     * Used when isSpark is false; spark-mention is not listed, so clean drops those elements and
     * keeps only their text.
     */
    private static final Whitelist WHITELIST =
        Whitelist.none()
                 .addTags(new String[]{"a", "b", "strong", "u", "i",
            "em", "cite", "dfn", "q", "strike", "ol",
            "ul", "li", "h1", "h2", "h3", "tt", "code", "pre",
            "sup", "sub", "br", "p", "blockquote"})
                 .addAttributes("a", new String[]{"href"})
                 .addAttributes("blockquote", new String[]{"class"})
                 .addAttributes("ol", new String[]{"start"})
                 .addProtocols("a", "href", new String[]{"http", "https", "mailto", "tel"})
                 .addEnforcedAttribute("a", "rel", "nofollow");

    /**
     * Returns styled text for a message and highlights the first case-insensitive match of
     * queryStringForHiglightSpam; a null or empty query skips highlighting.
     */
    public static Spannable toHighlightedSpannable(Context context, CharSequence text, boolean isSpark, String queryStringForHiglightSpam) {
        Spannable spans;
        // Very long texts are not parsed as HTML
        if (text.length() > 10000) {
            // A text of exactly 10000 characters is still parsed; at 10001 it is wrapped
            // unchanged, so any markup shows literally and nothing is styled or linked.
            spans = new SpannableString(text);
        } else {
            spans = toSpannable(context, text, isSpark);
        }
        if (!TextUtils.isEmpty(queryStringForHiglightSpam)) {
            // The search runs on the rendered text, not the source HTML; e.g. query "cat" in
            // rendered "The Cat sat" gives index 4, and the spans cover 4 to 7.
            int hightlightIndex = spans.toString().toLowerCase().indexOf(queryStringForHiglightSpam.toLowerCase());
            if (hightlightIndex >= 0) {
                final ColorScheme dataStore = ChatManager.getInstance().getDataStore();
                spans.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, android.R.color.holo_blue_dark)),
                              hightlightIndex, hightlightIndex + queryStringForHiglightSpam.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spans.setSpan(new ForegroundColorSpan(dataStore.getPrimaryText(context)),
                              hightlightIndex, hightlightIndex + queryStringForHiglightSpam.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spans.setSpan(new StyleSpan(Typeface.BOLD), hightlightIndex,
                              hightlightIndex + queryStringForHiglightSpam.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spans;
    }

    /**
     * Any exception from Linkify is logged and swallowed, and the text is left without added
     * links.
     */
    private static void addLinks(SpannableString string, int mask) {
        try {
            Linkify.addLinks(string, mask);
        } catch (Exception e) {
            Logger2.logException(LOG_TAG, "An error occurred trying to add links to Spannable text", e);
        }
    }

    /**
     * Builds the attribute text for a mention element, e.g. "42" gives data-object-id="42"; the
     * value is inserted as given.
     */
    public static String objectIdAttribute(String objectId) {
        return "data-object-id=\"" + objectId + "\"";
    }

    public static String groupTypeAttribute(String groupId) {
        return "data-group-type=\"" + groupId + "\"";
    }

    /**
     * Convert a html string to a Spannable
     *
     * @param source html string
     * @return Spannable
     */
    private static Spannable toSpannable(Context context, CharSequence source, boolean isSpark) {

        Whitelist whitelist = isSpark ? EXTENDED_WHITELIST : WHITELIST;

        Document.OutputSettings prettyPrint = new Document.OutputSettings().prettyPrint(false);
        // Cleaning runs before parsing, so only whitelisted markup reaches appendNode; pretty
        // printing is off so clean adds no indentation or line breaks that would become text.
        String safeSource = Jsoup.clean(source.toString(), "", whitelist, prettyPrint);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        Document document = Jsoup.parse(safeSource);
        document.outputSettings(new Document.OutputSettings().prettyPrint(false));
        Node body = document.body();
        appendNode(context, body, builder, true);
        // Trailing newlines are removed before span positions are read, so every collected range
        // fits the final text.
        trimTrailingNewlines(builder);
        ClickableSpan[] spans = builder.getSpans(0, builder.length(), ClickableSpan.class);

        SpannableString string = new SpannableString(builder);

        // Each ClickableSpan (links, Linkify results, person mentions) is set again on the copy at
        // its builder range with flags 0.
        for (ClickableSpan span : spans) {
            int end = builder.getSpanEnd(span);
            string.setSpan(span, builder.getSpanStart(span), end, 0);
        }

        return string;
    }

    /**
     * Depth first: createSpan runs for the node, then all children are appended, then the node's
     * own text if it is a text node, and finally applyNodeSpan covers everything appended since
     * start.
     */
    private static void appendNode(Context context, Node node, SpannableStringBuilder builder, boolean groupTypeEnabled) {
        // Runs before start is read, so any prefix it appends (block break, list marker, br
        // newline) falls outside this node's span.
        Object span = createSpan(context, node, builder);

        int start = builder.length();

        // Once false, the flag is passed down unchanged, so no text anywhere inside pre, code or a
        // is linkified.
        if (groupTypeEnabled && ("pre".equalsIgnoreCase(node.nodeName())
                || "code".equalsIgnoreCase(node.nodeName())
                || "a".equalsIgnoreCase(node.nodeName()))) {
            groupTypeEnabled = false;
        }

        for (Node child : node.childNodes()) {
            appendNode(context, child, builder, groupTypeEnabled);
        }

        if (node instanceof TextNode) {
            SpannableString string = new SpannableString(((TextNode) node).text());
            if (groupTypeEnabled) {
                addLinks(string, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            }
            builder.append(string);

        }
        applyNodeSpan(node, span, builder, start, builder.length());
    }

    /**
     * Empty ranges get no span, and p, blockquote, h1 to h3, ol and ul add a trailing break. For
     * example, "<p>a</p><p>b</p>" builds "a\n\nb\n\n", because the second p's leading break is
     * skipped after a newline; trimming then leaves "a\n\nb".
     */
    private static void applyNodeSpan(Node node, Object span, SpannableStringBuilder builder, int start, int end) {
        if (span != null && start != end)
            builder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        String tag = node.nodeName();
        if ("p".equalsIgnoreCase(tag) || "blockquote".equalsIgnoreCase(tag) ||
            "h1".equalsIgnoreCase(tag) || "h2".equalsIgnoreCase(tag) ||
            "h3".equalsIgnoreCase(tag) || "ol".equalsIgnoreCase(tag) ||
            "ul".equalsIgnoreCase(tag)) {
            appendBlockBreak(builder);
        }
    }

    /**
     * Returns an element's span, or null for text nodes, unlisted tags and tags that only insert
     * text; pre, br, ul, ol, p, blockquote and li also write to builder before their content.
     */
    private static Object createSpan(Context context, Node node, SpannableStringBuilder builder) {
        String tag = node.nodeName();
        if ("spark-mention".equalsIgnoreCase(tag)) {
            // Mention types are matched case-sensitively; any other data-object-type yields no
            // span and plain text.
            if ("person".equals(node.attr("data-object-type"))) {
                return new PersonMentionSpan(context);
            } else if ("groupMention".equals(node.attr("data-object-type"))) {
                return new GroupMentionSpan(context);
            }
        } else if ("a".equalsIgnoreCase(tag) && isSafeUrl(node.attr("href"))) {
            return new URLSpan(node.attr("href"));
        }
        else if ("b".equalsIgnoreCase(tag) || "strong".equalsIgnoreCase(tag)) {
            return new StyleSpan(Typeface.BOLD);
        }
        else if ("i".equalsIgnoreCase(tag) || "em".equalsIgnoreCase(tag) ||
                   "cite".equalsIgnoreCase(tag) || "dfn".equalsIgnoreCase(tag) ||
                   "q".equalsIgnoreCase(tag)) {
            return new StyleSpan(Typeface.ITALIC);
        }
        else if ("strike".equalsIgnoreCase(tag)) {
            return new StrikethroughSpan();
        }
        else if ("big".equalsIgnoreCase(tag)) {
            return new RelativeSizeSpan(1.25f);
        }
        else if ("small".equalsIgnoreCase(tag)) {
            return new RelativeSizeSpan(0.8f);
        }
        else if ("h1".equalsIgnoreCase(tag)) {
            return new RelativeSizeSpan(2f);
        }
        else if ("h2".equalsIgnoreCase(tag)) {
            return new RelativeSizeSpan(1.5f);
        }
        else if ("h3".equalsIgnoreCase(tag)) {
            return new RelativeSizeSpan(1.25f);
        }
        else if ("tt".equalsIgnoreCase(tag) || "code".equalsIgnoreCase(tag)) {
            return new TypefaceSpan("monospace");
        }
        else if ("pre".equalsIgnoreCase(tag)) {
            appendBlockBreak(builder);
            return new TypefaceSpan("monospace");
        }
        else if ("u".equalsIgnoreCase(tag)) {
            return new UnderlineSpan();
        }
        else if ("sup".equalsIgnoreCase(tag)) {
            return new SuperscriptSpan();
        }
        else if ("sub".equalsIgnoreCase(tag)) {
            return new SubscriptSpan();
        }
        else if ("br".equalsIgnoreCase(tag)) {
            builder.append('\n');
        }
        else if ("ul".equalsIgnoreCase(tag) || "ol".equalsIgnoreCase(tag)) {
            appendBlockBreak(builder);
        }
        else if ("p".equalsIgnoreCase(tag)) {
            appendBlockBreak(builder);
        }
        else if ("blockquote".equalsIgnoreCase(tag)) {
            appendBlockBreak(builder);
            return new BlockquoteSpan();
        } else if ("li".equalsIgnoreCase(tag)) {
            appendListItem(node, builder);
        }
        return null;
    }

    private static boolean isSafeUrl(String url) {
        return (url.toLowerCase().startsWith("http:") || url.toLowerCase().startsWith("https:") ||
                url.toLowerCase().startsWith("tel:") || url.toLowerCase().startsWith("mailto:"));
    }

    /**
     * Writes an li's marker: a tab, preceded by a newline for each item after the first, then "n.
     * " under ol or a bullet under any other parent.
     */
    private static void appendListItem(Node node, SpannableStringBuilder builder) {
        Node parent = node.parent();
        boolean isOrdered = "ol".equalsIgnoreCase(parent.nodeName());
        int start = 1;
        if (parent.attr("start").length() > 0) {
            try {
                start = Integer.parseInt(parent.attr("start").trim());
            } catch (NumberFormatException e) {
                start = 1;
            }
        }
        // E.g. in <ol start="3"> the second item has index 1, so it gets number 4 and the prefix
        // "\n\t4. "; a non-integer start counts from 1.
        int number = start + getListItemIndex(node);
        if (number == start) {
            builder.append("\t");
        } else {
            builder.append("\n\t");
        }
        if (isOrdered) {
            builder.append(String.valueOf(number)).append(". ");
        } else {
            builder.append("\u2022 ");
        }
    }

    /**
     * Returns the zero-based position of node among its parent's children, ignoring
     * whitespace-only text nodes; e.g. children [space, li, space, li] give 1 for the second li.
     */
    private static int getListItemIndex(Node node) {
        int i = -1;
        for (int index = 0; index < node.parent().childNodeSize(); index++) {
            Node sibling = node.parent().childNode(index);
            if (sibling instanceof TextNode && ((TextNode) sibling).isBlank()) {
                continue;
            }
            i++;
            if (node.parent().childNode(index).siblingIndex() == node.siblingIndex()) {
                break;
            }
        }
        return i;
    }

    /**
     * Makes the next content start after a blank line: "Hi" becomes "Hi\n\n", while an empty
     * builder or one already ending in a newline is left alone.
     */
    private static void appendBlockBreak(SpannableStringBuilder builder) {
        int len = builder.length();
        if (len >= 1 && builder.charAt(len - 1) != '\n') {
            builder.append("\n\n");
        }
    }

    /**
     * Removes every trailing newline; e.g. "ab\n\n" becomes "ab", and text made only of newlines
     * becomes empty.
     */
    private static void trimTrailingNewlines(SpannableStringBuilder builder) {
        int last;
        for (last = builder.length() - 1; last >= 0 && builder.charAt(last) == '\n'; last--) {
        }
        if (last < builder.length() - 1) {
            builder.delete(last + 1, builder.length());
        }
    }
}
