/*
 * Shows the Skyline onboarding as a transparent, non-cancelable dialog with paged slides, position
 * dots and a Next button. Once the view exists, it checks whether maps are on the device and picks
 * three slides or two. It then publishes that count to OnBoarding_PagerModel, attaches the
 * adapter, draws the dots and builds a background showcase overlay. Next steps through the pages;
 * past the last one, it closes everything, clears the Skyline onboarding setting and starts the
 * virtual eye screen. Rotation is disabled on resume and restored by exit().
 */
package com.normetia.viewranger.ui.tips.onboarding.skyline_onboarding;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.tips.onboarding.OnBoarding_DialogSize;
import com.normetia.viewranger.ui.tips.onboarding.OnBoarding_PagerAdapter;
import com.normetia.viewranger.ui.tips.onboarding.OnBoarding_PagerModel;
import com.normetia.viewranger.ui.utils.VirtualEyeStartIntent;
import com.normetia.viewranger.utils.MiscUtils;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class OnBoarding_SkylineDialog extends DialogFragment {
  // ui
  public Button btnSkip, btnNext;
  public View viewDivider;
  private ViewPager viewPager;
  private LinearLayout dotsLayout;
  private TextView[] dots;
  private OnBoarding_PagerAdapter onBoardingPagerAdapter;
  public ShowcaseView showcaseViewBackground;
  // activity context
  private Activity activity;

  /**
   * Stays null until configure_SkylineofflineData or configure_SkylineRefreshData runs inside the
   * maps-check callback, so configure_ViewPager must run after one of them.
   */
  public int[] layouts = null;


  public static OnBoarding_SkylineDialog newInstance() {
    OnBoarding_SkylineDialog fragment = new OnBoarding_SkylineDialog();
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Sets up the dialog window with no title bar, before the view becomes its content.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    View view = inflater.inflate(R.layout.fragment_welcome, container);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Sizing happens here because the dialog window exists by resume; rotation is locked so the
    // orientation-based size stays valid, and exit() unlocks it.
    OnBoarding_DialogSize.getMapsDialogSize(getActivity(), getDialog());
    MiscUtils.disableRotation(getActivity());
  }

  @Override
  public void onAttach(Activity activity) {
    // Kept so that the Next handler can still pass the activity to VirtualEyeStartIntent right
    // after exit() has dismissed the fragment.
    this.activity = activity;
    super.onAttach(activity);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Disables default cancelling; the back key is instead routed through the key listener set in
    // backDismissed.
    setCancelable(false);
    btnSkip = (Button) view.findViewById(R.id.btn_skip);
    btnNext = (Button) view.findViewById(R.id.btn_next);
    viewPager = (ViewPager) view.findViewById(R.id.view_pager);
    dotsLayout = (LinearLayout) view.findViewById(R.id.layoutDots);
    viewDivider = view.findViewById(R.id.viewDivider);
    viewDivider.setVisibility(View.GONE);
    btnSkip.setVisibility(View.GONE);

    // transparent, non-modal window without dimming
    Window window = getDialog().getWindow();
    window.setBackgroundDrawableResource(android.R.color.transparent);
    // Lets touches outside the dialog reach the windows behind it, and clearing dim leaves the
    // screen behind fully visible.
    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    btnNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The index of the next page; with three pages, pressing Next on index 2 gives 3, which
        // fails the check, so the else branch finishes the onboarding.
        int mNavigatedPosition = getItem(+1);
        if (mNavigatedPosition < OnBoarding_PagerModel.getLength()) {
          viewPager.setCurrentItem(mNavigatedPosition);
        } else {

          exit();
          AppSettings.getInstance().setShowSkylineOnboard(false);
          VirtualEyeStartIntent.startVirtualEyeFirstTime(activity, true, true);
        }
      }
    });

    // adding custom animation
    viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
      private float MIN_SCALE = 0.75f;

      @Override
      public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();

        if (position < -1) { // [-Infinity,-1)
          // This page is way off-screen to the left.
          page.setAlpha(0);

        } else if (position <= 0) { // [-1,0]
          // At position -0.5 the page gets alpha 0.5 and scale 0.75 + 0.25 * 0.5 = 0.875, and
          // translating it by half its width cancels the pager's slide so it shrinks in place.
          page.setAlpha(1 + position);
          page.setTranslationX(pageWidth * -position);
          float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
          page.setScaleX(scaleFactor);
          page.setScaleY(scaleFactor);
        } else if (position <= 1) { // (0,1]


          // Resets the properties for pages on the right, because the same view may have been
          // faded and scaled while it was leaving earlier.
          page.setAlpha(1);
          page.setTranslationX(0);
          page.setScaleX(1);
          page.setScaleY(1);

        } else { // (1,+Infinity]
          // This page is way off-screen to the right.
          page.setAlpha(0);
        }
      }
    });

    // The result is observed on the main thread because the callback changes views. Both branches
    // run in the same order: layouts first, then the pager, which reads them, then dots, which
    // read the published count.
    MiscUtils.hasMapsOnDevice()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Boolean>() {
              @Override
              public void call(Boolean isMapsAvailable) {

                if (isMapsAvailable){

                  configure_SkylineRefreshData();
                  Log.i("checkPagerDisplayCond",""+isMapsAvailable);
                  configure_ViewPager();
                  addBottomDots(0);
                  initializeShowcase();

                }
                else{

                  Log.i("checkPagerDisplayCondit",""+isMapsAvailable);
                  configure_SkylineofflineData();
                  configure_ViewPager();
                  addBottomDots(0);
                  initializeShowcase();

                }
              }
            });

    // on keyback pressed
    backDismissed();
  }

  /**
   * The listener returns true for every key, so all key events are consumed and only back has an
   * effect.
   */
  public void backDismissed() {
    getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
          exit();
        }

        return true;
      }
    });
  }

  /**
   * Called from Next, back, a blocked showcase touch and onDestroyView, so each step checks its
   * own state before acting.
   */
  public void exit() {

    if (getDialog() != null) {
      dismiss();

    }
    if (showcaseViewBackground != null && showcaseViewBackground.isShowing()) {

      showcaseViewBackground.hide();

    }
    if (getActivity() != null) {
      MiscUtils.enableRotation(getActivity());

    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    exit();
  }

  public void addBottomDots(int currentPage) {
    // The dots are rebuilt on every page change; clearing the layout first keeps only one row,
    // with the count taken from the shared model length.
    dots = new TextView[OnBoarding_PagerModel.getLength()];

    int colorsInactive = 0xFFD9D9D9;

    dotsLayout.removeAllViews();

    for (int i = 0; i < dots.length; i++) {
      dots[i] = new TextView(getActivity());
      dots[i].setText(Html.fromHtml("&#8226;"));
      dots[i].setTextSize(30);

      if (i != currentPage) {
        dots[i].setTextColor(colorsInactive);

      } else {
        dots[i].setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryGreen));
      }
      dotsLayout.addView(dots[i]);
    }
  }

  public void initializeShowcase() {
    // The overlay is built only once per fragment; a touch it blocks closes the whole onboarding
    // through exit().
    if(showcaseViewBackground == null) {
      ShowcaseView.Builder showCaseViewBuilder = new ShowcaseView.Builder(getActivity());
      showCaseViewBuilder.setStyle(R.style.CustomShowcaseTheme);
      showCaseViewBuilder.withMaterialShowcase();
      showCaseViewBuilder.replaceEndButton(R.layout.invisible_button);
      showCaseViewBuilder.setShowcaseEventListener(new OnShowcaseEventListener() {
        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {

        }

        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {

        }

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

        }

        @Override
        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

          exit();
        }
      });
      showcaseViewBackground = showCaseViewBuilder.build();
    }
  }

  private int getItem(int i) {
    return viewPager.getCurrentItem() + i;
  }

  ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageSelected(int position) {
      addBottomDots(position);


      // On the last index, for example 2 of 3, the button reads Done; any other page restores
      // Next. The skip button stays hidden in both cases.
      if (position == OnBoarding_PagerModel.getLength() - 1) {
        btnNext.setText(R.string.onboarding_main_button_done);
        btnSkip.setVisibility(View.GONE);
      } else {
        btnNext.setText(R.string.onboarding_main_button_next);
        btnSkip.setVisibility(View.GONE);
      }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
  };

  public void configure_SkylineofflineData() {

    layouts = new int[] {
            R.layout.welcome_onboarding_skyline_slide1,
            R.layout.welcome_onboarding_skyline_slide2,
    };

    btnNext.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryGreen));

  }

  public void configure_SkylineRefreshData() {

    layouts = new int[] {
            R.layout.welcome_onboarding_skyline_slide1,
            R.layout.welcome_onboarding_skyline_slide2,
            R.layout.welcome_onboarding_skyline_slide3,
    };

    btnNext.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryGreen));

  }

  public void configure_ViewPager() {
    // The length is published before the adapter is created, so getCount matches the layouts array
    // it is given.
    OnBoarding_PagerModel.setLength(layouts.length);
    onBoardingPagerAdapter = new OnBoarding_PagerAdapter(getActivity(), layouts);
    viewPager.setAdapter(onBoardingPagerAdapter);
    viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
  }
}
