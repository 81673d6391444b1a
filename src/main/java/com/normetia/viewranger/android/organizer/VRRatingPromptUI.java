/*
 * Shows a modal "rate this app" prompt: a dimmed full-view overlay with a centred, bordered panel
 * holding a question, a small title image and three stacked buttons. show() gives
 * VRTransparentActivity a factory that builds the view for the hosting activity, with a close
 * callback that finishes that activity. Each of the three buttons and the back button first
 * reports the choice to the VRRatingPromptAction handler and then runs the close callback, so the
 * handler always hears the choice before the host closes. Bitmaps loaded while building the view
 * are held in a per-view cache that is cleared when the view leaves the window.
 */
package com.normetia.viewranger.android.organizer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRHandlesBackButton;
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.VRViewsTempStorage;
import com.normetia.viewranger.android.controls.Animations;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRFrameLayout;
import com.normetia.viewranger.android.controls.VRLinearLayout;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.VRScrollableBase;
import com.normetia.viewranger.android.utils.VRUtils;

public class VRRatingPromptUI extends VRScrollableBase implements VRHandlesBackButton {

    /**
     * Owns the panel's tiled background bitmap and the title image bitmap, and recycles them in
     * onDetachedFromWindow.
     */
    private VRBitmapCache mBitmapCache = new VRBitmapCache();
    private VRRatingPromptAction mActionsHandler;

    /**
     * Dismisses the prompt and runs after every choice; the constructor receives it so the caller
     * decides what closing means.
     */
    private Runnable mToClose;

    /**
     * Entry point: the anonymous factory builds the prompt only once the transparent host activity
     * exists, so the close callback can capture that activity.
     */
    public static void show(Context context) {
        VRTransparentActivity.showView(context, new VRViewsTempStorage.VRInitAndGetView() {
            @Override
            public View getView(final VRActivity activity) {

                return new VRRatingPromptUI(activity, new Runnable() {
                    @Override
                    public void run() {
                        // Closing ends the whole hosting activity rather than removing this view
                        // from a layout.
                        activity.finish();
                    }
                }, new VRRatingPromptAction());
            }
        });
    }

