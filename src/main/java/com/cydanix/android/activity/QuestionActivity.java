/*
 * Asks the question stored in the shared Card state and checks the typed answer against the server
 * with Cydanix.getCardInfo. While the request runs, a cancelable progress dialog is shown, and the
 * canceled flag lets the callbacks ignore a reply the user has given up on. On an "OK" reply, the
 * response is stored in Card.card and the user moves on to ReadOnceActivity or DownloadActivity. A
 * wrong answer or a network failure leaves the user on this screen.
 */
package com.cydanix.android.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cydanix.android.R;
import com.cydanix.android.func.Func;
import com.cydanix.android.func.FuncStr;
import com.cydanix.android.sdk.Cydanix;
import com.cydanix.android.storage.Card;
import com.cydanix.android.unit.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionActivity extends BaseActivity
{
    private TextView mQuestion;

    private EditText mAnswer;

    private Button ok;

    private Button cancel;

    /**
     * Shared by the progress dialog and the request callbacks: set when the user cancels the
     * dialog, and reset on each submit so an earlier cancel does not hide a new reply.
     */
    private boolean canceled = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        MobclickAgent.onError(this);
        initViews();
    }

    @Override
    protected void onResume()
    {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    private void initViews()
    {
        mQuestion = (TextView)findViewById(R.id.question_question);
        mAnswer = (EditText)findViewById(R.id.question_answer);
        ok = (Button)findViewById(R.id.question_ok);
        cancel = (Button)findViewById(R.id.question_cancel);

        cancel.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // The question text comes from the shared Card state and is shown wrapped in quotes.
        mQuestion.setText("\"" + Card.getQuestion() + "\"");
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Blanks are stripped before the check, so an answer made only of spaces counts as
                // empty and no request is sent.
                if (FuncStr.replaceBlank(mAnswer.getText().toString()).length() == 0)
                {
                    Func.toast(QuestionActivity.this, "请输入问题答案");
                }
                else
                {
                    canceled = false;

                    // The dialog is indeterminate and cancelable; cancelling it, for example with
                    // back, only sets canceled, and the request itself keeps running.
                    final ProgressDialog dialog =
                        ProgressDialog.show(QuestionActivity.this, "请稍候...", "正在检查问题答案", true, true);

                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            canceled = true;
                        }
                    });

                    dialog.show();

                    // The answer is stripped the same way as in the check, so the server receives
                    // the blank-free text together with the card id.
                    Cydanix.getCardInfo(Card.getCardId(), FuncStr.replaceBlank(mAnswer.getText().toString()),
                        new JsonHttpResponseHandler()
                        {
                            @Override
                            public void onSuccess(JSONObject response)
                            {
                                Func.log(response.toString());

                                // The dialog is closed on every reply, cancelled or not; only the
                                // reactions below depend on the flag.
                                dialog.dismiss();

                                if (!canceled)
                                {
                                    try
                                    {
                                        // Only these two messages are handled: a wrong answer gets
                                        // a toast and stays on screen for another try, while any
                                        // other message does nothing.
                                        if (response.getString("message").equals("Authentication Failed"))
                                        {
                                            Func.toast(QuestionActivity.this, "问题答案错误，请检查后重试");
                                        }
                                        else if (response.getString("message").equals("OK"))
                                        {
                                            // The whole response is stored in the shared Card.card
                                            // before Card.isReadOnce is consulted; finishing
                                            // afterwards removes the question screen from the back
                                            // stack.
                                            Card.card = response;

                                            if (Card.isReadOnce())
                                            {
                                                startActivity(new Intent(QuestionActivity.this,
                                                    ReadOnceActivity.class));

                                                finish();
                                            }
                                            else
                                            {
                                                startActivity(new Intent(QuestionActivity.this,
                                                    DownloadActivity.class));

                                                finish();
                                            }
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        // A reply without a "message" string lands here and is
                                        // only printed, so the user sees no feedback.
                                        e.printStackTrace();
                                    }
                                }

                                super.onSuccess(response);
                            }

                            @Override
                            public void onFailure(Throwable error)
                            {
                                // On a network or server failure, the dialog closes and a network
                                // error toast appears unless the user already cancelled.
                                dialog.dismiss();

                                if (!canceled)
                                {
                                    Func.toast(QuestionActivity.this, "网络错误");
                                }

                                super.onFailure(error);
                            }
                        });
                }
            }
        });
    }
}
