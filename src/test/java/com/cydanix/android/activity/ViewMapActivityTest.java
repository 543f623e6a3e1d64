/*
 * Opens a received question card on the watch screen, taps its map widget and checks that
 * ViewMapActivity shows the place's label and centres its map on the place's exact coordinates at
 * zoom 10, then that the back button finishes the activity. Reuses the watch, list and text
 * helpers from WatchActivityTest.
 */
package com.cydanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.CameraPosition;
import com.cydanix.android.AppTest;
import com.cydanix.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ViewMapActivityTest extends AppTest {
    /** A tapped received map card opens the map named and centred on its place at the current zoom. */
    @Test
    public void showsReceivedPlace() {
        // Every media source reports a 2000 ms duration, so the question card's audio widget can
        // be prepared while the watch screen is built.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        WatchActivity w = WatchActivityTest.watch("QuestionCard00000004", "mimi");
        // Child 3 of the question card's widget list is the map widget.
        WatchActivityTest.list(w).getChildAt(3).performClick();
        ViewMapActivity a = Robolectric.buildActivity(ViewMapActivity.class,
                shadowOf(w).getNextStartedActivity()).setup().get();
        assertEquals("Tiananmen", WatchActivityTest.text(a.getWindow().getDecorView(), R.id.map_show_text));
        CameraPosition p = ((SupportMapFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.map_show_map)).getMap().getCameraPosition();
        // A delta of 0 demands exact equality for both coordinates and the zoom.
        assertEquals(39.9087, p.target.latitude, 0);
        assertEquals(116.3975, p.target.longitude, 0);
        assertEquals(10, p.zoom, 0);
        a.findViewById(R.id.map_show_back).performClick();
        assertTrue(a.isFinishing());
    }
}
