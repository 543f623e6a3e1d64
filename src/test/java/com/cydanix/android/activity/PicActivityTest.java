/*
 * Tests PicActivity in both of its modes: saving a received slide to DCIM, and deleting pictures
 * from an edit picture card. The shoot helper answers the camera intent by writing the server's
 * photo to the requested output path.
 */
package com.cydanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.cydanix.android.AppTest;
import com.cydanix.android.R;
import com.cydanix.android.widget.edit.PictureCard;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class PicActivityTest extends AppTest {
    /**
     * A freshly built item view stands in for the tapped child.
     */
    private static void click(AdapterView<?> g, int i) {
        g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
    }

    /** Chooses "take a photo" for the grid item i and returns the camera's picture. */
    private void shoot(SendActivity s, AdapterView<?> g, int i) throws Exception {
        click(g, i);
        // Item 0 of the dialog is the take-a-photo choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent cam = shadowOf(s).getNextStartedActivityForResult().intent;
        // The camera intent names the output file through EXTRA_OUTPUT; the photo bytes are
        // written there before RESULT_OK is delivered.
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(out.getPath()).toPath(), server.file("photo1.png"));
        shadowOf(s).receiveResult(cam, Activity.RESULT_OK, null);
    }

    /** A received slide opens the viewer in save mode: it shows the picture and saves a copy under DCIM. */
    @Test
    public void savesReceivedPicture() throws Exception {
        WatchActivity w = WatchActivityTest.watch("nVyEHF0V46pWKVGflpZz", null);
        // Row 1 of the watch list is the slide card; its first page is tapped.
        ViewPager vp = (ViewPager) WatchActivityTest.list(w).getChildAt(1).findViewById(R.id.slidecard_viewpager);
        vp.getChildAt(0).performClick();
        PicActivity a = Robolectric.buildActivity(PicActivity.class, shadowOf(w).getNextStartedActivity()).setup().get();
        // Delete is hidden when the viewer is opened to save.
        assertEquals(View.GONE, a.findViewById(R.id.btn_activity_pic_delete).getVisibility());
        ViewPager p = (ViewPager) a.findViewById(R.id.pic_viewpager);
        // The picture is decoded off the main thread, so the test waits for a drawable.
        waitFor(() -> ((ImageView) p.getChildAt(0)).getDrawable() != null);
        a.findViewById(R.id.btn_activity_pic_download).performClick();
        String t = ShadowToast.getTextOfLatestToast();
        // The toast ends with the saved path after its colon.
        File f = new File(t.substring(t.indexOf(':') + 1));
        assertTrue(f.getParent().endsWith("/DCIM") && f.getName().matches("CydaNix_\\d+\\.png"));
        assertArrayEquals(server.file("slide1.png"), Files.readAllBytes(f.toPath()));
    }

    /** An edit picture card opens the viewer in delete mode: each delete drops a picture, the last one the card. */
    @Test
    public void deletesFromEditCard() throws Exception {
        QuestionActivityTest.check("NewCard0000000000001");
        SendActivity s = Robolectric.setupActivity(SendActivity.class);
        // The first photo, from the send grid, creates the picture card; the second is added from
        // that card's own grid at item 1.
        shoot(s, (AdapterView<?>) s.findViewById(R.id.send_gridview), 0);
        PictureCard c = PictureCard.pictureCard;
        AdapterView<?> g = (AdapterView<?>) c.findViewById(R.id.picturecard_gridview);
        shoot(s, g, 1);
        assertEquals(2, c.getPicCount());
        click(g, 1);
        Intent i = shadowOf(s).getNextStartedActivity();
        // The viewer opens at the tapped index, 1.
        assertEquals(1, i.getIntExtra("index", 0));
        PicActivity a = Robolectric.buildActivity(PicActivity.class, i).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.btn_activity_pic_download).getVisibility());
        a.findViewById(R.id.btn_activity_pic_delete).performClick();
        assertEquals(1, c.getPicCount());
        // One picture remains, so the viewer stays open; the next delete removes the last picture
        // and with it the card.
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btn_activity_pic_delete).performClick();
        assertTrue(a.isFinishing());
        assertNull(c.getParent());
    }

    /** Pages still decoding when a picture is deleted decode the picture they were asked for. */
    @Test
    public void deleteWhilePagesDecode() throws Exception {
        ArrayList<Runnable> q = new ArrayList<>();
        // AsyncTask work is queued instead of run, so the delete below happens while every page
        // decode is still pending.
        ShadowPausedAsyncTask.overrideExecutor(q::add);
        QuestionActivityTest.check("NewCard0000000000001");
        SendActivity s = Robolectric.setupActivity(SendActivity.class);
        shoot(s, (AdapterView<?>) s.findViewById(R.id.send_gridview), 0);
        AdapterView<?> g = (AdapterView<?>) PictureCard.pictureCard.findViewById(R.id.picturecard_gridview);
        shoot(s, g, 1);
        click(g, 1);
        PicActivity a = Robolectric.buildActivity(PicActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        a.findViewById(R.id.btn_activity_pic_delete).performClick();
        // Indexed by size each pass, so tasks queued while others run are also run.
        for (int i = 0; i < q.size(); i++) {
            q.get(i).run();
        }
        // Idling delivers the finished decodes to the pages on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager p = (ViewPager) a.findViewById(R.id.pic_viewpager);
        assertNotNull(((ImageView) p.getChildAt(0)).getDrawable());
    }
}
