/*
 * Shows a finished screenshot in a dialog that fills its window, offers sharing, and copies the
 * image to the gallery. While the dialog is up, the host activity's virtual eye is stopped and
 * rotation is locked. onCreate and onViewCreated do this, onStop undoes it and sets undoneOnStop,
 * and the next onResume does it again. The first onResume starts the gallery copy behind a storage
 * permission request: success slides in a saved banner, and any exception opens an error dialog
 * with a details button. The two quick-share buttons are made visible only when an installed app
 * with one of the listed package names handles a plain-text ACTION_SEND.
 */
package com.normetia.viewranger.virtualEye.main.screenshot;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.ui.dialog.FeatureNeedsPermissionDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.share.ShareSheet;
import com.normetia.viewranger.ui.share.VEShareContentProvider;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.virtualEye.main.VEMainActivity;

import java.io.File;
import java.util.List;

public class VEScreenshotFragment extends DialogFragment {

    /**
     * Root view kept across onCreateView calls, so the image, listeners and button visibility are
     * set up only once per instance.
     */
    private View mView;
    private UrlImageView actualImage;
    private ImageView shareButton, twitterButton, facebookButton;
    /**
     * Stays null when no file was passed; the twitterButton and facebookButton handlers then do
     * nothing.
     */
    private Uri imageUri;
    private File imageFile;
    /**
     * Makes the gallery copy run on the first onResume only, not on every return to the
     * foreground.
     */
    private boolean triedToSaveToGallery = false;
    /**
     * Set by onStop and cleared by onResume, so stopping the virtual eye and locking rotation are
     * redone once after each stop.
     */
    private boolean undoneOnStop = false;

    /**
     * Both values go into the arguments Bundle as Serializable, so the fragment framework can hand
     * them back to a recreated instance; file may be null.
     */
    public static VEScreenshotFragment newInstance(File file, VRCoordinate position) {
        Bundle bundle = new Bundle();
        VEScreenshotFragment fragment = new VEScreenshotFragment();
        bundle.putSerializable("file", file);
        bundle.putSerializable("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment; data
     * arrives only through the arguments set by newInstance.
     */
    public VEScreenshotFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((VEMainActivity) getActivity()).stopVirtualEye();
        // takeScreenshot passes null here when the temp JPEG could not be written.
        imageFile = (File) getArguments().getSerializable("file");
        VRCoordinate coordinate = (VRCoordinate) getArguments().getSerializable("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated only on the first call; later calls return the same view.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_ve_screenshot, container, false);
            actualImage = (UrlImageView) mView.findViewById(R.id.actualImage);
			if (imageFile != null) {
				imageUri = Uri.fromFile(imageFile);
				actualImage.setImageURI(imageUri);
			}

            shareButton = (ImageView) mView.findViewById(R.id.shareButton);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VEShareContentProvider vrShareContentProvider = new VEShareContentProvider(getActivity(), imageUri);
                    ShareSheet.show(getActivity(), vrShareContentProvider);
                }
            });

