// Stand-in for android.support.wearable.complications.ComplicationText (wear support library, not
// served): holds the text a complication shows.
package android.support.wearable.complications;

import android.content.Context;

public class ComplicationText {

    private final CharSequence mText;

    private ComplicationText(CharSequence text) {
        mText = text;
    }

    public static ComplicationText plainText(CharSequence text) {
        return new ComplicationText(text);
    }

    /** The text to show at the given time; plain text is the same at every time. */
    public CharSequence getText(Context context, long dateTimeMillis) {
        return mText;
    }
}
