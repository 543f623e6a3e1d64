/*
 * Tests QuestionActivity's answer flow against the server and exposes helpers that other activity
 * tests share. check fills Card the way a scan would; serve swaps in a server that answers every
 * request with a fixed reply.
 */
package com.cydanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cydanix.android.AppTest;
import com.cydanix.android.R;
import com.cydanix.android.func.Func;
import com.cydanix.android.func.FuncInt;
import com.cydanix.android.sdk.Cydanix;
import com.cydanix.android.storage.Card;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class QuestionActivityTest extends AppTest {
    /** Sets Card from the server's check reply as ScanActivity does. */
    static void check(final String id) {
        Context c = RuntimeEnvironment.getApplication();
        Func.setContext(c);
        FuncInt.setContext(c);
        // Clearing check makes the wait below end on this reply, not a stale one.
        Card.check = null;
        Cydanix.check(id, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject r) {
                Card.id = id;
                Card.adJsonObject = r.optJSONObject("ad");
                // Card.card is cleared so a test sees it set only by the activity under test.
                Card.card = null;
                Card.check = r;
            }
        });
        waitFor(() -> Card.check != null);
    }

    /** Stops the stand-in: every request gets code and body until the returned server stops. */
    static HttpServer serve(int code, String body) throws Exception {
        // The normal server is stopped first so this one can bind loopback port 80.
        server.stop();
        HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        h.createContext("/", x -> {
            // The length counts chars, which matches the bytes written only for single-byte bodies
            // such as busy or {}.
            x.sendResponseHeaders(code, body.length());
            x.getResponseBody().write(body.getBytes());
            x.close();
        });
        h.start();
        return h;
    }

    static void answer(QuestionActivity a, String s) {
        ((EditText) a.findViewById(R.id.question_answer)).setText(s);
        a.findViewById(R.id.question_ok).performClick();
    }

    /** Blank answer refused, wrong one reported, right one (blanks dropped) goes to the read-once notice, which cancel closes. */
    @Test
    public void answerIsCheckedByServer() throws Exception {
        check("QuestionCard00000004");
        QuestionActivity a = Robolectric.setupActivity(QuestionActivity.class);
        assertEquals("\"What is the cat called?\"",
                ((TextView) a.findViewById(R.id.question_question)).getText().toString());
        // A blank answer is refused before any request, so its toast is checked without waiting.
        answer(a, " \t");
        assertEquals("请输入问题答案", ShadowToast.getTextOfLatestToast());
        answer(a, "tom");
        // Checking a wrong answer needs a server reply, hence the wait; the card must still be
        // unset afterwards.
        waitFor(() -> "问题答案错误，请检查后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertNull(Card.card);
        // mi mi is accepted per the test's description, which says blanks are dropped before the
        // server compares.
        answer(a, "mi mi");
        waitFor(a::isFinishing);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ReadOnceActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("A secret for you", Card.card.getJSONArray("widgets").getJSONObject(0).getString("text"));
        // The password key is gone from the card that is kept.
        assertFalse(Card.card.has("password"));
        ReadOnceActivity r = Robolectric.buildActivity(ReadOnceActivity.class, i).setup().get();
        r.findViewById(R.id.readonce_cancel).performClick();
        assertTrue(r.isFinishing());
        assertNull(shadowOf(r).getNextStartedActivity());
    }

    /** An answer check that fails closes the progress dialog and says so. */
    @Test
    public void failedCheckIsReported() throws Exception {
        check("QuestionCard00000004");
        QuestionActivity a = Robolectric.setupActivity(QuestionActivity.class);
        // The question loaded from the normal server; only the answer check meets the 503.
        HttpServer h = serve(503, "busy");
        try {
            answer(a, "tom");
            waitFor(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            h.stop(0);
        }
    }

    /** An answer holding '&' and '+' reaches the server whole. */
    @Test
    public void answerKeepsQueryCharacters() throws Exception {
        // Before the check, the card's stored password is set to a value holding & and +, which
        // must survive query encoding.
        server.message("QuestionCard00000004").put("password", "a&b+c");
        check("QuestionCard00000004");
        QuestionActivity a = Robolectric.setupActivity(QuestionActivity.class);
        answer(a, "a&b+c");
        // Finishing is reached only when the server accepts the answer.
        waitFor(a::isFinishing);
    }
}
