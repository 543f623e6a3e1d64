/*
 * Tests DownloadActivity against the server: a demo card download, a card the check refuses,
 * failing files and a failing card info request. waitFor idles the main looper, so asynchronous
 * replies and started activities are observed before asserting.
 */
package com.cydanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cydanix.android.AppTest;
import com.cydanix.android.R;
import com.cydanix.android.func.FuncFile;
import com.cydanix.android.storage.Card;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DownloadActivityTest extends AppTest {
    /** Four logo taps open the demo card: its files download with progress, then the card screen opens. */
    @Test
    public void downloadsFilesThenOpensCard() throws Exception {
        ScanActivity s = Robolectric.setupActivity(ScanActivity.class);
        for (int i = 0; i < 4; i++) {
            s.findViewById(R.id.scanmenu_logo).performClick();
        }
        // The download screen is started only after an asynchronous reply, hence the wait.
        waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), i.getComponent().getClassName());
        DownloadActivity d = Robolectric.buildActivity(DownloadActivity.class, i).setup().get();
        waitFor(d::isFinishing);
        // The private progress field is read by reflection; 100 means every file was counted.
        assertEquals(100, (int) ReflectionHelpers.getField(d.findViewById(R.id.download_circleprogressbar), "progress"));
        assertEquals(WatchActivity.class.getName(),
                shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        // Taking the parent of a dummy file name gives the card's received folder.
        File dir = FuncFile.getFile("/Cydanix/mailbox/received/nVyEHF0V46pWKVGflpZz/x").getParentFile();
        for (String k : new String[] { "slide1.png", "slide2.png", "logo.png", "ad.png" }) {
            assertArrayEquals(server.file(k), Files.readAllBytes(new File(dir, k).toPath()));
        }
    }

    /** A card the server will not give yet is refused with a toast. */
    @Test
    public void lockedCardInfoCloses() {
        QuestionActivityTest.check("LockedCard0000000006");
        DownloadActivity d = Robolectric.setupActivity(DownloadActivity.class);
        waitFor(d::isFinishing);
        assertEquals("卡片信息错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    /** A failed size lookup or file download is reported, closes and ends the worker; the other files still download, no card opens. */
    @Test
    public void failedDownloadIsReportedAndEndsWorker() throws Exception {
        com.cydanix.android.func.FuncInt.setContext(RuntimeEnvironment.getApplication());
        // Two failing first entries are tried in turn, each ahead of a URL the server serves.
        for (String u : new String[] { "", "http://files.cardservice.example/none.png" }) {
            Card.id = "FailCard";
            Card.card = new JSONObject("{widgets:[{type:album,photo_urls:['" + u + "','http://files.cardservice.example/logo.png']}]}");
            DownloadActivity d = Robolectric.setupActivity(DownloadActivity.class);
            // The worker thread must have ended within 15 seconds, not be left waiting after the
            // failure.
            Thread t = ReflectionHelpers.getField(d, "downloadThread");
            t.join(15000);
            assertFalse(t.isAlive());
            waitFor(d::isFinishing);
            assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(d).getNextStartedActivity());
        }
        // The logo listed after the failing entry was still saved with the server's bytes.
        assertArrayEquals(server.file("logo.png"),
                Files.readAllBytes(FuncFile.getFile("/Cydanix/mailbox/received/FailCard/logo.png").toPath()));
    }

    /** A card info request that fails is reported and closes. */
    @Test
    public void failedCardInfoCloses() throws Exception {
        QuestionActivityTest.check("LockedCard0000000006");
        // The card check above ran against the normal server; from here every request, the card
        // info included, gets a 503.
        com.sun.net.httpserver.HttpServer h = QuestionActivityTest.serve(503, "busy");
        try {
            DownloadActivity d = Robolectric.setupActivity(DownloadActivity.class);
            waitFor(d::isFinishing);
            assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
            // The progress dialog must be closed, not left on screen after the error.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Stopping the replacement server frees port 80 for the next test's server.
            h.stop(0);
        }
    }
}
