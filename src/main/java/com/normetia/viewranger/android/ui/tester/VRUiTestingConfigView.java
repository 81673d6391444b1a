/*
 * Builds the screen that sets up and starts a UI test run. It has a title bar with a cancel
 * button, a panel showing the previous run's persisted counters, and a list. The list's header
 * holds the repetition field and a start button, and each row below it is one available test.
 * Tapping a row switches that test on or off in preferences and redraws its check mark. Start
 * checks the repetition count, hands it to the shared VRUiTester and closes the hosting activity
 * with the same runnable that cancel uses.
 */
package com.normetia.viewranger.android.ui.tester;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.appbase.VRScreensTitleBar;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.utils.VRUtils;

import java.util.ArrayList;
import java.util.List;

public class VRUiTestingConfigView extends LinearLayout {
    /**
     * Kept so mClose can finish the hosting activity.
     */
    private Activity mActivity = null;
    private ListView mListView;
    /**
     * Owned by this view and shared by the title bar and every row image; recycled when the view
     * is detached.
     */
    private VRBitmapCache mBitmapCache = new VRBitmapCache();
    private ContentAdapter mListAdapter = null;
    private LastTestInfo mLastTestInfo;

    public VRUiTestingConfigView(Activity context) {
        super(context);
        setBackgroundColor(0xffdddddd);
        mActivity = context;
        setOrientation(LinearLayout.VERTICAL);
        VRScreensTitleBar mTitleBar = new VRScreensTitleBar(context, mBitmapCache);
        mTitleBar.setTitle(context.getString(R.string.q_ui_testing));
        addView(mTitleBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        List<VRMenu.MenuItem> btns = new ArrayList<VRMenu.MenuItem>();
        btns.add(VRMenu.SPLITTER);
        // mClose is a field initializer, and those run after super() but before this constructor
        // body, so it is already set here.
        btns.add(new VRMenu.MenuItem(context.getString(R.string.q_cancel), R.drawable.cancel, mClose));
        mTitleBar.setButtons(btns);
        // Reads the counters only here, so the panel shows the values saved when this screen was
        // built.
        mLastTestInfo = new LastTestInfo(context);
        addView(mLastTestInfo, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        mListView = new ListView(context);
        // The repetition controls are a header, so they scroll with the test rows; the header is
        // added before setAdapter, which older Android versions require.
        mListView.addHeaderView(new TopBar(context));
        mListView.setVerticalScrollBarEnabled(true);
        // A transparent cache hint stops the list painting a solid color behind rows while
        // scrolling.
        mListView.setCacheColorHint(Color.argb(0, 0, 0, 0));
        mListView.setFadingEdgeLength(0);
        mListView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        mListView.setSelector(VRUtils.getStateListDrawable(0));
        mListView.setDividerHeight(1);
        mListView.setDivider(new ColorDrawable(0xffaaaaaa));
        addView(mListView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams)mListView.getLayoutParams()).weight = 1;

        mListAdapter = new ContentAdapter();
        mListView.setAdapter(mListAdapter);
    }

    /**
     * Used by both the cancel button and Start, and closes the screen by finishing the activity.
     */
    private Runnable mClose = new Runnable() {
        public void run() {
            mActivity.finish();
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // Recycles the cached bitmaps before the normal detach, so they are freed once the screen
        // goes away.
        mBitmapCache.clearAndRecycle();
        super.onDetachedFromWindow();
    }

    /**
     * Converts a size in dp to pixels using this view's resources.
     */
    int dip(float dipPixels) {
        return Draw.dpToPixel(getResources(), dipPixels);
    }

    private class ContentAdapter extends BaseAdapter {

        /**
         * Builds its own test objects. On/off state lives in preferences under each test's key, so
         * toggles made here reach the separate list that VRUiTester builds.
         */
        private List<VRUiTests.VRUiTest> mList = VRUiTests.createListAvailableTests();

        public ContentAdapter() {
        }

        public long getItemId(int position) {
            return position;
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public int getCount() {
            return mList.size();
        }

        public boolean isEnabled(int position) {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            VRUiTests.VRUiTest one = null;
            // A position outside the list throws, and the exception is swallowed, leaving one null
            // so no view is returned.
            try {
                one = mList.get(position);
            } catch (Exception e) {}
            TestItemView view = null;
            if (one == null) {
                view = null;
            } else {
                // Reuses a recycled row when it is a TestItemView; any other view, or none, leads
                // to a new row.
                if (convertView != null && convertView instanceof TestItemView) {
                    view = (TestItemView) convertView;
                }
                if (view == null) {
                    view = new TestItemView(getContext());
                }
                // Rebinding refreshes the label and check mark, so a reused row never shows the
                // previous test.
                view.setTest(one);
            }
            return view;
        }
    }

    /**
     * The list header where the repetition count is entered and the run is started.
     */
    private class TopBar extends LinearLayout implements OnClickListener {

        EditText txt;
        VRRoundedButton btnStart;

        public TopBar(Context context) {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);
            setBackgroundColor(0xffaaaaaa);
            setPadding(dip(10), dip(10), dip(10), dip(10));

            int textColor = 0xff444444;

            TextView lbl = new TextView(context);
            lbl.setTextColor(textColor);
            lbl.setTextSize(18);
            lbl.setText("Repeat times : ");
            lbl.setPadding(0, 0, dip(10), 0);
            addView(lbl, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Moves the cursor to the end when attached, so typing adds to the prefilled number.
            txt = new EditText(context) {
                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    setSelection(getText().length());
                }
            };
            txt.setTextSize(18);
            txt.setTextColor(textColor);
            txt.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Prefilled with the last saved total, which is 5 if none has been stored.
            txt.setText(String.valueOf(VRUiTestingUtils.getTotalRepetitions()));
            addView(txt, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // The weighted empty view takes up the spare width and pushes the Start button to the
            // right edge.
            View push = new View(context);
            addView(push, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            ((LinearLayout.LayoutParams) push.getLayoutParams()).weight = 1;

            VRRoundedButton btn = new VRRoundedButton(context);
            btn.setMinimumHeight(dip(50));
            btn.getLbl().setTextSize(18);
            btn.setText("Start");
            btn.colorsSemiTransparent();
            btn.setOnClickListener(this);
            addView(btn, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            btnStart = btn;
        }

        public void onClick(View v) {
            if (v == btnStart) {
                int repetitions = 0;
                // Empty, non-numeric or out-of-range text fails to parse and leaves 0; e.g. " 3 "
                // parses to 3 after trim, while "abc" gives 0 and shows the warning.
                try { repetitions = Integer.parseInt(txt.getText().toString().trim()); } catch (Exception e) {}
                if (repetitions < 1) {
                    Toast.makeText(getContext(), "Enter valid repetitions", Toast.LENGTH_LONG).show();
                } else {
                    // Starting launches the first active test at once, before this screen's
                    // activity is finished.
                    VRUiTester.getInstance().startTesting(getContext(), repetitions);
                    mClose.run();
                }
            }
        }
    }

    /**
     * Dark panel summing up the previous run from the persisted counters.
     */
    private class LastTestInfo extends LinearLayout {
        TextView mText;
        public LastTestInfo(Context context) {
            super(context);
            int p = dip(10);
            setPadding(p, p, p, p);
            setBackgroundColor(0xff444444);
            mText = new TextView(context);
            mText.setTextColor(0xffeeeeee);
            mText.setTextSize(15);
            addView(mText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            refresh();
        }
        private void refresh() {
            int completed = VRUiTestingUtils.getCompletedRepetitions();
            int total = VRUiTestingUtils.getTotalRepetitions();
            String text = "Last time\n" +
                    "  Completed : " + completed + " / " + total + "\n" +
                    "  Bitmap memory errors : " + VRUiTestingUtils.getBitmapMemoryErros() + "";
            mText.setText(text);
        }
    }

    /**
     * One list row: a check mark image and the test's label; tapping it switches the test on or
     * off.
     */
    private class TestItemView extends LinearLayout implements View.OnClickListener {

        VRUiTests.VRUiTest mTest = null;
        private TextView mLabel;
        private VRImageView mImg;

        public TestItemView(Context context) {
            super(context);
            int textColor = 0xff444444;
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dip(60));
            // Uses a state-list background built from a transparent and a green drawable.
            setBackgroundDrawable(VRUtils.getStateListDrawable(new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(0xff009900)));
            setPadding(dip(10), 0, dip(10), 0);
            setOnClickListener(this);

            mImg = new VRImageView(context);
            mImg.setOverlayColorStandard(textColor);
            addView(mImg, dip(25), dip(25));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mImg.getLayoutParams();
            lp.gravity = Gravity.CENTER_VERTICAL;

            mLabel = new TextView(context);
            mLabel.setTextColor(textColor);
            mLabel.setTextSize(18);
            addView(mLabel, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp = (LinearLayout.LayoutParams) mLabel.getLayoutParams();
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.weight = 1;
            lp.leftMargin = dip(20);

        }

        /**
         * Reads isActive from preferences each time, so the check mark always matches the stored
         * state.
         */
        void refresh() {
            if (mTest != null) {
                mLabel.setText(mTest.getDescription());
                mImg.setImage(mTest.isActive() ? R.drawable.ic_checkmark_yes : R.drawable.ic_checkmark_no, mBitmapCache);
                invalidate();
            }
        }

        public void setTest(VRUiTests.VRUiTest test) {
            mTest = test;
            refresh();
        }

        public void onClick(View v) {
            if (mTest != null) {
                // Stores the flipped state first; refresh then reads it back to redraw the row.
                mTest.toggleActive();
            }
            refresh();
        }

    }
}
