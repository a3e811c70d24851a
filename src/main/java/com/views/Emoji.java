package com.views;

import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

/**
 * Emoji in chat text. The app has no emoji pictures: emoji stay characters, drawn by the system
 * font, and are only sized.
 */
public class Emoji {

    /**
     * Returns the text with each run of emoji set to size pixels, but never smaller than the line
     * height of fontMetrics (the text view's font), so an emoji is at least as tall as the text
     * around it. Text without emoji comes back as it is.
     */
    public static CharSequence replaceEmoji(CharSequence cs, Paint.FontMetricsInt fontMetrics, int size) {
        if (cs == null || cs.length() == 0) {
            return cs;
        }
        int emojiSize = size;
        if (fontMetrics != null) {
            emojiSize = Math.max(emojiSize, fontMetrics.descent - fontMetrics.ascent);
        }
        SpannableString spannable = null;
        int length = cs.length();
        int i = 0;
        while (i < length) {
            int codePoint = Character.codePointAt(cs, i);
            if (!isEmoji(codePoint)) {
                i += Character.charCount(codePoint);
                continue;
            }
            int start = i;
            // the run goes on over following emoji, joiners, variation selectors and keycaps
            while (i < length) {
                codePoint = Character.codePointAt(cs, i);
                if (!isEmoji(codePoint) && !isEmojiPart(codePoint)) {
                    break;
                }
                i += Character.charCount(codePoint);
            }
            if (spannable == null) {
                spannable = new SpannableString(cs);
            }
            spannable.setSpan(new AbsoluteSizeSpan(emojiSize), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable == null ? cs : spannable;
    }

    private static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF) // pictographs, emoticons, flags, skin tones
                || (codePoint >= 0x2600 && codePoint <= 0x27BF) // symbols and dingbats
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF) // arrows, stars, circles
                || codePoint == 0x203C || codePoint == 0x2049 || codePoint == 0x2122
                || codePoint == 0x2139 || codePoint == 0x231A || codePoint == 0x231B
                || codePoint == 0x2328 || codePoint == 0x23CF
                || (codePoint >= 0x23E9 && codePoint <= 0x23FA)
                || codePoint == 0x3030 || codePoint == 0x303D || codePoint == 0x3297 || codePoint == 0x3299;
    }

    private static boolean isEmojiPart(int codePoint) {
        return codePoint == 0x200D // zero width joiner
                || codePoint == 0xFE0F // emoji presentation selector
                || codePoint == 0x20E3 // keycap
                || (codePoint >= 0xE0020 && codePoint <= 0xE007F); // tag sequences
    }
}
