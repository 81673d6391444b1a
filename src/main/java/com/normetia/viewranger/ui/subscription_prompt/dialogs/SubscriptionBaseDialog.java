/*
 * Provides the shared subscription dialog. It inflates one layout and binds its header, icon,
 * texts and buttons into protected fields, which subclasses fill in onViewCreated. It resizes the
 * header and icon for landscape or portrait, and on tablets it fixes the window width. It also
 * passes dismissal on to an optional listener.
 */
package com.normetia.viewranger.ui.subscription_prompt.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;

public class SubscriptionBaseDialog extends DialogFragment {
  protected View mHeaderArea;
  protected UrlImageView mHeaderImage;
  protected UrlImageView mIconImage;
  protected TextView mTitleText;
  protected TextView mHeaderText;
  protected TextView mDescriptionText;
  protected Button mYesButton;
  protected TextView mNoButton;
  /**
   * Optional listener, called after the framework dismissal has run.
   */
  protected OnDismissListener dismissListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Material light dialog theme on API 21 and later, Holo light on older versions.
    setStyle(DialogFragment.STYLE_NO_TITLE,
            (Build.VERSION.SDK_INT >= 21) ?
                    android.R.style.Theme_Material_Light_Dialog : android.R.style.Theme_Holo_Light_Dialog);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_base_subscription, container, false);
    mHeaderArea = view.findViewById(R.id.sub_top_area);
    mHeaderImage = (UrlImageView) view.findViewById(R.id.sub_header);
    mIconImage = (UrlImageView) view.findViewById(R.id.sub_icon);
    mTitleText = (TextView) view.findViewById(R.id.sub_title);
    view.findViewById(R.id.overlay_view);
    mHeaderText = (TextView) view.findViewById(R.id.sub_header_text);
    mDescriptionText = (TextView) view.findViewById(R.id.sub_description_text);
    mYesButton = (Button) view.findViewById(R.id.sub_yes_button);
    mNoButton = (TextView) view.findViewById(R.id.sub_no_button);
    // The header is sized here, after binding, because layoutChanges needs mHeaderArea and
    // mIconImage.
    layoutChanges();
    return view;
  }

  public void setDismissListener(OnDismissListener dismissListener) {
    this.dismissListener = dismissListener;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if(dismissListener != null)
      dismissListener.onDismiss();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The window size is applied on resume, when the dialog window exists.
    updateDialogSize();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Sizes are reapplied on rotation, using the views already bound.
    layoutChanges();
    super.onConfigurationChanged(newConfig);
  }

  private void layoutChanges() {
    final boolean isTablet = ScreenUtils.isTablet();
    if (mHeaderArea != null) {
      ViewGroup.LayoutParams params = mHeaderArea.getLayoutParams();
      // Landscape uses a smaller header and icon
      if (ScreenUtils.getScreenHeightInPx(getContext()) < ScreenUtils.getScreenWidthInPx(getContext())) {
        params.height = getActivity().getResources().getDimensionPixelSize(R.dimen.subscription_dialog_header_image_height) * 4 / 5;
        if (mIconImage != null) {
          ViewGroup.LayoutParams iconParams = mIconImage.getLayoutParams();
          // Landscape icons are 50dp on phones and 70dp on tablets; portrait uses 60dp and 80dp.
          iconParams.height = ScreenUtils.dp(isTablet ? 70 : 50);
          iconParams.width = ScreenUtils.dp(isTablet ? 70 : 50);
        }
      } else {
        params.height = getActivity().getResources().getDimensionPixelSize(R.dimen.subscription_dialog_header_image_height);
        if (mIconImage != null) {
          ViewGroup.LayoutParams iconParams = mIconImage.getLayoutParams();
          iconParams.height = ScreenUtils.dp(isTablet ? 80 : 60);
          iconParams.width = ScreenUtils.dp(isTablet ? 80 : 60);
        }
      }
      // Setting the params again makes the header pick up the new height.
      mHeaderArea.setLayoutParams(params);
    }
    updateDialogSize();
  }

  private void updateDialogSize() {
    // Only tablets get a fixed width, equal to the header image width dimension, with the height
    // wrapping the content; phones keep the theme's size.
    if (ScreenUtils.isTablet()) {
      Context context = getActivity();
      // Skipped while the fragment is detached or before the dialog exists.
      if (context != null && getDialog() != null)
        getDialog().getWindow().setLayout(context.getResources().getDimensionPixelSize(R.dimen.subscription_dialog_header_image_width), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  public interface OnDismissListener {
    void onDismiss();
  }
}
