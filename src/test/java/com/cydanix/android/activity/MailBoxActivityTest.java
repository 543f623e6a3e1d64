/*
 * Tests MailBoxActivity with cards written straight into CardDataSource: list order per page,
 * where a tap routes each kind of card, and an unreadable check reply. The tap helper waits on a
 * caller-given condition, because routing follows an asynchronous check.
 */
package com.cydanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.cydanix.android.AppTest;
import com.cydanix.android.R;
import com.cydanix.android.sql.Card;
import com.cydanix.android.sql.CardDataSource;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MailBoxActivityTest extends AppTest {
    /**
     * Builds each row through the adapter with no view to reuse and reads its name, in adapter
     * order.
     */
    private static ArrayList<String> names(ListView l) {
        ArrayList<String> r = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            r.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.mailbox_listitem_name)).getText().toString());
        return r;
    }

    /**
     * Clicks with no view, using pos as both position and id, waits for done, then returns the
     * next started intent, which may be null.
     */
    private static Intent tap(MailBoxActivity a, ListView l, int pos, java.util.function.BooleanSupplier done) {
        l.performItemClick(null, pos, pos);
        waitFor(done);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Cards recorded locally show in the received and sent pages, newest first; a tap checks the card and routes it. */
    @Test
    public void listsNewestFirstAndRoutesTappedCard() {
        CardDataSource ds = new CardDataSource(RuntimeEnvironment.getApplication());
        ds.open();
        // Times 1000, 2000, 3000 and 1500 give received order new (2000), old (1000) and sent
        // order gone (3000), mine (1500).
        ds.createCard("nVyEHF0V46pWKVGflpZz", "old", 1000, Card.Type.RECEIVE);
        ds.createCard("QuestionCard00000004", "new", 2000, Card.Type.RECEIVE);
        ds.createCard("UnknownCard000000000", "gone", 3000, Card.Type.SEND);
        ds.createCard("NewCard0000000000001", "mine", 1500, Card.Type.SEND);
        ds.close();
        // Starting from an empty list, the later assert sees only what the tap on the sent card
        // stored.
        com.cydanix.android.storage.Card.allowUtility = new ArrayList<>();

        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        scan.findViewById(R.id.scanmenu_mailbox).performClick();
        MailBoxActivity a = Robolectric.buildActivity(MailBoxActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
        ViewPager vp = (ViewPager) a.findViewById(R.id.mailbox_viewpager);
        // Pager child 0 is the received list and child 1 the sent list.
        ListView rec = (ListView) vp.getChildAt(0), sent = (ListView) vp.getChildAt(1);
        assertEquals(Arrays.asList("new", "old"), names(rec));
        assertEquals(Arrays.asList("gone", "mine"), names(sent));

        // The question card routes to QuestionActivity and becomes the current card id.
        Intent i = tap(a, rec, 0, () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(QuestionActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("QuestionCard00000004", com.cydanix.android.storage.Card.id);
        i = tap(a, rec, 1, () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(DownloadActivity.class.getName(), i.getComponent().getClassName());
        // Sent row 1 is mine, which opens SendActivity and leaves allowUtility as 1, 2 and 3.
        i = tap(a, sent, 1, () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(SendActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Arrays.asList(1, 2, 3), com.cydanix.android.storage.Card.allowUtility);
        // Sent row 0 is the unknown card, which is only reported with a toast, so no activity
        // starts.
        tap(a, sent, 0, () -> "卡片不存在".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** A check reply without a message closes the progress dialog and says so. */
    @Test
    public void unreadableCheckReplyIsReported() throws Exception {
        com.cydanix.android.func.FuncInt.setContext(RuntimeEnvironment.getApplication());
        CardDataSource ds = new CardDataSource(RuntimeEnvironment.getApplication());
        ds.open();
        ds.createCard("QuestionCard00000004", "q", 1000, Card.Type.RECEIVE);
        ds.close();
        MailBoxActivity a = Robolectric.setupActivity(MailBoxActivity.class);
        // A 200 reply with an empty JSON object has no message to read.
        com.sun.net.httpserver.HttpServer h = QuestionActivityTest.serve(200, "{}");
        try {
            tap(a, (ListView) ((ViewPager) a.findViewById(R.id.mailbox_viewpager)).getChildAt(0), 0,
                    () -> "解析失败".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            h.stop(0);
        }
    }
}
