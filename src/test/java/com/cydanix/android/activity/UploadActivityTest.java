/*
 * Drives card writing end to end through Robolectric activities and checks the results. A scanned
 * QR result opens SendActivity, where a text widget and a camera photo are added, then the
 * settings screen and UploadActivity. The tests check what the server received, the local
 * sent-card record, and the success or fail screen with its way back to scanning. They also check
 * that scanning the same id afterwards reads the card back. Some tests write the static card state
 * (Card.id, Card.allowUtility, List) directly rather than going through the screens, so each test
 * sets all of that state itself.
 */
package com.cydanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydanix.android.AppTest;
import com.cydanix.android.R;
import com.cydanix.android.sql.CardDataSource;
import com.cydanix.android.storage.Card;
import com.cydanix.android.storage.List;
import com.cydanix.android.widget.show.PictureCard;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class UploadActivityTest extends AppTest {
    /**
     * ID is both the card id put into the scanned URL and the key for the server's stored message;
     * TEXT is typed into the text widget and later expected as the card's name.
     */
    static final String ID = "NewCard0000000000001", TEXT = "Hello card";
    private String pic;

    /**
     * Feeds a decoded QR result whose URL ends in the id to a fresh ScanActivity and returns the
     * intent it starts. Callers read that intent's component to see where the id routes:
     * SendActivity while the card is new, DownloadActivity once it is uploaded.
     */
    static Intent scan(String id) {
        ScanActivity s = Robolectric.setupActivity(ScanActivity.class);
        // The 1×1 bitmap and the 1f scale only fill required arguments; routing depends on the
        // result text alone.
        s.handleDecode(new Result("http://cards.example/r/" + id, null, null, BarcodeFormat.QR_CODE),
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 1f);
        return next(s);
    }

    /**
     * Waits until the activity has started another, then pops that intent, so each call consumes
     * exactly one start; a second call for the same start would wait again.
     */
    static Intent next(Activity a) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Writes a card with the ID through the real screens and returns the UploadActivity that the
     * settings screen opens; pic is left holding the photo's path for byte comparison.
     */
    private UploadActivity write() throws Exception {
        // Card.allowUtility is reset to an empty list before SendActivity is set up.
        Card.allowUtility = new ArrayList<>();
        SendActivity send = Robolectric.buildActivity(SendActivity.class, scan(ID)).setup().get();
        // Confirms the opening dialog, then idles the main looper so tasks posted by that click
        // run before the text card is tapped.
        ShadowDialog.getLatestDialog().findViewById(R.id.send_initok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        send.findViewById(R.id.textcard_rootlayout).performClick();
        Intent r = next(send);
        TextActivity t = Robolectric.buildActivity(TextActivity.class, r).setup().get();
        ((EditText) t.findViewById(R.id.text_edit)).setText(TEXT);
        t.findViewById(R.id.titlebar_right_button).performClick();
        // The two activities were built separately, so TextActivity's result is handed back to
        // SendActivity by hand with the same request intent.
        shadowOf(send).receiveResult(r, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        GridView g = send.findViewById(R.id.send_gridview);
        // Tapping grid item 0 opens an alert dialog; choosing its item 0 starts an intent carrying
        // MediaStore.EXTRA_OUTPUT, whose path is where the photo must be written.
        g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        r = next(send);
        pic = ((Uri) r.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // A real 40×30 JPEG is written at that path so the upload has a file to send and the test
        // has bytes to compare against.
        try (FileOutputStream o = new FileOutputStream(pic)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // RESULT_OK with no data: the photo is found through the output path, not through a
        // returned intent.
        shadowOf(send).receiveResult(r, Activity.RESULT_OK, null);
        send.findViewById(R.id.titlebar_right_button).performClick();
        // Each title-bar right button moves one screen on: send to settings, then settings to
        // upload; setup() on UploadActivity starts its work.
        SendSettingActivity set = Robolectric.buildActivity(SendSettingActivity.class, next(send)).setup().get();
        set.findViewById(R.id.titlebar_right_button).performClick();
        return Robolectric.buildActivity(UploadActivity.class, next(set)).setup().get();
    }

    /** A written card uploads its files and message, is kept as sent, and the success screen returns to scanning. */
    @Test
    public void writtenCardUploadsAndOpensSuccess() throws Exception {
        UploadActivity u = write();
        // The success screen is checked as soon as it is started, then the private uploadThread is
        // joined for up to 5 s so the server assertions see a finished upload.
        Intent i = next(u);
        assertEquals(SendSuccessActivity.class.getName(), i.getComponent().getClassName());
        Thread t = ReflectionHelpers.getField(u, "uploadThread");
        t.join(5000);
        assertFalse(t.isAlive());
        // Widget 0 must be the text and widget 1 the album; the album's first photo URL is passed
        // to server.file and its bytes must equal the JPEG on disk.
        JSONArray w = server.message(ID).getJSONArray("widgets");
        assertEquals(TEXT, w.getJSONObject(0).getString("text"));
        assertEquals("album", w.getJSONObject(1).getString("type"));
        assertArrayEquals(Files.readAllBytes(Paths.get(pic)),
                server.file(w.getJSONObject(1).getJSONArray("photo_urls").getString(0)));
        CardDataSource db = new CardDataSource(RuntimeEnvironment.getApplication());
        db.open();
        // The first SEND card in the local database must carry the ID and use the text as its
        // name.
        com.cydanix.android.sql.Card c = db.getCards(com.cydanix.android.sql.Card.Type.SEND).get(0);
        assertEquals(ID, c.getId());
        assertEquals(TEXT, c.getName());
        db.close();
        SendSuccessActivity s = Robolectric.buildActivity(SendSuccessActivity.class, i).setup().get();
        s.findViewById(R.id.sendsuccess_return).performClick();
        Intent back = shadowOf(s).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), back.getComponent().getClassName());
        // Flags are compared exactly, so any flag besides FLAG_ACTIVITY_CLEAR_TOP fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        assertTrue(s.isFinishing());
    }

    /** The uploaded card reads back through scanning, download and the watch screen. */
    @Test
    public void uploadedCardReadsBack() throws Exception {
        // next() consumes the success-screen start; scanning the same ID must now route to
        // DownloadActivity, and the watch screen must show the uploaded text and one photo.
        next(write());
        Intent d = scan(ID);
        assertEquals(DownloadActivity.class.getName(), d.getComponent().getClassName());
        WatchActivity w = Robolectric.buildActivity(WatchActivity.class,
                next(Robolectric.buildActivity(DownloadActivity.class, d).setup().get())).setup().get();
        assertEquals(TEXT, ((TextView) w.findViewById(R.id.textcard_show_text)).getText().toString());
        // Child 1 of watch_list is the picture widget, after the text at child 0.
        PictureCard p = (PictureCard) ((LinearLayout) w.findViewById(R.id.watch_list)).getChildAt(1);
        assertEquals(1, p.getAdapter().getCount());
    }

    /** An upload whose service answers an error opens the fail screen, whose return goes to scanning. */
    @Test
    public void failedUploadOpensFail() throws Exception {
        // A text-only card is set up directly in the static state instead of through write().
        Card.id = ID;
        List.init(ID);
        List.setTextCard(TEXT);
        // The shared server is stopped and replaced by an HttpServer on loopback port 80 that
        // answers every path with 503 and a 4-byte body "busy", matching the length passed to
        // sendResponseHeaders.
        server.stop();
        HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        h.createContext("/", x -> {
            x.sendResponseHeaders(503, 4);
            x.getResponseBody().write("busy".getBytes());
            x.close();
        });
        h.start();
        ActivityController<UploadActivity> c = Robolectric.buildActivity(UploadActivity.class).setup();
        UploadActivity u = c.get();
        try {
            Intent i = next(u);
            assertEquals(SendFailActivity.class.getName(), i.getComponent().getClassName());
            // The toast must be the upload-token failure message, not the general upload failure.
            assertEquals("获取上传token失败", ShadowToast.getTextOfLatestToast());
            // The activity is taken through pause, stop and destroy; afterwards uploadThread must
            // end within 5 s and the activity must no longer be a registered sensor listener.
            c.pause().stop().destroy();
            Thread t = ReflectionHelpers.getField(u, "uploadThread");
            t.join(5000);
            assertFalse(t.isAlive());
            assertFalse(shadowOf((SensorManager) u.getSystemService(Context.SENSOR_SERVICE)).hasListener(u));
            SendFailActivity f = Robolectric.buildActivity(SendFailActivity.class, i).setup().get();
            f.findViewById(R.id.sendfail_return).performClick();
            Intent back = next(f);
            assertEquals(ScanActivity.class.getName(), back.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        } finally {
            // Whatever the assertions did, the private upTokenReady flag is forced true and the
            // thread is joined for up to 15 s before the 503 server stops, giving the thread a
            // chance to end before the next test.
            ReflectionHelpers.setField(u, "upTokenReady", true);
            ((Thread) ReflectionHelpers.getField(u, "uploadThread")).join(15000);
            h.stop(0);
        }
    }

    /** A message the service refuses (a used card) or a file that cannot be read opens the fail screen. */
    @Test
    public void refusedOrUnreadableUploadOpensFail() throws Exception {
        // Two rounds: the demo card's id, which the service refuses as already used, and ID with a
        // picture entry naming a file that does not exist. Both must end on the fail screen with
        // the same toast.
        for (String id : new String[] {"nVyEHF0V46pWKVGflpZz", ID}) {
            Card.id = id;
            List.init(id);
            List.setTextCard(TEXT);
            // Reference comparison works here because the array holds the ID constant itself.
            if (id == ID) {
                List.addPictureCard("missing.jpg", 1);
            }
            Intent i = next(Robolectric.setupActivity(UploadActivity.class));
            assertEquals(SendFailActivity.class.getName(), i.getComponent().getClassName());
            assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
        }
        // Neither round may leave a message stored under ID.
        assertNull(server.message(ID));
    }
}
