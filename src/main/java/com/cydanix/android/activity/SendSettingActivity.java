package com.cydanix.android.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.cydanix.android.R;
import com.cydanix.android.func.Func;
import com.cydanix.android.func.FuncStr;
import com.cydanix.android.storage.Card;
import com.cydanix.android.storage.List;
import com.cydanix.android.storage.Question;
import com.cydanix.android.unit.BaseActivity;
import com.cydanix.android.widget.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 发送设置：密室问题、时光机、阅后即焚，只显示Card.allowUtility允许的项
 */
public class SendSettingActivity extends BaseActivity implements View.OnClickListener {

	private TitleBar titleBar;
	private Spinner question;
	private EditText customQuestion, answer;
	private Button time;
	private CheckBox readOnce;
	// 时光机开启时间(秒)，0为不设置
	private long timeLimit = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_setting);
		MobclickAgent.onError(this);
		initViews();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.sendsetting_titlebar);
		titleBar.setLeftButton("返回", this);
		titleBar.setRightButton("发送", this);
		titleBar.setMiddleText("发送设置");
		question = (Spinner) findViewById(R.id.sendsetting_question);
		customQuestion = (EditText) findViewById(R.id.sendsetting_custom_question);
		answer = (EditText) findViewById(R.id.sendsetting_answer);
		time = (Button) findViewById(R.id.sendsetting_time);
		readOnce = (CheckBox) findViewById(R.id.sendsetting_readonce);

		if (Card.allowUtility.contains(1)) {
			findViewById(R.id.sendsetting_question_layout).setVisibility(View.VISIBLE);
		}
		if (Card.allowUtility.contains(2)) {
			time.setVisibility(View.VISIBLE);
		}
		if (Card.allowUtility.contains(3)) {
			readOnce.setVisibility(View.VISIBLE);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, Question.questions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		question.setAdapter(adapter);
		// 最后一项为自定义问题
		question.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				customQuestion.setVisibility(position == Question.questions.length - 1 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		time.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_left_button:
			finish();
			break;
		case R.id.sendsetting_time:
			Calendar now = Calendar.getInstance();
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					Calendar c = Calendar.getInstance();
					c.clear();
					c.set(year, month, day);
					timeLimit = c.getTimeInMillis() / 1000;
					time.setText(new SimpleDateFormat("yyyy年MM月dd日").format(c.getTime()) + "后可打开");
				}
			}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case R.id.titlebar_right_button:
			int q = question.getSelectedItemPosition();
			// 与QuestionActivity一致，答案去掉空白
			String answerText = FuncStr.replaceBlank(answer.getText().toString());
			if (q != 0) {
				if (answerText.length() == 0) {
					Func.toast(this, "请输入问题答案");
					break;
				}
				if (q == Question.questions.length - 1) {
					List.setQuestion(customQuestion.getText().toString(), answerText);
				} else {
					List.setQuestion(q, answerText);
				}
			}
			if (timeLimit != 0) {
				List.addTimeMachine(timeLimit);
			}
			List.setReadOnce(readOnce.isChecked());
			startActivity(new Intent(this, UploadActivity.class));
			break;
		}
	}
}
