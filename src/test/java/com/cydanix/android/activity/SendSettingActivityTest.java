/*
 * Robolectric tests for the send-settings screen. start() resets the static card state, seeds the
 * list with a text card and sets which limits are allowed, then opens SendSettingActivity. One
 * test follows the chosen question, answer, date and read-once choice through UploadActivity to
 * the message the test server stored. The other checks which limit controls show and that a
 * question needs an answer before List records the limit.
 */
package com.cydanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.cydanix.android.AppTest;
import com.cydanix.android.R;
import com.cydanix.android.storage.Card;
import com.cydanix.android.storage.List;
import com.cydanix.android.storage.Question;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SendSettingActivityTest extends AppTest {
    /**
     * One card id shared by the list, the activity and the server lookup in the upload test.
     */
    static final String ID = "NewCard0000000000001";

    private static SendSettingActivity start(Integer... allowed) {
        Card.id = ID;
        Card.adJsonObject = null;
        // The allowed values decide which limit controls appear; 1 alone shows only the question.
        Card.allowUtility = new ArrayList<>(Arrays.asList(allowed));
        List.init(ID);
        List.setTextCard("Hi");
        return Robolectric.setupActivity(SendSettingActivity.class);
    }

    private static void type(SendSettingActivity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** A preset question with its answer, a date and read once reach the uploaded message. */
    @Test
    public void choicesReachUploadedMessage() throws Exception {
        SendSettingActivity a = start(1, 2, 3);
        ((Spinner) a.findViewById(R.id.sendsetting_question)).setSelection(2);
        // The trailing space must be trimmed before the answer becomes the password.
        type(a, R.id.sendsetting_answer, "1991-10-29 ");
        a.findViewById(R.id.sendsetting_time).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(2100, 0, 1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date dialog's confirmation posts work to the main looper, which must run before the
        // next click.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.sendsetting_readonce).performClick();
        a.findViewById(R.id.titlebar_right_button).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), i.getComponent().getClassName());
        UploadActivity u = Robolectric.buildActivity(UploadActivity.class, i).setup().get();
        // UploadActivity starts another activity when it is done, so a pending intent means the
        // message has reached the server.
        waitFor(() -> shadowOf(u).peekNextStartedActivity() != null);
        JSONObject m = server.message(ID);
        assertEquals("1991-10-29", m.getString("password"));
        assertEquals("built-in", m.getString("password_hint_type"));
        assertEquals(2, m.getInt("password_hint"));
        // clear() zeroes the time fields, so the expected value is local midnight on 2100-01-01 in
        // whole seconds.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2100, 0, 1);
        assertEquals(String.valueOf(c.getTimeInMillis() / 1000), m.get("date_allow_open").toString());
        // Choosing read once still uploads the message with destroyed false.
        assertFalse(m.getBoolean("destroyed"));
    }

    /** Only allowed limits show; a question without an answer is refused; a custom one is recorded. */
    @Test
    public void onlyAllowedLimitsAndQuestionNeedsAnswer() throws Exception {
        SendSettingActivity a = start(1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.sendsetting_question_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.sendsetting_time).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.sendsetting_readonce).getVisibility());
        ((Spinner) a.findViewById(R.id.sendsetting_question)).setSelection(Question.questions.length - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.sendsetting_custom_question).getVisibility());
        type(a, R.id.sendsetting_custom_question, "Cat?");
        a.findViewById(R.id.titlebar_right_button).performClick();
        assertEquals("请输入问题答案", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // A refused Next adds no limit to the list.
        assertEquals(0, List.getLimitCount());
        type(a, R.id.sendsetting_answer, "mimi");
        a.findViewById(R.id.titlebar_right_button).performClick();
        assertEquals(UploadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Once answered, Next records exactly one limit, of type custom, with the typed question
        // and answer.
        assertEquals(1, List.getLimitCount());
        JSONObject l = List.getLimit(0);
        assertEquals("custom", l.getString("questionType"));
        assertEquals("Cat?", l.getString("content"));
        assertEquals("mimi", l.getString("answer"));
    }
}
