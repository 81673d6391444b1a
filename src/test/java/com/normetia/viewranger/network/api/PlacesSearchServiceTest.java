package com.normetia.viewranger.network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normetia.viewranger.network.api.models.PlacesSearchModel;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;

/** Job 13, search places: the search tab's place search asks the server and gets only the matching places. */
@RunWith(RobolectricTestRunner.class)
public class PlacesSearchServiceTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
        AuthenticatedService.clearAuth();
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    @Test
    public void placeSearchReturnsOnlyMatchingPlaces() {
        ArrayList<PlacesSearchModel> places = new PlacesSearchService().getPlaces("en-gb", "GB", "kend").toBlocking().first();
        assertEquals(1, places.size());
        assertEquals("Kendal, Cumbria", places.get(0).getLocationString());
        assertEquals(54.3280, places.get(0).getCoordinates().first, 1e-6);
        assertTrue(new PlacesSearchService().getPlaces("en-gb", "GB", "nowhere").toBlocking().first().isEmpty());
    }
}
