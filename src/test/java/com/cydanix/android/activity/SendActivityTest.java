/*
 * Robolectric tests for the card-composing screen. Each test starts SendActivity on a fixed card
 * id and dismisses its opening dialog. It then adds a card through the type drawer or the title
 * card and checks both the views in send_content and what List records. Results from the
 * activities the screen starts are faked with give(), which pops the pending start-for-result and
 * hands back a result code and intent. Screens such as TextActivity and PicActivity are built from
 * the intents SendActivity started. Gallery and video picks go through the Media provider, whose
 * static path decides which file a content URI resolves to.
 */
package com.cydanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydanix.android.AppTest;
import com.cydanix.android.R;
import com.cydanix.android.func.FuncInt;
import com.cydanix.android.func.FuncStr;
import com.cydanix.android.storage.Card;
import com.cydanix.android.storage.Conf;
import com.cydanix.android.storage.List;
import com.cydanix.android.storage.Storage;
import com.slidinglayer.SlidingLayer;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SendActivityTest extends AppTest {
    /** The platform's media store: every row's _data is path. */
    public static class Media extends ContentProvider {
        /**
         * Static so tests can set it before the activity queries; a null path yields a row whose
         * _data is null, which the activity must refuse.
         */
        static String path;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            c.addRow(new Object[] {path});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The activity under test, set by start() and read by every helper.
     */
    private SendActivity a;

    private void start() {
        // Card and background settings are static, so they are reset before the activity reads
        // them.
        Card.id = "NewCard0000000000001";
        Conf.BACKGROUND_ID = 0;
        FuncInt.setContext(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(Media.class, "media");
        a = Robolectric.setupActivity(SendActivity.class);
        // SendActivity opens with a dialog that must be confirmed first; idle() then runs the work
        // that confirmation posted.
        ShadowDialog.getLatestDialog().findViewById(R.id.send_initok).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SlidingLayer drawer() {
        return a.findViewById(R.id.send_drawer);
    }

    private LinearLayout content() {
        return a.findViewById(R.id.send_content);
    }

    /** Opens the drawer from the add card and taps card type i. */
    private void pick(int i) {
        // Tapping the add card must open the drawer. Its grid lists card types by position, as the
        // tests use them: 0 picture, 1 audio, 2 video, 3 map, 4 Weibo and 5 background.
        a.findViewById(R.id.addcard_image).performClick();
        assertTrue(drawer().isOpened());
        AdapterView<?> g = a.findViewById(R.id.send_gridview);
        g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
    }

    /** Hands result res back to the last activity started for a result, which must be of class c. */
    private Intent give(String c, int res, Intent d) {
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Implicit intents such as ACTION_PICK or ACTION_IMAGE_CAPTURE have no component, so their
        // action is compared with c instead.
        assertEquals(c, r.intent.getComponent() == null ? r.intent.getAction() : r.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(r.intent, res, d);
        idle();
        // Every handled result must leave the drawer closed.
        assertFalse(drawer().isOpened());
        return r.intent;
    }

    private static File image(String path) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        // Parent folders under external storage may not exist yet.
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            // The bytes are always a small JPEG, even when the name ends in .mp4.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return f;
    }

    private static Intent gallery(File f) {
        // Points the Media provider at f, so the returned content URI resolves to f's path when
        // the activity queries it.
        Media.path = f.getPath();
        return new Intent().setData(Uri.parse("content://media/external/images/media/1"));
    }

    private static JSONObject last() {
        // The newest card in the list, at index count - 1.
        return List.getCard(List.getCardCount() - 1);
    }

    private static String text(Activity x, int id) {
        return ((TextView) x.findViewById(id)).getText().toString();
    }

    /** The title card opens TextActivity; its text shows on the card and lands in the list; a second edit starts from it. */
    @Test
    public void textFromTextActivity() throws Exception {
        start();
        a.findViewById(R.id.textcard_rootlayout).performClick();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // 130 is the request code for editing the title text.
        assertEquals(130, r.requestCode);
        TextActivity t = Robolectric.buildActivity(TextActivity.class, r.intent).setup().get();
        ((TextView) t.findViewById(R.id.text_edit)).setText("Hello cat");
        t.findViewById(R.id.titlebar_right_button).performClick();
        assertTrue(t.isFinishing());
        // TextActivity's own result code and intent are passed back unchanged, so both sides of
        // the exchange are exercised.
        shadowOf(a).receiveResult(r.intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        assertEquals("Hello cat", text(a, R.id.textcard_text));
        assertEquals("Hello cat", last().getString("content"));
        assertEquals(2, List.getCardCount());
        a.findViewById(R.id.textcard_rootlayout).performClick();
        // The second edit is read through the started intent, which must carry the saved text into
        // TextActivity.
        t = Robolectric.buildActivity(TextActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("Hello cat", text(t, R.id.text_edit));
    }

    /** Next without text is refused with a toast; with text it opens SendSettingActivity. */
    @Test
    public void nextNeedsText() {
        start();
        // With no text yet, Next shows a toast and starts nothing.
        a.findViewById(R.id.titlebar_right_button).performClick();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.textcard_rootlayout).performClick();
        // 6000 is the result code used for TextActivity's reply, with the text in the "text"
        // extra.
        give(TextActivity.class.getName(), 6000, new Intent().putExtra("text", "hi"));
        a.findViewById(R.id.titlebar_right_button).performClick();
        assertEquals(SendSettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** A gallery picture becomes a picture card, is copied into the sent folder and recorded in the list. */
    @Test
    public void pictureFromGallery() throws Exception {
        start();
        pick(0);
        // Item 1 of the source chooser is the gallery; item 0, used later, is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        give(Intent.ACTION_PICK, Activity.RESULT_OK, gallery(image("DCIM/cat.jpg")));
        // The copied picture is named by the MD5 of its file name plus ".jpg": for DCIM/cat.jpg,
        // md5("cat.jpg") + ".jpg".
        String n = FuncStr.md5("cat.jpg") + ".jpg";
        assertEquals(n, last().getJSONArray("content").getString(0));
        assertEquals(1, List.getImgCount());
        assertNotNull(content().getChildAt(1).findViewById(R.id.picturecard_gridview));
        // The copy into a.category finishes in the background, hence the wait for a non-empty
        // file.
        waitFor(() -> new File(a.category, n).length() > 0);
        ShadowAlertDialog.reset();
        pick(0);
        // Once a picture card exists, picking the picture type again opens no chooser dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A removed picture card leaves the list; a new card then takes gallery and camera pictures through its own add tile, and one deleted in the viewer leaves the list and the count. */
    @Test
    public void removePictureThenAddToNewCard() throws Exception {
        start();
        pick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        give(Intent.ACTION_PICK, Activity.RESULT_OK, gallery(image("DCIM/a.jpg")));
        content().getChildAt(1).findViewById(R.id.picturecard_remove).performClick();
        // After the removal two views remain in send_content, and the image count is back to 0.
        assertEquals(2, content().getChildCount());
        assertEquals(0, List.getImgCount());
        pick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        give(Intent.ACTION_PICK, Activity.RESULT_OK, gallery(image("DCIM/b.jpg")));
        AdapterView<?> g = content().getChildAt(1).findViewById(R.id.picturecard_gridview);
        // In a card holding one picture, grid position 1 is the add tile; after a second picture,
        // the tile moves to position 2.
        g.performItemClick(g.getAdapter().getView(1, null, g), 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        give(Intent.ACTION_PICK, Activity.RESULT_OK, gallery(image("DCIM/c.jpg")));
        g.performItemClick(g.getAdapter().getView(2, null, g), 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A camera result carries no data. The picture is the EXTRA_OUTPUT Uri of the capture
        // intent, and its file name must become the card's third entry.
        Uri out = give(MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, null).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(3, List.getImgCount());
        assertEquals(new File(out.getPath()).getName(), last().getJSONArray("content").getString(2));
        // Three pictures plus the add tile make four grid items.
        assertEquals(4, g.getAdapter().getCount());
        g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
        // Deleting picture 0 in PicActivity must lower both the list's image count and the
        // activity's picCount from 3 to 2.
        Robolectric.buildActivity(PicActivity.class, shadowOf(a).getNextStartedActivity()).setup().get()
                .findViewById(R.id.btn_activity_pic_delete).performClick();
        assertEquals(2, List.getImgCount());
        assertEquals(2, a.picCount);
    }

    /** Of two picture cards, deleting the older one's only picture in the viewer removes that card. */
    @Test
    public void deleteOnlyPictureOfOlderCard() throws Exception {
        start();
        // 100 is the gallery request code; two direct calls make two separate picture cards,
        // children 1 and 2.
        a.onActivityResult(100, Activity.RESULT_OK, gallery(image("DCIM/a.jpg")));
        a.onActivityResult(100, Activity.RESULT_OK, gallery(image("DCIM/b.jpg")));
        View older = content().getChildAt(1), newer = content().getChildAt(2);
        AdapterView<?> g = older.findViewById(R.id.picturecard_gridview);
        g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
        Robolectric.buildActivity(PicActivity.class, shadowOf(a).getNextStartedActivity()).setup().get()
                .findViewById(R.id.btn_activity_pic_delete).performClick();
        // The older card held only this picture, so deleting it detaches that card's view while
        // the newer card stays.
        assertNull(older.getParent());
        assertNotNull(newer.getParent());
    }

    /** After clearing, a new picture card takes more pictures through its add tile; one without a local path is refused. */
    @Test
    public void clearThenAddToNewPictureCard() throws Exception {
        start();
        pick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        give(Intent.ACTION_PICK, Activity.RESULT_OK, gallery(image("DCIM/a.jpg")));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Result code 2000 from ExitMenuActivity clears the cards, so the next picture starts a
        // new picture card.
        give(ExitMenuActivity.class.getName(), 2000, null);
        pick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        give(Intent.ACTION_PICK, Activity.RESULT_OK, gallery(image("DCIM/b.jpg")));
        AdapterView<?> g = content().getChildAt(1).findViewById(R.id.picturecard_gridview);
        for (int n = 1; n <= 2; n++) {
            g.performItemClick(g.getAdapter().getView(1, null, g), 1, 1);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Intent d = gallery(image("DCIM/c.jpg"));
            // gallery() has just set the path. On the first pass it is replaced with null, so the
            // pick has no local file and is refused; the second pass keeps c.jpg. The count
            // therefore reads 1, then 2.
            Media.path = n == 1 ? null : Media.path;
            give(Intent.ACTION_PICK, Activity.RESULT_OK, d);
            assertEquals(n, List.getImgCount());
        }
        assertEquals("图片不存在!", ShadowToast.getTextOfLatestToast());
        // The refusal leaves this toast, and the grid holds two pictures plus the add tile.
        assertEquals(3, g.getAdapter().getCount());
    }

    /** A recording becomes an audio card with its length; removing it takes it out of the list. */
    @Test
    public void audioFromRecorder() throws Exception {
        start();
        // The shadow player reports every media file as 3000 ms long, that is 3 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        File f = image("Cydanix/mailbox/sended/NewCard0000000000001/1.mp4");
        pick(1);
        // 4000 is AudioRecordActivity's result code. The "time" extra of 3 shows as "3'", and the
        // list stores only the file name.
        give(AudioRecordActivity.class.getName(), 4000, new Intent().putExtra("time", 3).putExtra("path", f.getPath()));
        assertEquals("3'", text(a, R.id.soundcard_time));
        assertEquals("1.mp4", last().getString("content"));
        a.findViewById(R.id.soundcard_remove).performClick();
        assertEquals(1, List.getCardCount());
        assertNull(a.findViewById(R.id.soundcard_time));
    }

    /** Removing the audio card releases its player once it has flown out. */
    @Test
    public void removedAudioReleasesPlayer() throws Exception {
        start();
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        pick(1);
        give(AudioRecordActivity.class.getName(), 4000, new Intent().putExtra("path", image("DCIM/1.mp4").getPath()));
        // The card's player is read by reflection from its private mMediaPlayer field.
        MediaPlayer p = ReflectionHelpers.getField(content().getChildAt(1), "mMediaPlayer");
        a.findViewById(R.id.soundcard_remove).performClick();
        // Ends the removal animation at once, so the card's release runs before the player state
        // is checked.
        content().clearDisappearingChildren();
        // END is the state a released player reaches.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
    }

    /** A recorded video is moved to video.mp4 in the sent folder and shown as a video card. */
    @Test
    public void videoFromCamera() throws Exception {
        start();
        File f = image("DCIM/v.mp4");
        // Set directly because the capture result's content URI is resolved through the Media
        // provider.
        Media.path = f.getPath();
        pick(2);
        give(MediaStore.ACTION_VIDEO_CAPTURE, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/2")));
        assertTrue(new File(a.category, "video.mp4").exists());
        assertTrue(List.hasVideoCard());
        assertNotNull(a.findViewById(R.id.videocard_thumbnail));
    }

    /** The place chosen in MapActivity shows as a map card with its name and a static map image. */
    @Test
    public void mapFromMapActivity() {
        start();
        // The map card takes the place from Storage.Map's static fields when result 1000 arrives,
        // so they are filled first.
        Storage.Map.name = "Beijing Zoo";
        Storage.Map.latitude = "39.94";
        Storage.Map.longitude = "116.33";
        pick(3);
        give(MapActivity.class.getName(), 1000, new Intent());
        assertEquals("Beijing Zoo", text(a, R.id.mapcard_title));
        ImageView m = a.findViewById(R.id.mapcard_image);
        // The static map image arrives asynchronously, so the test waits until the image view
        // holds a BitmapDrawable.
        waitFor(() -> m.getDrawable() instanceof BitmapDrawable);
    }

    /** The Weibo name from WeiboLoginActivity shows on a Weibo card. */
    @Test
    public void weiboFromLogin() {
        start();
        pick(4);
        // 7000 is WeiboLoginActivity's result code, and the name travels in the "name" extra.
        give(WeiboLoginActivity.class.getName(), 7000, new Intent().putExtra("name", "card_reader"));
        assertEquals("card_reader", text(a, R.id.weibocard_edit_text));
    }

    /** The background chosen in BackgroundActivity fades in behind the cards. */
    @Test
    public void backgroundFromChooser() {
        start();
        pick(5);
        // The background is chosen by Conf.BACKGROUND_ID when result 5000 arrives, so it is set
        // before give().
        Conf.BACKGROUND_ID = 2;
        give(BackgroundActivity.class.getName(), 5000, null);
        TransitionDrawable d = (TransitionDrawable) a.findViewById(R.id.send_rootlayout).getBackground();
        // Layer 1 of the TransitionDrawable is the background faded to, and it must come from
        // resource Conf.BACKGROUNDS[2].
        assertEquals(Conf.BACKGROUNDS[2], shadowOf(d.getDrawable(1)).getCreatedFromResId());
    }

    /** Back opens the exit menu: clear empties the cards and list, exit closes; back first leaves remove mode. */
    @Test
    public void exitMenu() throws Exception {
        start();
        pick(4);
        give(WeiboLoginActivity.class.getName(), 7000, new Intent().putExtra("name", "card_reader"));
        List.addWeiboCard("card_reader");
        // A long click puts the card into remove mode, showing its remove button.
        a.findViewById(R.id.weibocard_edit_rootlayout).performLongClick();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // The first back only hides the remove button and starts no activity.
        assertEquals(View.GONE, a.findViewById(R.id.weibocard_remove).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // The exit menu is started with a "remove" extra; result 2000 clears the cards, leaving
        // two views and one list entry.
        assertNotNull(give(ExitMenuActivity.class.getName(), 2000, null).getStringExtra("remove"));
        assertEquals(2, content().getChildCount());
        assertEquals(1, List.getCardCount());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Result 3000 makes the activity finish.
        give(ExitMenuActivity.class.getName(), 3000, null);
        assertTrue(a.isFinishing());
    }

    /** The menu key toggles the card-type drawer and back closes it. */
    @Test
    public void drawerByKeys() {
        start();
        a.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertTrue(drawer().isOpened());
        a.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertFalse(drawer().isOpened());
        a.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        // With the drawer open, back closes it instead of opening the exit menu.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertFalse(drawer().isOpened());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
