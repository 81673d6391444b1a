package com.normetia.viewranger.network.compatibility.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.normetia.viewranger.billing.VRPurchase;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;

/** A store purchase is only honoured once the server verifies it; the local server never does (unpaid). */
@RunWith(RobolectricTestRunner.class)
public class HttpStoreServiceTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    @Test
    public void playPurchaseIsNotVerified() {
        VRPurchase purchase = new VRPurchase("google");
        purchase.setSku("map_tiles_40_credits");
        purchase.setOriginalJson("{\"productId\":\"map_tiles_40_credits\",\"purchaseToken\":\"made-up\"}");
        purchase.setSignature("made-up-signature");

        HttpStoreService.BillingServerResponse response = HttpStoreService.getInstance().makePlayStoreVerifyRequest(purchase)
                .timeout(20, TimeUnit.SECONDS).toBlocking().single();

        assertEquals(1, Server.state().list("purchase_attempts").size());
        assertTrue(response.error);
        assertNull(response.order);
    }
}
