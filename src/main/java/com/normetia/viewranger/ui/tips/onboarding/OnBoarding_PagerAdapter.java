/*
 * Feeds onboarding slides to a ViewPager by inflating one layout resource per page and filling in
 * text on two particular slides. The page count comes from the shared OnBoarding_PagerModel
 * length, not from the array, so that length must equal the array size before the adapter is
 * attached. Each page's view also serves as its key.
 */
package com.normetia.viewranger.ui.tips.onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.tips.TipsManager;
import com.normetia.viewranger.virtualEye.VECompatibilityCheck;

import java.util.List;

public class OnBoarding_PagerAdapter extends PagerAdapter {
  private Context context;
  private int [] layouts ;
  public OnBoarding_PagerAdapter( Context context, int [] layouts) {
    this.context = context;
    this.layouts = layouts;
  }

  @Override
  public int getCount() {
    return OnBoarding_PagerModel.getLength();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The view is inflated with attachToRoot false and then added once below, so the inflated view
    // itself can be returned as the page key.
    View view = layoutInflater.inflate(layouts[position], container, false);

    if (layouts[position] == R.layout.welcome_slide_notcompatibleskyline) {

      // On the incompatibility slide, the description is the base message followed by one "- "
      // line per missing sensor; two missing sensors give three lines.
      List<String> mListOfMissingSensors = VECompatibilityCheck.getListOfMissingSensors(context);
      StringBuilder descriptionBuilder = new StringBuilder();

      String message = context.getResources().getString(R.string.virtualeye_onboarding_notcompatible_description);


      descriptionBuilder.append(message);

      String newLine = System.getProperty("line.separator");
      descriptionBuilder.append(newLine);

      for (String msg : mListOfMissingSensors) {

        descriptionBuilder.append("- " + msg);
        descriptionBuilder.append(newLine);
      }

      ((TextView) view.findViewById(R.id.desc_onboarding)).setText(descriptionBuilder);

    }

    if (layouts[position] == R.layout.welcome_slide_newusers_mapoptions) {

      // When TipsManager returns zero or more, the map-options description is replaced with the
      // premium-territories text; a negative value keeps the text from the layout.
      if (TipsManager.getInstance().getShowGetMoreMapsDialogWhenRequested() >= 0) {
        ((TextView) view.findViewById(R.id.desc_onboarding)).setText(R.string.onboarding_main_mapoptions_message_premiumterritories);
      }
    }

    container.addView(view);
    return view;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // Removes the same view that instantiateItem added and returned.
    View view = (View) object;
    container.removeView(view);
  }
}
