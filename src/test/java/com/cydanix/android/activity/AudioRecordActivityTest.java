/*
 * Drives AudioRecordActivity under Robolectric, with ShadowMediaPlayer hooks that capture the data
 * source and the player created for it. One test covers the record, stop, play and OK path; the
 * other forces the time limit by shortening the remaining count.
 */
package com.cydanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cydanix.android.AppTest;
import com.cydanix.android.R;
import com.cydanix.android.func.FuncInt;
import com.cydanix.android.storage.Card;
import com.cydanix.android.storage.Conf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class AudioRecordActivityTest extends AppTest {
    /** Record, stop, play the take, then OK returns its file and length with result 4000. */
    @Test
    public void recordStopPlayOk() throws Exception {
        // The card id chooses the sent-mailbox folder that the returned path must contain.
        Card.id = "NewCard0000000000001";
        Conf.BACKGROUND_ID = 0;
        FuncInt.setContext(RuntimeEnvironment.getApplication());
        // One-element arrays let the lambdas below store values that the test reads afterwards.
        DataSource[] src = new DataSource[1];
        MediaPlayer[] mp = new MediaPlayer[1];
        // Every data source gets a 2000 ms duration and no preparation delay, so the take can be
        // played as soon as it is set.
        ShadowMediaPlayer.setMediaInfoProvider(d -> {
            src[0] = d;
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        ShadowMediaPlayer.setCreateListener((p, s) -> mp[0] = p);
        AudioRecordActivity a = Robolectric.setupActivity(AudioRecordActivity.class);
        View ok = a.findViewById(R.id.titlebar_right_button), play = a.findViewById(R.id.record_play);
        assertEquals(View.INVISIBLE, ok.getVisibility());
        a.findViewById(R.id.record_voice).performClick();
        // Over a second of real time passes between the two clicks, so the take has a nonzero
        // length.
        Thread.sleep(1600);
        a.findViewById(R.id.record_voice).performClick();
        // Idling runs the UI updates posted when the recording stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.VISIBLE, ok.getVisibility());
        play.performClick();
        assertTrue(mp[0].isPlaying());
        ok.performClick();
        assertTrue(a.isFinishing());
        assertEquals(4000, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        String path = r.getStringExtra("path");
        assertTrue(path.contains("/Cydanix/mailbox/sended/NewCard0000000000001/"));
        assertEquals(DataSource.toDataSource(path), src[0]);
        // The time label must show the returned length followed by an apostrophe.
        assertEquals(r.getIntExtra("time", -1) + "'", ((TextView) a.findViewById(R.id.record_time)).getText().toString());
    }

    /** At the limit the count stops the recording, also when the labels are drawn late. */
    @Test
    public void recordingStopsAtLimit() throws Exception {
        Card.id = "NewCard0000000000001";
        FuncInt.setContext(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioRecordActivity a = Robolectric.setupActivity(AudioRecordActivity.class);
        a.findViewById(R.id.record_voice).performClick();
        // With two units left instead of the full allowance, the limit is reached after a couple
        // of ticks.
        ReflectionHelpers.setField(a, "timeRemain", 2);
        // Two rounds of sleeping and idling let the count pass the limit first and the posted
        // label updates run later.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.record_play).getVisibility());
    }
}
