/*
 * Opens received cards through the same screens the app routes them through (check, optional
 * question, read-once notice, download), then inspects what WatchActivity builds. The checks cover
 * the order and content of the widgets, the background bitmap, the local received-card record, and
 * cleanup when the screen's window is removed. A question card is also expected to be marked
 * destroyed on the server after viewing. The static helpers are shared with ViewMapActivityTest.
 */
package com.cydanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydanix.android.AppTest;
import com.cydanix.android.R;
import com.cydanix.android.sql.CardDataSource;
import com.cydanix.android.widget.show.PictureCard;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class WatchActivityTest extends AppTest {
    /** Opens a card as the app routes it (answer given for a question card) and returns its screen. */
    static WatchActivity watch(String id, String answer) {
        // Runs the check step for the id first.
        QuestionActivityTest.check(id);
        // next stays null for a card without a question, so DownloadActivity is then built without
        // an intent. With an answer, it is the intent ReadOnceActivity starts after its OK button.
        Intent next = null;
        if (answer != null) {
            QuestionActivity q = Robolectric.setupActivity(QuestionActivity.class);
            QuestionActivityTest.answer(q, answer);
            // The question screen is allowed to finish before its started intent is read.
            waitFor(q::isFinishing);
            ReadOnceActivity r = Robolectric.buildActivity(ReadOnceActivity.class,
                    shadowOf(q).getNextStartedActivity()).setup().get();
            r.findViewById(R.id.readonce_ok).performClick();
            next = shadowOf(r).getNextStartedActivity();
        }
        DownloadActivity d = Robolectric.buildActivity(DownloadActivity.class, next).setup().get();
        // DownloadActivity finishes once it is done, and the intent it started opens
        // WatchActivity.
        waitFor(d::isFinishing);
        return Robolectric.buildActivity(WatchActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * True when the ImageView's drawable is a BitmapDrawable holding a bitmap; any other drawable
     * type throws ClassCastException instead of returning false.
     */
    static boolean pic(View v) {
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap() != null;
    }

    /**
     * Width in pixels of the root layout's background bitmap; the demo card gives 64 and the
     * question card 32, which tells which background was applied.
     */
    static int bgWidth(WatchActivity a) {
        return ((BitmapDrawable) a.findViewById(R.id.watch_rootlayout).getBackground()).getBitmap().getWidth();
    }

    static ViewGroup list(WatchActivity a) {
        return (ViewGroup) a.findViewById(R.id.watch_list);
    }

    /** Demo card: text, slide, contact, intro and ad widgets from the downloaded files, recorded as received. */
    @Test
    public void showsDemoCardWidgets() {
        WatchActivity a = watch("nVyEHF0V46pWKVGflpZz", null);
        ViewGroup l = list(a);
        // Widgets in order: text, slide, contact, intro, ad.
        assertEquals(5, l.getChildCount());
        assertEquals("Welcome to message cards", text(l.getChildAt(0), R.id.textcard_show_text));
        ViewPager vp = (ViewPager) l.getChildAt(1).findViewById(R.id.slidecard_viewpager);
        assertEquals(2, vp.getAdapter().getCount());
        assertTrue(pic(vp.getChildAt(0)));
        AdapterView<?> g = (AdapterView<?>) l.getChildAt(2).findViewById(R.id.contactcard_show_gridview);
        assertEquals(3, g.getAdapter().getCount());
        assertEquals("Card Service", text(l.getChildAt(3), R.id.introcard_show_name));
        assertEquals("Write it, stick it", text(l.getChildAt(3), R.id.introcard_show_slogon));
        assertTrue(pic(l.getChildAt(3).findViewById(R.id.introcard_show_logo)));
        assertEquals("Buy more cards", text(l.getChildAt(4), R.id.adcard_show_text));
        assertTrue(pic(l.getChildAt(4).findViewById(R.id.adcard_img)));
        assertEquals(64, bgWidth(a));
        CardDataSource db = new CardDataSource(a);
        db.open();
        com.cydanix.android.sql.Card c = db.getCards(com.cydanix.android.sql.Card.Type.RECEIVE).get(0);
        db.close();
        assertEquals("nVyEHF0V46pWKVGflpZz", c.getId());
        assertEquals("Welcome to message cards", c.getName());
    }

    /** Leaving the screen stops the slide's paging and releases the audio player. */
    @Test
    public void leavingStopsSlideAndReleasesAudio() {
        WatchActivity a = watch("nVyEHF0V46pWKVGflpZz", null);
        ViewPager vp = (ViewPager) list(a).getChildAt(1).findViewById(R.id.slidecard_viewpager);
        // Removing the decor view detaches the window immediately; idling the main looper for 5 s
        // then runs any slide paging still scheduled, so an item still at 0 shows paging stopped.
        a.getWindowManager().removeViewImmediate(a.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, vp.getCurrentItem());
        // The audio widget needs a duration to prepare, so the provider is set before the question
        // card is opened.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        a = watch("QuestionCard00000004", "mimi");
        // The private mMediaPlayer of the audio widget (child 2); after the window is removed its
        // shadow must be in END, meaning released.
        MediaPlayer p = ReflectionHelpers.getField(list(a).getChildAt(2), "mMediaPlayer");
        a.getWindowManager().removeViewImmediate(a.getWindow().getDecorView());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
    }

    /** Question card: text, album, audio, map, weibo over its own background; read once, then destroyed. */
    @Test
    public void showsAnsweredCardAndBurnsIt() {
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        WatchActivity a = watch("QuestionCard00000004", "mimi");
        ViewGroup l = list(a);
        // Widgets in order: text, album, audio, map, weibo.
        assertEquals(5, l.getChildCount());
        assertEquals("A secret for you", text(l.getChildAt(0), R.id.textcard_show_text));
        PictureCard p = (PictureCard) l.getChildAt(1);
        assertEquals(1, p.getAdapter().getCount());
        assertTrue(pic((View) p.getAdapter().getItem(0)));
        // The label "2'" matches the 2000 ms duration given to the media provider.
        assertEquals("2'", text(l.getChildAt(2), R.id.audiocard_show_play));
        View m = l.getChildAt(3);
        assertEquals("Tiananmen", text(m, R.id.mapcard_show_text));
        assertEquals("@card_writer", text(l.getChildAt(4), R.id.weibocard_show_text));
        assertEquals(32, bgWidth(a));
        // Waits for both the map image to load and the server to mark the card destroyed, the
        // read-once burn.
        waitFor(() -> ((ImageView) m.findViewById(R.id.mapcard_show_image)).getDrawable() != null
                && server.message("QuestionCard00000004").optBoolean("destroyed"));
        m.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewMapActivity.class.getName(), i.getComponent().getClassName());
        // The location extra is {latitude, longitude}, compared exactly.
        assertArrayEquals(new double[] { 39.9087, 116.3975 }, i.getDoubleArrayExtra("location"), 0);
        assertEquals("Tiananmen", i.getStringExtra("name"));
    }
}
