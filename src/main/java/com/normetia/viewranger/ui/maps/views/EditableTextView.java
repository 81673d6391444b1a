/*
 * Shows a title that the user can rename in place: a TextView for display and an EditText for
 * editing share one spot, and the rename/done button or the keyboard's Done action switches
 * between them. The editing state is not kept in a field but read back from which of the two views
 * is visible, so toggle and isEditing must agree on visibility. A confirmed, trimmed, non-empty
 * name becomes the saved text and goes to the OnTitleChanged listener, while Back or setEditable
 * discards the edit and restores the saved text.
 */
package com.normetia.viewranger.ui.maps.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.utils.MiscUtils;

public class EditableTextView extends LinearLayout {

    private final TextView mTextView;
    private final EditText mEditView;
    private final View button;
    private final TextView button_text;
    private final ImageView button_image;
    private OnTitleChanged listener;
    /**
     * Last confirmed name, used to restore both views on cancel; it stays null until setText or a
     * successful save.
     */
    private String mSavedText = null;
    /**
     * When false, toggle always forces display mode and keeps the rename button hidden.
     */
    private boolean mEditable = true;


    public EditableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated children part of this LinearLayout, which is
        // why the findViewById calls below can find them.
        layoutInflater.inflate(R.layout.view_editable_title_text, this, true);

        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mTextView = (TextView) EditableTextView.this.findViewById(R.id.text);
        mEditView = (EditText) EditableTextView.this.findViewById(R.id.edit_title);

        button = findViewById(R.id.rename_button);
        button_text = (TextView) findViewById(R.id.button_text);
        button_image = (ImageView) findViewById(R.id.button_image);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving before toggling matters: saveText writes the trimmed text back into the
                // edit field, and toggle leaves edit mode only when that field is non-empty, so a
                // blank name keeps the editor open.
                if (isEditing()) {
                    saveText();
                }
                toggle();

            }
        });

        mEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled, and returning false still lets the editor run
                // its default handling for it.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveText();
                    toggle();
                }
                return false;
            }
        });
    }

    /**
     * Updates both views and the saved text without calling the listener or changing the current
     * mode.
     */
    public void setText(String text) {
        mTextView.setText(text);
        mEditView.setText(text);
        mSavedText = text;
    }

    public String getSavedText() {
        return mSavedText;
    }

    /**
     * Trims surrounding whitespace. An empty name is refused (the editor stays open); otherwise the
     * listener is called on every save, even when the text is unchanged.
     */
    private void saveText() {
        String text = mEditView.getText().toString().trim();
        mEditView.setText(text);
        if (text.length() == 0) {
            return;
        }
        mSavedText = text;
        mTextView.setText(mSavedText);
        if (listener != null) {
            listener.onChange(mSavedText);
        }
    }

    /**
     * If the saved text is null or empty and the view is editable, the restored field is empty, so
     * toggle keeps the editor open instead of closing it.
     */
    private void cancelEditing() {
        mTextView.setText(mSavedText);
        mEditView.setText(mSavedText);
        if (isEditing()) {
            toggle();
        }
    }

    /**
     * There are three outcomes. When not editable, it forces display mode with the button hidden.
     * When editing with text in the field, it returns to display mode and closes the keyboard. In
     * every other case it enters edit mode, focuses the field and opens the keyboard.
     */
    private void toggle(){
        if (!mEditable) {
            button.setVisibility(View.GONE);
            mTextView.setVisibility(View.VISIBLE);
            mEditView.setVisibility(View.GONE);
            button_text.setText(R.string.my_maps_rename_saved_online_map_rename_button_title);
            button_image.setImageResource(R.drawable.ic_rename_title);
        } else {
            if (isEditing() && mEditView.getText().length() > 0){
                // The keyboard helpers need an Activity, so with any other context the keyboard is
                // left as it is.
                if (getContext() != null && getContext() instanceof Activity) {
                    MiscUtils.dismissKeyboard((Activity) getContext());
                }
                button.setVisibility(View.VISIBLE);
                button_text.setText(R.string.my_maps_rename_saved_online_map_rename_button_title);
                button_image.setImageResource(R.drawable.ic_rename_title);
                mTextView.setVisibility(View.VISIBLE);
                mEditView.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
                button_text.setText(R.string.abc_action_mode_done);
                button_image.setImageResource(R.drawable.ic_rename_done);
                mTextView.setVisibility(View.GONE);
                mEditView.setVisibility(View.VISIBLE);
                mEditView.requestFocus();

                if (getContext() != null && getContext() instanceof Activity) {
                    MiscUtils.openKeyboard((Activity) getContext(), mEditView);
                }
            }
        }
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
        if(!mEditable) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }
        // An open edit is discarded. When editable has just become false, the toggle inside
        // cancelEditing forces display mode.
        if(isEditing()) {
            cancelEditing();
        }
    }

    public boolean isEditing() {
        // Looks the views up by id on each call instead of using the fields. It is true only while
        // the text view is gone and the edit field is visible.
        return findViewById(R.id.text).getVisibility() == GONE && findViewById(R.id.edit_title).getVisibility() == VISIBLE;
    }

    public void setOnTitleChangedListener(OnTitleChanged listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // This runs before the input method sees the key, so releasing Back cancels the edit and
        // is consumed, rather than only hiding the keyboard. Cancelled events and all other keys
        // pass on.
        if (isEditing() && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            cancelEditing();
            return true;
        } else {
            return false;
        }
    }

    public interface OnTitleChanged {
        void onChange(String newTitle);
    }
}
