package com.normetia.viewranger.ui.main.tabs.inspiration.routes_frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.externalintents.ExternalIntentsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;
import stubserver.State;

/** A link to a curated route group opens its screen: the group's name as the title over the group's routes. */
@RunWith(RobolectricTestRunner.class)
public class RoutesActivityTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    @Test
    public void curatedGroupLinkShowsTheGroupsRoutes() throws Exception {
        Map<String, Object> group = null;
        for (Map<String, Object> g : Server.state().list("groups")) {
            if ("curated".equals(g.get("type"))) {
                group = g;
            }
        }
        List<String> routes = new ArrayList<>();
        for (Object id : (List<?>) group.get("routeIds")) {
            routes.add(State.str(Server.state().find("routes", id).get("name")));
        }
        assertFalse(routes.isEmpty());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("viewranger://open/route/curations/" + group.get("id")));
        ExternalIntentsActivity external = PhoneStartTest.show(ExternalIntentsActivity.class, link);
        Intent opened = shadowOf(external).getNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), opened.getComponent().getClassName());

        RoutesActivity screen = PhoneStartTest.show(RoutesActivity.class, opened);
        List<String> shown = PhoneStartTest.shownTexts(screen.getWindow().getDecorView());
        assertTrue(shown + " lacks the title", shown.contains(State.str(group.get("name"))));
        assertTrue(shown + " lacks " + routes, PhoneStartTest.shownTexts(screen.findViewById(R.id.content)).containsAll(routes));
    }
}
