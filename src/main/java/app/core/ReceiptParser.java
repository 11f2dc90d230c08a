/*
 * Holds four amount patterns, each capturing the number in group 1 with at most two decimals, and
 * extractPayer. extractPayer tries a labelled payer field, then a name before the paid-to-you
 * phrase, and then filters out placeholders and noise.
 */
package app.core;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Patterns for reading amounts and payer names out of payment notification text.
public abstract class ReceiptParser {
    /**
     * Allows up to 12 non-digit characters between the keyword and the number, and accepts 元,
     * punctuation or end of text after it.
     */
    public static final Regex KEYWORD_AMOUNT = new Regex("(?:收款|到账|收入|付款|赞赏)(?:人民币)?[^0-9\\n]{0,12}([0-9]+(?:\\.[0-9]{1,2})?)(?:元|\\s*元|\\s*[，,。！!]|$)");
    /**
     * The number must follow the phrase, an optional colon, currency word and yuan sign directly,
     * e.g. "收款：¥12.50元" captures 12.50.
     */
    public static final Regex RECEIPT_AMOUNT = new Regex("(?:微信支付收款|微信收款|收款到账|二维码赞赏到账|成功收款|已收款|收款成功|收到付款|收款)[:：]?(?:人民币)?[￥¥]?([0-9]+(?:\\.[0-9]{1,2})?)元");
    public static final Regex PAID_TO_YOU_AMOUNT = new Regex("向你付款[:：]?\\s*(?:人民币)?[￥¥]?([0-9]+(?:\\.[0-9]{1,2})?)元");
    public static final Regex YUAN_AMOUNT = new Regex("[￥¥]?([0-9]+(?:\\.[0-9]{1,2})?)元");

    // Returns the payer named in the text, or "" when there is none or only a generic placeholder.
    public static String extractPayer(String content) {
        // Group 1 takes 1 to 24 characters after the label and colon, stopping at line breaks,
        // commas, semicolons or parentheses.
        Pattern labelPattern = Pattern.compile("(?:付款人|付款方|支付方)\\s*[:：]\\s*([^\\n\\r，,；;（）()]{1,24})");
        Matcher labelMatcher = labelPattern.matcher(content);
        boolean labelMatch = labelMatcher.find(0);
        String result = null;
        String labeled;
        if (labelMatch) {
            labeled = labelMatcher.group(1);
        } else {
            labeled = null;
        }
        // Anchored at the start with a lazy name group, so "ABC通过扫码向你付款 5" yields ABC without the
        // scan phrase; optional whitespace and then a digit must follow.
        Pattern prefixPattern = Pattern.compile("^([^\\n\\r，,；;：:（）()]{1,24}?)(?:通过扫码|通过二维码|通过收钱码)?向你付款\\s*[0-9]");
        String trimmedContent = StringsKt.trim(content).toString();
        Matcher prefixMatcher = prefixPattern.matcher(trimmedContent);
        boolean prefixMatch = prefixMatcher.find(0);
        String prefixed;
        if (prefixMatch) {
            prefixed = prefixMatcher.group(1);
        } else {
            prefixed = null;
        }
        String fallback = "";
        // The labelled payer wins; the prefix form is used only when no label matched, and "" when
        // neither did.
        if (labeled == null) {
            if (prefixed == null) {
                labeled = "";
            } else {
                labeled = prefixed;
            }
        }
        String name = StringsKt.trim(labeled).toString();
        char[] quotes = {'\u201c', '\u201d', '"'};
        // Strip quote characters from both ends.
        int end = name.length() - 1;
        int start = 0;
        int trimmingEnd = 0;
        // While trimmingEnd is 0, start skips leading quotes; the first non-quote switches to the
        // end, which drops trailing quotes. “abc” gives abc; an all-quote name leaves start past
        // end, giving "".
        while (start <= end) {
            char ch = name.charAt(trimmingEnd == 0 ? start : end);
            int quoteIndex = 0;
            while (true) {
                if (quoteIndex >= 3) {
                    quoteIndex = -1;
                    break;
                }
                if (ch == quotes[quoteIndex]) {
                    break;
                }
                quoteIndex++;
            }
            int isQuote;
            if (quoteIndex >= 0) {
                isQuote = 1;
            } else {
                isQuote = 0;
            }
            if (trimmingEnd == 0) {
                if (isQuote == 0) {
                    trimmingEnd = 1;
                    continue;
                }
                start++;
                continue;
            }
            if (isQuote == 0) {
                break;
            }
            end--;
        }
        String payer = name.subSequence(start, end + 1).toString();
        // A blank name, or one equal to a generic placeholder word, is discarded.
        if (!StringsKt.isBlank(payer) && !Arrays.asList(new String[]{"顾客", "客户", "朋友", "对方",
                "有人", "一位顾客", "微信用户",
                "支付宝用户"}).contains(payer)) {
            // A name containing an amount ending in 元 or a receipt, arrival, balance or order
            // keyword is rejected.
            Pattern noisePattern = Pattern.compile("[0-9]+(?:\\.[0-9]+)?元|收款|到账|余额|收款方|订单");
            if (!noisePattern.matcher(payer).find()) {
                result = payer;
            }
        }
        // Always returns a non-null string; "" means no usable payer.
        return result != null ? result : fallback;
    }
}
