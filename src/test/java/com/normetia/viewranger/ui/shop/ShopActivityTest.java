/*
 * Tests shop screens against the local test server with a signed-in user. setUp stores that user's
 * credentials and clears any cached authentication, so the app signs in afresh; tearDown clears
 * both again. Expected product names and map ids are read from the server's shop state by
 * folderProducts and then looked up among the shown rows with PhoneStartTest's row helper.
 * Purchases are checked from both sides: the app shows a failure, and the server's state still has
 * no purchase attempt and the same credits.
 */
package com.normetia.viewranger.ui.shop;

import static com.normetia.viewranger.android.PhoneStartTest.opens;
import static com.normetia.viewranger.android.PhoneStartTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.subscription_prompt.PaywallActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Server;
import stubserver.State;

/**
 * The shop of a signed-in user (walker, 12 credits), opened from the Misc tab: a folder lists its
 * products and a product's Buy opens the paywall for that map. A credit pack's purchase finds no
 * Play billing here; the shop says so and the credits stay.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
        UserIdentity.getInstance().setAuthProvider("viewranger"); // signed in on an earlier run
        UserIdentity.getInstance().setUsername("walker");
        UserIdentity.getInstance().setPassword("hill-top-1");
        // This clears cached authentication after the credentials are set, so the next
        // authenticated request uses them.
        AuthenticatedService.clearAuth();
    }

    @After
    public void tearDown() {
        UserIdentity.getInstance().setUsername(null);
        UserIdentity.getInstance().setPassword(null);
        // Clearing the credentials and the cached authentication keeps the signed-in state from
        // reaching later tests.
        AuthenticatedService.clearAuth();
        Server.stop();
    }

    /** The folder's products as the server holds them: name and map registry id. */
    private static List<String[]> folderProducts(int pageId) {
        List<String[]> products = new ArrayList<>();
        // The loop walks every section of the shop page and every row in it. Rows without a
        // "Product" entry are skipped, and each product adds its name and map registry id as
        // strings.
        for (Object section : (List<?>) Server.state().find("shop", pageId).get("sections")) {
            for (Object r : (List<?>) ((Map<?, ?>) section).get("rows")) {
                Map<?, ?> product = (Map<?, ?>) ((Map<?, ?>) r).get("Product");
                if (product != null) products.add(new String[]{State.str(product.get("name")), State.str(product.get("mapRegistryId"))});
            }
        }
        return products;
    }

    @Test
    public void folderListsItsProductsAndBuyOpensThatMapsPaywall() throws Exception {
        List<String[]> products = folderProducts(1); // Great Britain
        // At least two products make the list check cover several rows.
        assertTrue(products.size() > 1);

        MainActivity main = PhoneStartTest.openMainScreen();
        PhoneStartTest.mainTabs(main).getTabAt(4).select(); // Misc
        PhoneStartTest.settle(main);
        // The Misc tab's container holds the row whose text is the shop's label.
        ViewGroup misc = main.getTabFragment(4).getView().findViewById(R.id.container);
        ShopActivity shop = opens(main, row(main, misc, main.getString(R.string.settingstab_shop)), ShopActivity.class);
        ShopActivity folder = opens(shop, row(shop, shop.findViewById(R.id.recycler_view), "Great Britain"), ShopActivity.class);
        RecyclerView list = folder.findViewById(R.id.recycler_view);
        for (String[] product : products) {
            // Each product's row is looked up by its name, and the return value is not used.
            row(folder, list, product[0]);
        }

        String[] bought = products.get(products.size() - 1);
        PaywallActivity paywall = opens(folder, row(folder, list, bought[0]).findViewById(R.id.price), PaywallActivity.class); // its Buy button
        // The paywall's productId extra must equal the bought product's map registry id. The
        // default of 0 is used if the extra is missing.
        assertEquals(Integer.parseInt(bought[1]), paywall.getIntent().getIntExtra("productId", 0));
        List<String> shown = new ArrayList<>();
        // The paywall's content arrives from the server, so the test settles up to 50 times and
        // stops as soon as "Subscribe" is shown.
        for (int i = 0; i < 50 && !shown.contains("Subscribe"); i++) {
            PhoneStartTest.settle(paywall);
            shown = PhoneStartTest.shownTexts(paywall.getWindow().getDecorView());
        }
        assertTrue("the paywall offers a subscription for the map: " + shown, shown.contains("Subscribe"));
    }

    @Test
    public void creditPackPurchaseFindsNoBillingAndTheCreditsStay() throws Exception {
        // the credits page as the map's tile purchase and the "topup" links open it
        ShopActivity shop = PhoneStartTest.show(ShopActivity.class, ShopActivity.createIntentForCredits(RuntimeEnvironment.getApplication()));
        RecyclerView list = shop.findViewById(R.id.recycler_view);
        row(shop, list, "You have 12 credits");
        row(shop, list, "10 credits").performClick();
        PhoneStartTest.settle(shop);

        // no Play Store runs here: Play's billing library answers that billing is unavailable
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.stores_billing_unsupported_GooglePlay),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // After the failure the progress indicator must be hidden.
        assertFalse(shop.findViewById(R.id.progress).isShown());
        // No purchase attempt was recorded on the server, and the user's credits are exactly 12 (a
        // delta of 0).
        assertTrue(Server.state().list("purchase_attempts").isEmpty());
        assertEquals(12.0, ((Number) Server.state().userByName("walker").get("credits")).doubleValue(), 0);
    }

    @Test
    public void anOwnedProductWithoutATypeStillListsTheFolder() throws Exception {
        Server.state().list("my_maps").get(0).put("userId", 1); // walker owns the Lake District map
        // The first product of the first section of shop page 1 loses its "type" field. The folder
        // opened below must still list that product.
        Map<?, ?> section = (Map<?, ?>) ((List<?>) Server.state().find("shop", 1).get("sections")).get(0);
        ((Map<?, ?>) ((Map<?, ?>) ((List<?>) section.get("rows")).get(0)).get("Product")).remove("type");

        ShopActivity folder = PhoneStartTest.show(ShopActivity.class, ShopActivity.createIntent(RuntimeEnvironment.getApplication(), 1));
        row(folder, folder.findViewById(R.id.recycler_view), "Lake District 1:25k");
    }

    @Test
    public void searchingATermAgainAfterShorteningItShowsItsResults() throws Exception {
        ShopActivity shop = PhoneStartTest.show(ShopActivity.class, ShopActivity.createIntentForSearch(RuntimeEnvironment.getApplication()));
        EditText search = shop.findViewById(R.id.search_text);
        RecyclerView list = shop.findViewById(R.id.recycler_view);
        search.setText("Lake");
        row(shop, list, "Lake District 1:25k");
        search.setText("La"); // too short: the list is cleared
        // The test waits for up to 50 settles until the list is empty, so the second "Lake" is
        // typed into a cleared list.
        for (int i = 0; i < 50 && list.getChildCount() > 0; i++) {
            PhoneStartTest.settle(shop);
        }
        search.setText("Lake");
        // The same term typed again must bring its result back after the list was cleared.
        row(shop, list, "Lake District 1:25k");
    }
}
