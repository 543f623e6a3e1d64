/*
 * Checks BackgroundActivity's confirm and cancel buttons against the shared Conf and List state,
 * picking a thumbnail each time.
 */
package com.cydanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.cydanix.android.AppTest;
import com.cydanix.android.R;
import com.cydanix.android.func.FuncInt;
import com.cydanix.android.storage.Conf;
import com.cydanix.android.storage.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BackgroundActivityTest extends AppTest {
    /**
     * Taps a thumbnail, then a title bar button; both the right (confirm) and left (cancel)
     * buttons must finish the activity.
     */
    private BackgroundActivity pick(int thumb, int button) {
        BackgroundActivity a = Robolectric.setupActivity(BackgroundActivity.class);
        a.findViewById(thumb).performClick();
        a.findViewById(button).performClick();
        assertTrue(a.isFinishing());
        return a;
    }

    /** A thumbnail confirmed becomes Conf.BACKGROUND_ID and the list's background, result 5000; cancel keeps both. */
    @Test
    public void chooseAndConfirm() throws Exception {
        Conf.BACKGROUND_ID = 0;
        FuncInt.setContext(RuntimeEnvironment.getApplication());
        List.init("NewCard0000000000001");
        BackgroundActivity a = pick(R.id.background_testbg3, R.id.titlebar_right_button);
        assertEquals(5000, shadowOf(a).getResultCode());
        // Per these asserts, the third test thumbnail maps to background id 2.
        assertEquals(2, Conf.BACKGROUND_ID);
        // The first card in the list stores the chosen id under content.
        assertEquals(2, List.getCard(0).getInt("content"));
        a = pick(R.id.background_testbg4, R.id.titlebar_left_button);
        assertNotEquals(5000, shadowOf(a).getResultCode());
        assertEquals(2, Conf.BACKGROUND_ID);
        assertEquals(2, List.getCard(0).getInt("content"));
    }
}
