/*
 * Builds its whole view in code: an image, a title, a description and a button stacked vertically,
 * filled by one Runnable from the three arrays kept in the fragment arguments. The page index
 * mPage is shared by that Runnable and the button's click listener. The listener advances the
 * index until the last page, then either calls the dismiss listener or dismisses the dialog
 * itself. The titles array sets the page count, while descriptions and illustrations may be
 * shorter or null.
 */
package com.normetia.viewranger.ui.tips;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.utils.ScreenUtils;

/**
 * A short series of tooltip pages, each an illustration with a title and a description. The
 * button goes to the next page; after the last one the dismiss listener is told (the caller then
 * dismisses the dialog).
 */
public class ToolTipsDialog extends DialogFragment {

    public interface OnDismissListener {
        void onDismiss();
    }

    private static final String ARG_TITLES = "titles";
    private static final String ARG_DESCRIPTIONS = "descriptions";
    private static final String ARG_ILLUSTRATIONS = "illustrations";

    /**
     * Held only in this field and not in the arguments; when it is null, the last page's button
     * calls dismiss instead.
     */
    private OnDismissListener mDismissListener;
    /**
     * Index into the arrays, from 0 to titles.length - 1; it starts at 0 on each new instance and
     * only ever grows.
     */
    private int mPage;

    /**
     * The arrays go into the argument bundle, which the framework hands back when it recreates the
     * fragment, so the pages survive recreation.
     */
    public static ToolTipsDialog newInstance(Context context, String[] titles, String[] descriptions, int[] illustrations) {
        ToolTipsDialog dialog = new ToolTipsDialog();
        Bundle args = new Bundle();
        args.putStringArray(ARG_TITLES, titles);
        args.putStringArray(ARG_DESCRIPTIONS, descriptions);
        args.putIntArray(ARG_ILLUSTRATIONS, illustrations);
        dialog.setArguments(args);
        return dialog;
    }

    public void setDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final String[] titles = getArguments().getStringArray(ARG_TITLES);
        final String[] descriptions = getArguments().getStringArray(ARG_DESCRIPTIONS);
        final int[] illustrations = getArguments().getIntArray(ARG_ILLUSTRATIONS);
        final Context context = inflater.getContext();
        // One spacing value reused for the layout padding, the title's top padding and halved
        // bottom padding, and the button's top margin.
        final int padding = ScreenUtils.dp(16);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        final ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        layout.addView(image, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final TextView title = new TextView(context);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, padding, 0, padding / 2);
        layout.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final TextView description = new TextView(context);
        description.setTextSize(14);
        description.setGravity(Gravity.CENTER);
        layout.addView(description, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final Button button = new Button(context);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // END pushes the button to the trailing edge while the other children stay centred by the
        // layout's gravity.
        buttonParams.gravity = Gravity.END;
        buttonParams.topMargin = padding;
        layout.addView(button, buttonParams);

        // Titles decide the page count and need at least one entry, because page 0 is shown as
        // soon as the view is built.
        final int pages = titles.length;
        final Runnable showPage = new Runnable() {
            @Override
            public void run() {
                title.setText(titles[mPage]);
                // A missing description is shown as empty text, so the previous page's description
                // does not stay on screen.
                description.setText(descriptions != null && mPage < descriptions.length ? descriptions[mPage] : "");
                // A missing illustration leaves the image unchanged, so a page keeps the previous
                // image; on the first page it shows none.
                if (illustrations != null && mPage < illustrations.length) {
                    image.setImageResource(illustrations[mPage]);
                }
                // With three titles, pages 0 and 1 read next and page 2 reads done.
                button.setText(mPage == pages - 1 ? R.string.onboarding_main_button_done : R.string.onboarding_main_button_next);
            }
        };
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three pages, taps on pages 0 and 1 advance, and the tap on page 2 ends the
                // series.
                if (mPage < pages - 1) {
                    mPage++;
                    showPage.run();
                } else if (mDismissListener != null) {
                    mDismissListener.onDismiss();
                } else {
                    dismiss();
                }
            }
        });
        showPage.run();
        return layout;
    }
}
