/*
 * Fills a promo model with a country, product and title but no button action. It gives the model
 * to a PromoLozengeView built in a plain Robolectric activity and checks that the name view shows
 * the title.
 */
package com.normetia.viewranger.ui.promo_panel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.PromoPanelApiModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The promo lozenge on the map tab, updated as the map tab updates it with the server's promo. */
@RunWith(RobolectricTestRunner.class)
public class PromoLozengeViewTest {

    @Test
    public void promoWithoutButtonActionShowsItsTitle() {
        PromoPanelApiModel promo = new PromoPanelApiModel();
        promo.countryId = 44;
        promo.productId = "lakes";
        promo.title = "Lake District maps";

        // A bare Activity is enough as the view's context. No app screen is built.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PromoLozengeView lozenge = new PromoLozengeView(activity, 300, 100);
        // The model and the "mainMap" string are passed in the same way for every update of the
        // lozenge.
        lozenge.updateViewWithData(promo, "mainMap");

        assertEquals("Lake District maps", ((TextView) lozenge.findViewById(R.id.name)).getText().toString());
    }
}
