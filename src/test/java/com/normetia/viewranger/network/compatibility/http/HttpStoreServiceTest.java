/*
 * Reads store pages in two ways: fetched from the local HTTP server, or parsed from an XML file
 * with HttpBaseService.parseFile. Both tests search the page's generic items for the one labelled
 * "Great Britain". They check that its main action links to folder 1 of the folders page. The
 * server starts before each test and stops after it.
 */
package com.normetia.viewranger.network.compatibility.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.store.VRStoreField;
import com.normetia.viewranger.store.VRStoreFieldGenericItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;

/** The old in-app store: its folders page leads to each folder. */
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

    /** The old store's folders page (page=folders) lists the folders, each linking to its own page. */
    @Test
    public void foldersPageLinksEachFolder() throws Exception {
        HttpStoreService.InAppStoreUrlParameters params = new HttpStoreService.InAppStoreUrlParameters();
        params.folderId = ""; // what the shop's "all folders" entry sends
        // makeInAppStoreRequestURL builds the address from the parameters. get() blocks until the
        // response has arrived.
        VRWebServiceResponse answer = HttpService.getInstance().doURLGet(HttpStoreService.getInstance().makeInAppStoreRequestURL(params), 27).get();

        // The response's error text is the failure message, so a failed request says why.
        assertFalse(answer.getErrorText(), answer.isError());
        String link = null;
        // getFieldsListCopy is iterated; if several items carried the label, the last one's link
        // would win.
        for (VRStoreField field : answer.getStorePage().getFieldsListCopy()) {
            if (field instanceof VRStoreFieldGenericItem && ((VRStoreFieldGenericItem) field).getLabels().contains("Great Britain")) {
                link = ((VRStoreFieldGenericItem) field).getMainExecutable().getAction().getLink();
            }
        }
        assertTrue(link, link.endsWith("page=folders&folder_id=1"));
    }

    /** An item whose action is empty still leaves the items after it on the page. */
    @Test
    public void itemAfterAnEmptyActionIsListed() throws Exception {
        // A temporary file stands in for a downloaded page; deleteOnExit removes it when the JVM
        // ends.
        File page = File.createTempFile("store", ".xml");
        page.deleteOnExit();
        // The first item's action element is empty. The second item's link escapes its ampersands
        // as &amp;, which the XML parser turns back into &, so the link ends in
        // page=folders&folder_id=1.
        Files.write(page.toPath(), ("<store title=\"Shop\"><groups><group title=\"Maps\">"
                + "<item><name><line>Coming soon</line></name><action></action></item>"
                + "<item><name><line>Great Britain</line></name><action><link url=\"ONLINESTORELINKhttp://127.0.0.1:8765/inappstore/v2_5/index.php?os=android&amp;page=folders&amp;folder_id=1\"/></action></item>"
                + "</group></groups></store>").getBytes(StandardCharsets.UTF_8));
        VRWebServiceResponse answer = HttpBaseService.parseFile(page.getPath(), 27);

        String link = null;
        for (VRStoreField field : answer.getStorePage().getFieldsListCopy()) {
            if (field instanceof VRStoreFieldGenericItem && ((VRStoreFieldGenericItem) field).getLabels().contains("Great Britain")) {
                link = ((VRStoreFieldGenericItem) field).getMainExecutable().getAction().getLink();
            }
        }
        // The null check makes a missing "Great Britain" item fail the assertion with the message
        // "null".
        assertTrue(link, link != null && link.endsWith("page=folders&folder_id=1"));
    }
}
