package com.cydanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cydanix.android.AppTest;
import com.cydanix.android.R;
import com.cydanix.android.func.FuncFile;
import com.cydanix.android.storage.Card;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DownloadActivityTest extends AppTest {
    /** Four logo taps open the demo card: its files download with progress, then the card screen opens. */
    @Test
    public void downloadsFilesThenOpensCard() throws Exception {
        ScanActivity s = Robolectric.setupActivity(ScanActivity.class);
        for (int i = 0; i < 4; i++) {
            s.findViewById(R.id.scanmenu_logo).performClick();
        }
        waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), i.getComponent().getClassName());
        DownloadActivity d = Robolectric.buildActivity(DownloadActivity.class, i).setup().get();
        waitFor(d::isFinishing);
        assertEquals(100, (int) ReflectionHelpers.getField(d.findViewById(R.id.download_circleprogressbar), "progress"));
        assertEquals(WatchActivity.class.getName(),
                shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        File dir = FuncFile.getFile("/Cydanix/mailbox/received/nVyEHF0V46pWKVGflpZz/x").getParentFile();
        for (String k : new String[] { "slide1.png", "slide2.png", "logo.png", "ad.png" }) {
            assertArrayEquals(server.file(k), Files.readAllBytes(new File(dir, k).toPath()));
        }
    }

    /** A card the server will not give yet is refused with a toast. */
    @Test
    public void lockedCardInfoCloses() {
        QuestionActivityTest.check("LockedCard0000000006");
        DownloadActivity d = Robolectric.setupActivity(DownloadActivity.class);
        waitFor(d::isFinishing);
        assertEquals("卡片信息错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(d).getNextStartedActivity());
    }
}
