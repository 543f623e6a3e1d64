package com.cydanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.cydanix.android.AppTest;
import com.cydanix.android.R;
import com.cydanix.android.storage.Conf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScanActivityTest extends AppTest {
    @Test
    public void startShowsScanScreenFetchesTokenAndOffersUpdate() {
        Conf.ACCESS_TOKEN = null;
        ScanActivity activity = Robolectric.setupActivity(ScanActivity.class);
        assertNotNull(activity.findViewById(R.id.scan_surfaceview));
        waitFor(() -> Conf.ACCESS_TOKEN != null && ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.cardservice.example/android", open.getDataString());
    }
}
