/*
 * Tests MapActivity's location flow under Robolectric: shadowed LocationManager fixes drive the
 * place lookup, the confirm button and the reattached listener after a pause.
 */
package com.cydanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.cydanix.android.AppTest;
import com.cydanix.android.R;
import com.cydanix.android.sdk.Cydanix;
import com.cydanix.android.storage.Conf;
import com.cydanix.android.storage.List;
import com.cydanix.android.storage.Storage;
import com.cydanix.android.widget.TitleBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MapActivityTest extends AppTest {
    /** A network fix looks up the nearest place through Weibo; confirming returns it with result 1000. */
    @Test
    public void fixShowsNearestPlaceAndConfirmReturnsIt() throws Exception {
        // The token is cleared and fetched again, and the test waits until the asynchronous reply
        // stores it, so the place lookup has one.
        Conf.ACCESS_TOKEN = null;
        Cydanix.getWeiboToken();
        waitFor(() -> Conf.ACCESS_TOKEN != null);
        List.init("NewCard0000000000001");
        Context c = RuntimeEnvironment.getApplication();
        MapActivity a = Robolectric.buildActivity(MapActivity.class, new Intent(c, MapActivity.class)).setup().get();
        TitleBar bar = (TitleBar) a.findViewById(R.id.map_titlebar);
        // Confirm stays hidden until a fix has produced a place.
        assertEquals(View.INVISIBLE, bar.getRightButton().getVisibility());

        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(39.915);
        l.setLongitude(116.397);
        // The shadow delivers this network fix to the registered listeners.
        shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        TextView t = (TextView) a.findViewById(R.id.map_text);
        // The lookup is asynchronous, so the label is empty until its reply is idled through.
        waitFor(() -> t.getText().length() > 0);
        assertEquals("4 Jingshan Front St, Beijing", t.getText().toString());

        bar.getRightButton().performClick();
        assertEquals(1000, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertEquals("4 Jingshan Front St, Beijing", Storage.Map.name);
        assertEquals("39.915", Storage.Map.latitude);
        assertEquals("116.397", Storage.Map.longitude);
        // Entry 1 of the card list is the map widget added on confirm, with its coordinates stored
        // as strings.
        JSONObject m = List.list.getJSONArray("list").getJSONObject(1);
        assertEquals("map", m.getString("type"));
        assertEquals("39.915", m.getJSONObject("content").getString("lat"));
    }

    /** When the map activates the source again after a pause, fixes reach it again. */
    @Test
    public void fixesResumeAfterPause() {
        Context c = RuntimeEnvironment.getApplication();
        ActivityController<MapActivity> m = Robolectric.buildActivity(MapActivity.class, new Intent(c, MapActivity.class)).setup();
        // Pausing and resuming the activity before activating makes the test cover
        // re-registration.
        m.pause().resume();
        Location[] got = new Location[1];
        m.get().activate(l -> got[0] = l);
        shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
        // Passes only if the new listener gets a fix before waitFor's timeout; otherwise waitFor
        // fails the test.
        waitFor(() -> got[0] != null);
    }
}
