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

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class QuestionActivityTest extends AppTest {
    /** Sets Card from the server's check reply as ScanActivity does. */
    static void check(final String id) {
        Context c = RuntimeEnvironment.getApplication();
        Func.setContext(c);
        FuncInt.setContext(c);
        Card.check = null;
        Cydanix.check(id, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject r) {
                Card.id = id;
                Card.adJsonObject = r.optJSONObject("ad");
                Card.card = null;
                Card.check = r;
            }
        });
        waitFor(() -> Card.check != null);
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
        answer(a, " \t");
        assertEquals("请输入问题答案", ShadowToast.getTextOfLatestToast());
        answer(a, "tom");
        waitFor(() -> "问题答案错误，请检查后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertNull(Card.card);
        answer(a, "mi mi");
        waitFor(a::isFinishing);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ReadOnceActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("A secret for you", Card.card.getJSONArray("widgets").getJSONObject(0).getString("text"));
        assertFalse(Card.card.has("password"));
        ReadOnceActivity r = Robolectric.buildActivity(ReadOnceActivity.class, i).setup().get();
        r.findViewById(R.id.readonce_cancel).performClick();
        assertTrue(r.isFinishing());
        assertNull(shadowOf(r).getNextStartedActivity());
    }

    /** An answer holding '&' and '+' reaches the server whole. */
    @Test
    public void answerKeepsQueryCharacters() throws Exception {
        server.message("QuestionCard00000004").put("password", "a&b+c");
        check("QuestionCard00000004");
        QuestionActivity a = Robolectric.setupActivity(QuestionActivity.class);
        answer(a, "a&b+c");
        waitFor(a::isFinishing);
    }
}
