/*
 * Robolectric tests for the scan screen. Each test opens ScanActivity and hands it a QR code,
 * either as a synthetic camera preview frame or as a PNG returned from the album picker, then
 * checks which activity starts or which dialog or toast appears. The helpers build on each other.
 * open() fires the surface callbacks, and scan() builds an NV21 frame from qr() and the camera's
 * framing rect. next() and dialog() then wait until the asynchronous routing has produced an
 * intent or a shown dialog. Card lookups go to the inherited test server, whose stored messages
 * and files some assertions read or change.
 */
package com.cydanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cydanix.android.AppTest;
import com.cydanix.android.R;
import com.cydanix.android.func.FuncFile;
import com.cydanix.android.storage.Card;
import com.cydanix.android.storage.Conf;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ScanActivityTest extends AppTest {
    @Test
    public void startShowsScanScreenFetchesTokenAndOffersUpdate() {
        // Clearing the token first means the wait below passes only after the activity has fetched
        // a fresh one.
        Conf.ACCESS_TOKEN = null;
        ScanActivity activity = Robolectric.setupActivity(ScanActivity.class);
        assertNotNull(activity.findViewById(R.id.scan_surfaceview));
        // The token fetch and the update alert both arrive asynchronously, so the test waits for
        // both before touching the dialog.
        waitFor(() -> Conf.ACCESS_TOKEN != null && ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper's queued work lets the positive button's handler start the
        // browser intent before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.cardservice.example/android", open.getDataString());
    }

    /** Camera frames: a card link opens its card, a web link asks before opening, other text is shown. */
    @Test
    public void liveScanRoutesCardLinkWebLinkAndText() throws Exception {
        // Emptied so that the [1, 2, 3] checked below can only come from the lookup of this new
        // card.
        Card.allowUtility.clear();
        assertEquals(SendActivity.class.getName(), next(scan(LINK + "NewCard0000000000001")).getComponent().getClassName());
        assertEquals(Arrays.asList(1, 2, 3), Card.allowUtility);
        String url = "http://www.cardservice.example/shop";
        // A plain web link is not opened straight away; the alert whose message is that URL must
        // be confirmed first.
        ScanActivity a = scan(url);
        ((AlertDialog) dialog(d -> d instanceof AlertDialog
                && url.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent i = next(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
        i = next(scan("Meet at noon"));
        assertEquals(ShowScanText.class.getName(), i.getComponent().getClassName());
        assertEquals("Meet at noon", i.getStringExtra("scantext"));
    }

    /** The album button picks a picture: one with a code routes like a scan, one without shows not found. */
    @Test
    public void albumPickDecodesCodeOrShowsNotFound() throws Exception {
        ScanActivity a = open();
        assertEquals(SendActivity.class.getName(), next(pick(a, LINK + "NewCard0000000000001")).getComponent().getClassName());
        pick(a, null);
        Dialog d = dialog(x -> x.findViewById(R.id.qrcodenotfound_back) != null);
        d.findViewById(R.id.qrcodenotfound_back).performClick();
        assertFalse(d.isShowing());
    }

    /** The flash button switches the camera's torch; the menu button opens the side menu. */
    @Test
    public void flashTogglesTorchAndMenuOpensDrawer() {
        ScanActivity a = open();
        View flash = a.findViewById(R.id.scan_flash);
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(a).getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(a).getParameters().getFlashMode());
        // The side menu is the parent view of the menu logo, and it stays hidden until the menu
        // button is tapped.
        View menu = (View) a.findViewById(R.id.scanmenu_logo).getParent();
        assertFalse(menu.isShown());
        a.findViewById(R.id.scan_menu).performClick();
        assertTrue(menu.isShown());
    }

    /** A scanned card link routes by the card's state; ad cards fetch their ad image on the way. */
    @Test
    public void cardLookupRoutesByCardState() throws Exception {
        // Each row pairs a card id with where its scan must lead: an activity class name, or the
        // URL that a public card opens in the browser.
        String[][] routes = {
                {"PublicCard0000000003", "http://www.cardservice.example/shop"},
                {"LockedCard0000000006", TimeLimitActivity.class.getName()},
                {"QuestionCard00000004", QuestionActivity.class.getName()},
                {"UsedAdCard0000000007", DownloadActivity.class.getName()},
                {"NewAdCard00000000002", SendActivity.class.getName()}};
        for (String[] r : routes) {
            Intent i = next(scan(LINK + r[0]));
            // A null component means an ACTION_VIEW intent, so its URL is compared instead; the
            // card id is the failure message, naming the row that broke.
            assertEquals(r[0], r[1], i.getComponent() == null ? i.getDataString() : i.getComponent().getClassName());
        }
        // The used ad card's ad image must land in its received folder during the lookup.
        assertTrue(FuncFile.getFile("/Cydanix/mailbox/received/UsedAdCard0000000007/ad_download.png").length() > 0);
        File up = FuncFile.getFile("/Cydanix/mailbox/sended/NewAdCard00000000002/ad_upload.png");
        // The new ad card's upload image is written in the background, so the test waits until its
        // size equals the server's copy.
        waitFor(() -> up.length() == server.file("ad_upload.png").length);
        // Without a password hint, the question card routes to ReadOnceActivity instead of
        // QuestionActivity.
        server.message("QuestionCard00000004").remove("password_hint");
        assertEquals(ReadOnceActivity.class.getName(), next(scan(LINK + "QuestionCard00000004")).getComponent().getClassName());
        scan(LINK + "BurnedCard0000000005");
        Dialog d = dialog(x -> x.findViewById(R.id.cardburned_ok) != null);
        d.findViewById(R.id.cardburned_ok).performClick();
        assertFalse(d.isShowing());
        scan(LINK + "UnknownCard000000000");
        // The toast for an unknown card appears only after the lookup returns, hence the wait.
        waitFor(() -> "卡片不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Text with "s:" is shown as text; a declined link or a check reply without a message lets the camera scan again. */
    @Test
    public void colonTextIsTextAndScanRestartsAfterDeclineOrBadReply() throws Exception {
        // Text containing a colon, such as "Notes: tea", still counts as plain text and is shown.
        assertEquals(ShowScanText.class.getName(), next(scan("Notes: tea")).getComponent().getClassName());
        String url = "http://www.cardservice.example/shop";
        ScanActivity a = scan(url);
        ((AlertDialog) dialog(d -> d instanceof AlertDialog
                && url.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))))
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Declining posts its work to the main looper; after idling, a pending restart_preview
        // message shows that the camera will scan again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getHandler().hasMessages(R.id.restart_preview));
        // QuestionActivityTest.serve answers with status 200 and an empty JSON object, a reply
        // with no message. The finally block stops it even if an assertion fails.
        com.sun.net.httpserver.HttpServer h = QuestionActivityTest.serve(200, "{}");
        try {
            ScanActivity b = scan(LINK + "NewCard0000000000001");
            // The check shows a ProgressDialog; once it closes, a restart_preview message must be
            // queued.
            Dialog p = dialog(d -> d instanceof ProgressDialog);
            waitFor(() -> !p.isShowing());
            assertTrue(b.getHandler().hasMessages(R.id.restart_preview));
        } finally {
            h.stop(0);
        }
    }

    /** A card check that cannot reach the service closes its dialog and lets the camera scan again. */
    @Test
    public void unreachableCheckRestartsScan() throws Exception {
        // With the test server stopped, the check request fails, and that failure must still close
        // the dialog and restart the preview.
        server.stop();
        ScanActivity a = scan(LINK + "NewCard0000000000001");
        Dialog p = dialog(d -> d instanceof ProgressDialog);
        waitFor(() -> !p.isShowing());
        assertTrue(a.getHandler().hasMessages(R.id.restart_preview));
    }

    /**
     * A card link is this prefix followed by a card id such as NewCard0000000000001.
     */
    private static final String LINK = "http://cards.example/r/";

    /**
     * Robolectric's fake surface holder does not call surfaceCreated on its own, so open() calls
     * each registered callback. This lets the activity's surface setup run before a frame or a
     * camera setting is used.
     */
    private static ScanActivity open() {
        ScanActivity a = Robolectric.setupActivity(ScanActivity.class);
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) a.findViewById(R.id.scan_surfaceview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : h.getCallbacks()) {
            c.surfaceCreated(h);
        }
        return a;
    }

    /**
     * The camera is a private field of the camera manager, so it is read by reflection under the
     * name "camera".
     */
    private static Camera camera(ScanActivity a) {
        return ReflectionHelpers.getField(a.getCameraManager(), "camera");
    }

    /**
     * A null text gives an empty matrix with every module unset, used for the not-found path;
     * otherwise the QR code is scaled to w by h.
     */
    private static BitMatrix qr(String text, int w, int h) throws Exception {
        return text == null ? new BitMatrix(w, h) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
    }

    /** Opens the scan screen and shows the camera an NV21 frame with text's code inside the framing rect. */
    private static ScanActivity scan(String text) throws Exception {
        ScanActivity a = open();
        Camera.Size s = camera(a).getParameters().getPreviewSize();
        Rect r = a.getCameraManager().getFramingRectInPreview();
        BitMatrix m = qr(text, r.width(), r.height());
        // NV21 holds a full-size luminance plane followed by interleaved chroma, so the buffer is
        // width*height*3/2. For example, a 640x480 preview needs 307200 + 153600 = 460800 bytes.
        byte[] f = new byte[s.width * s.height * 3 / 2];
        // Byte -1 is 0xFF, full brightness, so the whole frame starts white.
        Arrays.fill(f, (byte) -1);
        for (int y = 0; y < r.height(); y++) {
            for (int x = 0; x < r.width(); x++) {
                if (m.get(x, y)) {
                    // Only the luminance plane is written. A dark module at (x, y) of the code
                    // zeroes the byte at row r.top + y and column r.left + x, which places the
                    // code inside the framing rect.
                    f[(r.top + y) * s.width + r.left + x] = 0;
                }
            }
        }
        // Hands the frame to the preview callback the activity registered, as if the camera had
        // produced it.
        shadowOf(camera(a)).invokePreviewCallback(f);
        return a;
    }

    /** Taps the album button and hands back a PNG with text's code (none when null). */
    private static ScanActivity pick(ScanActivity a, String text) throws Exception {
        a.findViewById(R.id.scan_album).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // 160 is the request code the album picker must be started with.
        assertEquals(160, r.requestCode);
        assertEquals(Intent.ACTION_PICK, shadowOf(a).getNextStartedActivity().getAction());
        BitMatrix m = qr(text, 300, 300);
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // RGB 0 is black for set modules and -1 (0xFFFFFFFF) is white, so a null text
                // yields a blank image.
                img.setRGB(x, y, m.get(x, y) ? 0 : -1);
            }
        }
        File f = new File(a.getCacheDir(), text == null ? "blank.png" : "code.png");
        ImageIO.write(img, "png", f);
        // The file's URI comes back as the result of the started pick, which makes the activity
        // decode it.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return a;
    }

    private static Intent next(Activity a) {
        // The one-element array lets the lambda store the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] i = {null};
        waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    private static Dialog dialog(Predicate<Dialog> p) {
        Dialog[] d = {null};
        // Any shown dialog matching p is accepted, so a test need not know the order in which
        // dialogs opened.
        waitFor(() -> (d[0] = ShadowDialog.getShownDialogs().stream().filter(p).findFirst().orElse(null)) != null);
        return d[0];
    }
}
