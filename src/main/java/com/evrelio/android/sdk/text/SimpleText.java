/*
 * Builds a spannable string in which a selection range (mStart, mEnd) decides where each style
 * call applies. The range starts as the whole text, first moves it to a substring, and textColor
 * spans whatever is selected. The selection persists between calls, so several styles can stack on
 * one range. linkify marks web addresses found by the platform URL pattern as link spans and
 * enables link taps on the given TextView.
 */
package com.evrelio.android.sdk.text;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.widget.TextView;

import java.util.regex.Matcher;

/**
 * 链式设置样式的文本：先选中一段文字（默认整段），再给选中的文字设置样式
 * <pre>
 * SimpleText.create(context, text).textColor(R.color.a).first(sub).textColor(R.color.b);
 * </pre>
 */
public class SimpleText extends SpannableString {

    private final Context mContext;
    // 当前选中的范围，start 为 -1 表示没有选中
    private int mStart;
    private int mEnd;

    private SimpleText(Context context, String text) {
        super(text);
        mContext = context;
        mStart = 0;
        mEnd = text.length();
    }

    public static SimpleText create(Context context, String text) {
        return new SimpleText(context, text);
    }

    /**
     * 选中第一次出现的 target，找不到时后续样式不生效
     */
    public SimpleText first(String target) {
        // Only the first occurrence is found; for example, in "abcabc", first("bc") selects 1 to
        // 3. A null or absent target sets both ends to -1, which turns later textColor calls into
        // no-ops until first finds a match.
        int index = target == null ? -1 : toString().indexOf(target);
        mStart = index;
        mEnd = index < 0 ? -1 : index + target.length();
        return this;
    }

    /**
     * 给选中的文字设置颜色
     *
     * @param colorRes 颜色资源ID
     */
    public SimpleText textColor(int colorRes) {
        // Checking mStart is enough, since first sets both ends to -1 together.
        if (mStart >= 0) {
            int color = mContext.getResources().getColor(colorRes);
            setSpan(new ForegroundColorSpan(color), mStart, mEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    /**
     * 把文字中的网址变成可点击的链接（不加下划线、保留已设的颜色），有链接时让 textView 响应点击
     */
    public void linkify(TextView textView) {
        Matcher matcher = Patterns.WEB_URL.matcher(this);
        boolean hasLink = false;
        // Each match gets its own span, and hasLink records whether at least one was found.
        while (matcher.find()) {
            setSpan(new NoUnderLineUrlSpan(matcher.group()), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            hasLink = true;
        }
        if (hasLink) {
            // Without this movement method, link spans in a TextView do not react to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