    /**
     * Package-private so callers outside show() can supply their own close callback and action
     * handler.
     */
    VRRatingPromptUI(Context context, Runnable toClose, VRRatingPromptAction actionsHandler) {
        super(context, ViewGroup.LayoutParams.WRAP_CONTENT);

        mActionsHandler = actionsHandler;
        mToClose = toClose;

        // An alpha of 155 out of 255 is about 61% opaque black, so whatever lies beneath stays
        // faintly visible.
        setBackgroundColor(Color.argb(155, 0, 0, 0));

        VRFrameLayout pnl = new VRFrameLayout(context);
        initWith(pnl, Gravity.CENTER);
        pnl.bg().colorsNormal().set(Color.BLACK);
        pnl.bg().colorsNormal().borderColor = 0xFF999999;
        pnl.bg().borderWidth = Draw.dpToPixel(getResources(), 3);
        pnl.bg().getCorners().setAll(Draw.dpToPixel(getResources(), 4));
        pnl.bg().backgroundTiledImage = new BitmapDrawable(getResources(), mBitmapCache.getBitmapOnSameThread(context, R.raw.diag_dark_grey));

        VRLinearLayout back = new VRLinearLayout(context);
        back.setOrientation(VRLinearLayout.VERTICAL);
        // Sets the panel width to 90% of the screen's minimum width: for example, 720 px gives
        // (int)(720 * 0.9) = 648 px. The height wraps the contents.
        pnl.addView(back, (int)(VRUtils.getScreenMinWidth(getContext()) * 0.9), FrameLayout.LayoutParams.WRAP_CONTENT);
        int txtDefault = Draw.getDefaultTextSize(context);
        // All spacing scales with the default text size. With a text size of 20 px, the panel
        // padding is 28 px.
        int padd = (int) (txtDefault * 1.4);
        back.setPadding(padd, padd, padd, padd);

        // With a text size of 20 px, the question box gets 10 px padding and 5 px corner radius,
        // since the radius is topPadding / 2.
        int topPadding = txtDefault / 2;
        LinearLayout pnlTop = new LinearLayout(context);
        pnlTop.setOrientation(LinearLayout.VERTICAL);
        pnlTop.setPadding(topPadding, topPadding, topPadding, topPadding);
        back.addView(pnlTop, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        VRBackground bg = new VRBackground(pnlTop);
        pnlTop.setBackgroundDrawable(bg);
        bg.colorsNormal().set(0x29000000);
        bg.getCorners().setAll(topPadding / 2);
        bg.colorsNormal().borderColor = 0x44000000;
        bg.borderWidth = Draw.dpToPixel(getResources(), 1);
        // The layout params exist only after addView, so the bottom margin is set here. It leaves
        // a gap of four text heights between the question box and the buttons.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pnlTop.getLayoutParams();
        lp.bottomMargin = txtDefault * 4;


        TextView lbl = new TextView(context);
        lbl.setTextSize(16);
        lbl.setTextColor(Color.WHITE);
        lbl.setText(getResources().getString(R.string.Q_RATE_APPSTORE));
        lbl.setShadowLayer(1, 1, 1, Color.BLACK);
        pnlTop.addView(lbl);

        ImageView im = new ImageView(context);
        im.setScaleType(ScaleType.CENTER);
        im.setAdjustViewBounds(true);
        im.setImageBitmap(mBitmapCache.getBitmapOnSameThread(context, R.drawable.ic_title_small));
        // The icon box is 1.4 text heights tall. ScaleType.CENTER draws the bitmap unscaled,
        // centred in that box.
        pnlTop.addView(im, FrameLayout.LayoutParams.WRAP_CONTENT, (int)(txtDefault * 1.4));
        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) im.getLayoutParams();
        // Right gravity places the icon at the right edge of the vertical question box.
        lp1.gravity = Gravity.RIGHT;
        lp1.topMargin = txtDefault;

        VRRoundedButton btn = new VRRoundedButton(context);
        btn.setText(getResources().getString(R.string.Q_RATE_APPLICATION));
        formatBtn(btn);
        btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the "yes" choice passes a Context to the handler; the "later" and "never"
                // choices take no arguments.
                mActionsHandler.userSelectedYes(getContext());
                mToClose.run();
            }
        });
        back.addView(btn, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        VRRoundedButton btn1 = new VRRoundedButton(context);
        btn1.setText(getResources().getString(R.string.q_remind_me_later));
        formatBtn(btn1);
        btn1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mActionsHandler.userSelectedLater();
                mToClose.run();
            }
        });
        back.addView(btn1, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The second and third buttons sit a fifth of a text height below the button above them,
        // for example 4 px for a 20 px text size.
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) btn1.getLayoutParams();
        lp2.topMargin = txtDefault / 5;

        VRRoundedButton btn2 = new VRRoundedButton(context);
        btn2.setText(getResources().getString(R.string.Q_RATE_NOTHANKS));
        formatBtn(btn2);
        btn2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mActionsHandler.userSelectedNever();
                mToClose.run();
            }
        });
        back.addView(btn2, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) btn2.getLayoutParams();
        lp3.topMargin = txtDefault / 5;
    }

    /**
     * Gives all three buttons the same green style, a minimum height of four default text heights,
     * and at most two lines of label.
     */
    private void formatBtn(VRRoundedButton btn) {
	btn.colorsAppGreen();
        btn.setMinimumHeight(Draw.getDefaultTextSize(getContext()) * 4);
        btn.getLbl().setTextSize(15);
        btn.setMaxLines(2);
    }

    @Override
    protected void onAttachedToWindow() {
        startAnimation(Animations.fadeInFromAlpha(0, 500));

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
		// Releases the cached bitmaps once the prompt leaves the window, which happens after the
		// close callback ends the host.
		mBitmapCache.clearAndRecycle();
        super.onDetachedFromWindow();
    }



    /**
     * The back key counts as "remind me later" and closes the prompt the same way the button does.
     */
    @Override
    public boolean onBackButtonClicked(Activity activity) {
        mActionsHandler.userSelectedLater();
        mToClose.run();
        return true;
    }
}
