package com.normetia.htmltextview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows an HTML string: links open on a tap, and images come from the app's
 * drawables (by name) or from an ImageGetter that the caller gives.
 */
public class HtmlTextView extends TextView {

    private Spanned mSpannedText;
    private boolean mRemoveUnderline;

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param useLocalDrawables true to show {@code <img src="name">} from the app's drawables;
     *                          false shows no images.
     */
    public void setHtmlFromString(String html, boolean useLocalDrawables) {
        setHtmlFromString(html, useLocalDrawables ? new LocalImageGetter(getContext()) : null);
    }

    /**
     * @param imageGetter loads the images of the html; null shows none.
     */
    public void setHtmlFromString(String html, Html.ImageGetter imageGetter) {
        mSpannedText = Html.fromHtml(html != null ? html : "", imageGetter, null);
        setText(mSpannedText);
        setMovementMethod(LinkMovementMethod.getInstance());
        if (mRemoveUnderline) {
            removeUnderlineForLinks();
        }
        onTextSet();
    }

    /**
     * The text of the last setHtmlFromString call, with its spans.
     */
    protected Spanned getSpannedText() {
        return mSpannedText;
    }

    /**
     * Called after each setHtmlFromString, for subclasses that rework the spans.
     */
    protected void onTextSet() {
    }

    /**
     * Links are shown but not opened: a tap reaches the view's own click listener.
     */
    public void dontHandleLinks() {
        setMovementMethod(null);
        setFocusable(false);
        setClickable(true);
    }

    /**
     * Links whose address contains the given text are shown but not opened; other links still
     * open on a tap.
     */
    public void dontHandleLinks(String urlPart) {
        SpannableStringBuilder builder = new SpannableStringBuilder(getText());
        for (URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            if (span.getURL() != null && span.getURL().contains(urlPart)) {
                final String url = span.getURL();
                int start = builder.getSpanStart(span);
                int end = builder.getSpanEnd(span);
                int flags = builder.getSpanFlags(span);
                builder.removeSpan(span);
                builder.setSpan(new InertURLSpan(url), start, end, flags);
            }
        }
        setText(builder);
    }

    /**
     * The address of the first link that contains the given text, or null.
     */
    public String getURL(String urlPart) {
        CharSequence text = getText();
        if (!(text instanceof Spanned)) {
            return null;
        }
        Spanned spanned = (Spanned) text;
        for (URLSpan span : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
            if (span.getURL() != null && span.getURL().contains(urlPart)) {
                return span.getURL();
            }
        }
        return null;
    }

    /**
     * Draws the links without underline, now and after each later setHtmlFromString.
     */
    public void removeUnderlineForLinks() {
        mRemoveUnderline = true;
        SpannableStringBuilder builder = new SpannableStringBuilder(getText());
        for (URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            int flags = builder.getSpanFlags(span);
            builder.removeSpan(span);
            URLSpan replacement = span instanceof InertURLSpan
                    ? new InertURLSpan(span.getURL()) : new NoUnderlineURLSpan(span.getURL());
            builder.setSpan(replacement, start, end, flags);
        }
        setText(builder);
    }

    private static class NoUnderlineURLSpan extends URLSpan {
        NoUnderlineURLSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * A link that is drawn but opens nothing; the view's click listener gets the tap.
     */
    private class InertURLSpan extends NoUnderlineURLSpan {
        InertURLSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(!mRemoveUnderline);
        }

        @Override
        public void onClick(android.view.View widget) {
            performClick();
        }
    }

    /**
     * Images named like a drawable resource of the app.
     */
    private static class LocalImageGetter implements Html.ImageGetter {
        private final Context mContext;

        LocalImageGetter(Context context) {
            mContext = context;
        }

        @Override
        public Drawable getDrawable(String source) {
            int id = mContext.getResources().getIdentifier(source, "drawable", mContext.getPackageName());
            if (id == 0) {
                return null;
            }
            Drawable drawable = mContext.getResources().getDrawable(id);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    }
}
