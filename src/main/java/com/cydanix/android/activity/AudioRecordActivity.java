/*
 * Records up to 60 seconds of microphone audio into an MP4 file under the sent mailbox folder for
 * the current card, then lets the user play it back and return it to the caller. A tap on the
 * voice view starts the MediaRecorder and a one-second Timer countdown; stopCounting ends both,
 * builds a MediaPlayer on the same file and swaps the voice view for the play button. The flags
 * recording and prepared are shared between the UI thread, the timer thread and the player
 * callbacks. Leaving through the back key or left button opens ExitMenuActivity with request 800,
 * whose result chooses re-recording or exit; the right button returns result 4000 with the
 * duration and file path.
 */
package com.cydanix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydanix.android.R;
import com.cydanix.android.func.Func;
import com.cydanix.android.func.FuncFile;
import com.cydanix.android.storage.Card;
import com.cydanix.android.storage.Conf;
import com.cydanix.android.unit.BaseActivity;
import com.cydanix.android.widget.TitleBar;
import com.cydanix.android.widget.VoiceView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * @className: AudioRecordActivity
 * @description: (界面AudioRecordActivity)
 */
public class AudioRecordActivity extends BaseActivity implements
		View.OnClickListener {
	/******************************************************************************
	 * VARIABLES
	 *****************************************************************************/
	private RelativeLayout rootLayout;
	private TitleBar titleBar;
	private VoiceView voice;
	private View play;
	private TextView time;

	private MediaRecorder mediaRecorder;
	private MediaPlayer mediaPlayer;
	private TimerTask timerTask;
	private Timer timer;
	/**
	 * Counts down from 60 once per timer tick; the elapsed seconds are later derived as 59 minus
	 * this value.
	 */
	private int timeRemain;// 剩余录音时间

	/**
	 * Static, so it is shared by every instance; it debounces mic taps and is cleared on each
	 * accepted tap until setIsRcordEventEnable sets it back.
	 */
	private static boolean isRcordEventEnable = false;// 是否响应开始录音事件
	private boolean recording = false;// 是否正在录音
	/**
	 * Set only by the player's onPrepared callback and cleared when a new recording starts, so the
	 * play button does nothing until the new file's player is ready.
	 */
	private boolean prepared = false;// 是否准备完毕

	/**
	 * One file name per screen, fixed by the timestamp in initViews; a re-recording writes to the
	 * same path.
	 */
	private File path;

	private PowerManager.WakeLock wl;// 唤醒锁，实现屏幕常亮

	/**
	 * Re-enables mic taps 1.5 seconds later on a background thread, so a quick double tap cannot
	 * start and stop a recording at once.
	 */
	private static void setIsRcordEventEnable() {
		Thread t = new Thread() {
			public void run() {
				super.run();
				try {
					sleep(1500);
				} catch (Exception e) {
					e.printStackTrace();
				}
				isRcordEventEnable = true;
			};
		};
		t.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		overridePendingTransition(R.anim.push_bottom_in, R.anim.darken_narrow);

		/* 友盟错误模块 */
		MobclickAgent.onError(this);

		initViews();
		isRcordEventEnable = true;
	}

	private void initViews() {
		/* 本地文件 */
		path = FuncFile.getFile("/Cydanix/mailbox/sended/"
				+ Card.id
				+ "/" + System.currentTimeMillis()
				+ ".mp4");

		/* 界面 */
		/* 1. 根布局 */
		rootLayout = (RelativeLayout) findViewById(R.id.record_rootlayout);
		rootLayout.setBackgroundResource(Conf.getBackgroundResource());
		/* 2. 播放按钮 */
		play = findViewById(R.id.record_play);
		play.setOnClickListener(this);
		/* 3.录音机 */
		mediaRecorder = new MediaRecorder();
		// Must run after path is set above, because the recorder's output file is taken from it.
		initMediaRecorder();
		/* 4. 录音时间 */
		time = (TextView) findViewById(R.id.record_time);
		/* 5. 标题栏 */
		titleBar = (TitleBar) findViewById(R.id.record_titlebar);
		titleBar.setLeftButton("返回", this);
		titleBar.setRightButton("确定", this);
		titleBar.setMiddleText("声音卡片");
		// Hidden until a recording exists, so nothing can be confirmed before the first take.
		titleBar.getRightButton().setVisibility(View.INVISIBLE);
		/* 6. 声音 */
		voice = (VoiceView) findViewById(R.id.record_voice);
		voice.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A new lock is made on each resume and released in onPause, keeping the screen on only
		// while this screen is in front.
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"CydaNixPostCard");
		wl.acquire();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Leaving the screen ends any recording in progress, so the file is closed and playback
		// set up before the pause.
		stopCounting();
		MobclickAgent.onPause(this);
		wl.release();
		super.onPause();
	}

	/**
	 * 初始化录音机
	 */
	private void initMediaRecorder() {
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		// The recorder must have its source, format, file and encoder set in this order before
		// prepare.
		mediaRecorder.setOutputFile(path.getAbsolutePath());
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		try {
			mediaRecorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始倒计时
	 */
	private void startCounting() {
		// Resets the countdown and marks recording before the timer starts, since the first tick
		// runs at once.
		timeRemain = 60;
		prepared = false;
		recording = true;
		timerTask = new TimerTask() {

			@Override
			public void run() {
				// The shown value is taken before the decrement: the first tick shows 60 and
				// leaves 59, so after k ticks timeRemain is 60 minus k.
				final int remain = timeRemain--;
				time.post(new Runnable() {

					@Override
					public void run() {
						time.setText("还可以录 " + remain + " 秒");
					}
				});
				// The decrement and this check both run on the timer thread, so the count stops at
				// zero whenever the UI thread runs the posted label.
				if (timeRemain == 0) {
					stopCounting();
				}
			}
		};
		timer = new Timer();
		// A zero delay shows the label immediately, then every 1000 ms.
		timer.schedule(timerTask, 0, 1000);
	}

	/**
	 * 停止倒计时
	 */
	private synchronized void stopCounting() {
		// Synchronized and guarded by recording so the timer thread's stop at zero and a user tap
		// or onPause cannot stop the recorder twice.
		if (recording) {
			timer.cancel();
			mediaRecorder.stop();
			recording = false;
			// Any earlier player holds the previous take, so it is released before a new one is
			// prepared on the file just written.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			initMediaPlayer();
			time.post(new Runnable() {

				@Override
				public void run() {
					voice.setVisibility(View.INVISIBLE);
					play.setVisibility(View.VISIBLE);
					titleBar.getRightButton().setVisibility(View.VISIBLE);
					// Shows elapsed seconds: a full run ends at timeRemain 0, giving 59 minus 0,
					// that is 59'; a stop after 11 ticks leaves 49, giving 10'.
					time.setText((59 - timeRemain) + "\'");
					voice.setEnable(false);
				}
			});
		}
	}

	/**
	 * 初始化播放器
	 */
	private void initMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				play.setBackgroundResource(R.drawable.sound_icon_play_background);
			}
		});
		try {
			mediaPlayer.setDataSource(path.getAbsolutePath());
			// Preparation finishes asynchronously and flips prepared through the listener above.
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key goes through the same path as the left title button, so it also stops a
			// recording and asks before leaving.
			titleBar.getLeftButton().performClick();
			flag = true;
			break;

		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only results of the exit menu opened with request 800 are handled; any other result
		// code, including a cancelled menu, leaves the screen as it is.
		case 800:
			switch (resultCode) {
			case 2000:// 重新录制
				time.setText("点击麦克风开始录音");
				play.setVisibility(View.GONE);
				titleBar.getRightButton().setVisibility(View.INVISIBLE);
				voice.setVisibility(View.VISIBLE);
				// The old recorder is released and a fresh one prepared on the same path, so the
				// next take overwrites the previous file.
				mediaRecorder.release();
				mediaRecorder = new MediaRecorder();
				initMediaRecorder();
				break;
			case 3000:// 退出录制
				finish();
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		if (recording) {
			mediaRecorder.stop();
		}
		mediaRecorder.release();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_left_button:
			// With a finished take the menu is shown; with nothing recorded the screen just
			// closes; during recording the take is stopped first.
			if (play.isShown()) {
				startActivityForResult(new Intent(this,
						ExitMenuActivity.class), 800);
			} else if (!recording) {
				finish();
			} else if (recording) {
				stopCounting();
				startActivityForResult(new Intent(this,
						ExitMenuActivity.class), 800);
			}
			break;
		case R.id.titlebar_right_button:
			Intent intent = new Intent();
			// Same elapsed-seconds formula as the label in stopCounting.
			intent.putExtra("time", (59 - timeRemain));
			intent.putExtra("path", path.getAbsolutePath());
			setResult(4000, intent);
			finish();
			break;
		case R.id.record_voice:
			// Taps that come within the 1.5-second lock after the previous one are ignored.
			if (isRcordEventEnable) {
				isRcordEventEnable = false;
				// Flips the mic view's enabled look to match the start or stop that follows.
				voice.setEnable(!voice.getEnabled() ? true : false);
				if (recording) {
					stopCounting();
				} else {
					// The second prepare may throw on a recorder that was already prepared in
					// initMediaRecorder. The exception is only logged, and start still runs; start
					// fails only if no prepare succeeded, and then nothing is recorded.
					try {
						mediaRecorder.prepare();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						mediaRecorder.start();
						startCounting();
					} catch (IllegalStateException e) {
						e.printStackTrace();
						Func.toast(this, "录音失败");
						voice.setEnable(false);
					}
				}
				setIsRcordEventEnable();
			}
			break;
		case R.id.record_play:
			// Taps are ignored until the player has prepared; each accepted tap toggles between
			// pause and play and swaps the button icon.
			if (prepared) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					play.setBackgroundResource(R.drawable.sound_icon_play_background);
				} else {
					mediaPlayer.start();
					play.setBackgroundResource(R.drawable.sound_icon_pause_background);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.brighten_enlarge,
				R.anim.push_bottom_out);
	}
}
