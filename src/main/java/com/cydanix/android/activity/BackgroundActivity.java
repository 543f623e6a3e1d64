/*
 * Lets the user preview one of four background images and save the choice. The selection starts at
 * Conf.BACKGROUND_ID, and each tap on a thumbnail moves the white highlight and cross-fades the
 * root layout's background from the old image to the new one. Only the right button stores the
 * choice in List and Conf and returns result 5000; the left button closes the screen without
 * saving.
 */
package com.cydanix.android.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cydanix.android.R;
import com.cydanix.android.func.FuncInt;
import com.cydanix.android.storage.Conf;
import com.cydanix.android.storage.List;
import com.cydanix.android.unit.BaseActivity;
import com.cydanix.android.widget.TitleBar;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 * @className: BackgroundActivity
 * @description: (界面BackgroundActivity)
 */
public class BackgroundActivity extends BaseActivity implements View.OnClickListener {
	/******************************************************************************
	 * VARIABLES
	 *****************************************************************************/
	private int currentBackgroundId = Conf.BACKGROUND_ID;
	// 1. 界面
	private TitleBar titleBar;
	private RelativeLayout rootLayout;
	/**
	 * Indexed by background id 0 to 3, matching Conf.BACKGROUNDS and the ids used by
	 * setBackground.
	 */
	private ImageView[] images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_background);
		overridePendingTransition(R.anim.push_bottom_in, R.anim.darken_narrow);

		/* 友盟错误模块 */
		MobclickAgent.onError(this);

		initViews();
	}

	private void initViews() {
		/* 标题栏 */
		titleBar = (TitleBar) findViewById(R.id.background_titlebar);
		titleBar.setMiddleText("背景");
		titleBar.setLeftButton("取消", this);
		titleBar.setRightButton("确定", this);

		/* 根布局 */
		rootLayout = (RelativeLayout) findViewById(R.id.background_rootlayout);
		/* 4张可选择背景 */
		images = new ImageView[] {
				(ImageView) findViewById(R.id.background_testbg1),
				(ImageView) findViewById(R.id.background_testbg2),
				(ImageView) findViewById(R.id.background_testbg3),
				(ImageView) findViewById(R.id.background_testbg4) };

		// Height is a quarter of the screen width scaled by 122/81 in integer math, for example
		// width 720 gives 720*122/4/81 = 271.
		int height = (FuncInt.screenWidth * 122) / 4 / 81;
		for (ImageView image : images) {
			image.setOnClickListener(this);
			// The cast requires each thumbnail's parent to be a LinearLayout; otherwise it throws
			// ClassCastException.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image
					.getLayoutParams();
			lp.height = height;
			image.setLayoutParams(lp);
		}

		/* 根据全局配置设定界面背景 */
		rootLayout.setBackgroundResource(Conf.getBackgroundResource());
		/* 设置当前选中背景为白色 */
		images[currentBackgroundId].setBackgroundResource(R.color.white);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The preview only changed this screen, so closing here leaves the stored background
		// unchanged.
		case R.id.titlebar_left_button:
			finish();
			break;

		case R.id.titlebar_right_button:
			// Both the stored setting and the in-memory Conf value are updated, so later screens
			// read the new id without reloading.
			List.setBackground(currentBackgroundId);// 保存当前选择的背景配置
			Conf.BACKGROUND_ID = currentBackgroundId;
			// The result code 5000 tells the caller that the background was changed.
			setResult(5000);
			finish();
			break;

		case R.id.background_testbg1:
			setBackground(0);
			break;

		case R.id.background_testbg2:
			setBackground(1);
			break;

		case R.id.background_testbg3:
			setBackground(2);
			break;

		case R.id.background_testbg4:
			setBackground(3);
			break;
		default:
			break;
		}
	}

	/**
	 * 设置背景图片
	 * 
	 * @param id
	 */
	private void setBackground(int id) {
		// Tapping the already selected thumbnail does nothing; otherwise the highlight moves from
		// the old index to the new one.
		if (id != currentBackgroundId) {
			images[currentBackgroundId].setBackgroundColor(Color.TRANSPARENT);
			images[id].setBackgroundColor(Color.WHITE);
			// The transition fades from the old background image to the new one over 500 ms.
			TransitionDrawable animation = new TransitionDrawable(
					new Drawable[] {
							this.getResources().getDrawable(
									Conf.BACKGROUNDS[currentBackgroundId]),
							this.getResources().getDrawable(
									Conf.BACKGROUNDS[id]) });
			rootLayout.setBackgroundDrawable(animation);
			animation.startTransition(500);

			// Updated last, because the lines above still need the old id for the highlight and
			// the fade's first layer.
			currentBackgroundId = id;
		}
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

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.brighten_enlarge,
				R.anim.push_bottom_out);
	}
}