            twitterButton = (ImageView) mView.findViewById(R.id.twitterButton);
            twitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(imageUri != null) {
                        // The same code, 1, goes to both the content provider and quickShare;
                        // facebookButton below does the same with 5.
                        VEShareContentProvider vrShareContentProvider = new VEShareContentProvider(getActivity(), imageUri, 1);
                        ShareSheet.quickShare(getActivity(), 1, vrShareContentProvider);
                    }
                }
            });

            facebookButton = (ImageView) mView.findViewById(R.id.facebookButton);
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(imageUri != null) {
                        VEShareContentProvider vrShareContentProvider = new VEShareContentProvider(getActivity(), imageUri, 5);
                        ShareSheet.quickShare(getActivity(), 5, vrShareContentProvider);
                    }
                }
            });

            // Lists every activity that accepts a plain-text send. This loop only ever makes the
            // two buttons visible, so any hidden state they start in comes from the layout.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            PackageManager pm = VRApplication.getAppContext().getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(sendIntent, 0);
            for (ResolveInfo resolveInfo : list) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.equals("com.twitter.android")
                        || packageName.equals("com.levelup.touiteur")
                        || packageName.equals("com.klinker.android.twitter")
                        || packageName.equals("com.amazon.unifiedsharetwitter")) {
                    twitterButton.setVisibility(View.VISIBLE);
                }
                if (packageName.equals("com.amazon.unifiedsharefacebook") ||
                        packageName.equals("com.facebook.katana")) {
                    facebookButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // A view may have only one parent, so the reused view is detached from the container
            // and from any earlier parent first; adding a view that is still attached throws
            // IllegalStateException.
            if (container != null) {
                container.removeView(mView);
            }
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removes the title bar from the dialog's window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        backDismissed();


        // Each gradient runs from 0xcc000000, which is black with alpha 204 of 255 (about 80%), to
        // fully transparent. The top group darkens at its top edge and the bottom group at its
        // bottom edge.
        int[] shades = {0xcc000000 , 0};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shades);
        view.findViewById(R.id.topGroup).setBackgroundDrawable(gradientDrawable);
        int[] shadesBottom = {0xcc000000 , 0};
        GradientDrawable gradientDrawableBottom = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadesBottom);
        view.findViewById(R.id.bottomGroup).setBackgroundDrawable(gradientDrawableBottom);

        // Held until onStop, which calls enableRotation.
        MiscUtils.disableRotation(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        ((VEMainActivity) getActivity()).startVirtualEye();
        MiscUtils.enableRotation(getActivity());
        undoneOnStop = true;
    }

    @Override
    public void onResume() {
        // Size, background and flags are applied on every resume, so they follow the orientation
        // the activity has at that time.
        resizeDialog();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(android.R.color.black);
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it, and
        // clearing FLAG_DIM_BEHIND leaves those windows undimmed.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        super.onResume();

        // Back from a stop while still shown: the activity's onStart has started the virtual eye
        // again, so it is stopped and rotation locked again here, after that.
        if (undoneOnStop) {
            undoneOnStop = false;
            ((VEMainActivity) getActivity()).stopVirtualEye();
            MiscUtils.disableRotation(getActivity());
        }

        // With a null imageFile this still runs and ends in the error dialog, because the copy
        // calls getName on the file and the catch below receives the NullPointerException.
        if (!triedToSaveToGallery){
            triedToSaveToGallery = true;
            saveToGallery(imageFile);
        }
    }

    /**
     * Math.min(-1, x) is -1 for every x of -1 or more, and -1 is MATCH_PARENT. For example, if
     * ScreenUtils.dp(8) returns 24 on a 1080-pixel-wide screen, min(-1, 1056) = -1, so in both
     * orientations the window fills the screen. Orientations other than these two skip setLayout
     * and keep the current size.
     */
    public void resizeDialog() {
        Dialog dialog = getDialog();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height;
        int width;
		Window window = dialog.getWindow();
        switch (getActivity().getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                width = Math.min(-1, displaymetrics.widthPixels - ScreenUtils.dp(4));
                height = Math.min(-1, displaymetrics.heightPixels - ScreenUtils.dp(8));
                dialog.getWindow().setLayout(width, height);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                width = Math.min(-1, displaymetrics.widthPixels - ScreenUtils.dp(8));
                height = Math.min(-1, displaymetrics.heightPixels - ScreenUtils.dp(8));
                dialog.getWindow().setLayout(width, height);
                break;
        }
        window.setGravity(Gravity.CENTER);

    }

    /**
     * Also hides the activity's loading spinner, which galleryAddPic's scan callback hides as
     * well.
     */
    public void backDismissed() {
        ((VEMainActivity) getActivity()).hideLoadingSpinner();
        getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 android.view.KeyEvent event) {

                // Every key is consumed: BACK dismisses the dialog and all other keys are
                // swallowed, so no key reaches the dialog's default handling.
                if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)) {
                    getDialog().dismiss();
                    return true;
                } else
                    return true; // Consume the event
            }
        });
    }

    private void saveToGallery(final File tempFile) {
        // showOrRun receives the storage permission and two Runnables: the first copies the file
        // and shows the banner, the second is empty; 1 and false are passed as they stand.
        FeatureNeedsPermissionDialog.showOrRun(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            VEScreenshotManager.saveToGallery(getActivity(), tempFile);
                            // The banner is looked up in mView, the view kept by onCreateView.
                            TextView textView = (TextView) mView.findViewById(R.id.screenshot_saved_text);
                            textView.setVisibility(View.VISIBLE);
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_down);
                            textView.startAnimation(anim);
                        } catch (final Exception e) {
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                            builder.content(R.string.virtualeye_screenshot_save_error);
                            builder.negativeText(R.string.dialog_button_close);
                            builder.positiveText(R.string.error_button_details);
                            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Shows the stack trace of the caught exception.
                                    UnknownErrorDetailsDialog.showStacktrace(getActivity(), e, null);
                                }
                            });
                            builder.show();
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {

                    }
                },
                1, false);
    }
}
