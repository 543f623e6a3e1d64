/*
 * A grid that shows one to six pictures as square, center-cropped cells in a white padded box with
 * a 10 dp top margin. setPic picks the column count and cell width from the number of paths,
 * decodes each file at a reduced sample size and appends the views for the adapter to serve.
 * onMeasure lets the grid grow to its full content height inside a scrolling parent. Tapping a
 * cell opens PicActivity with all the paths and the tapped index.
 */
package com.cydanix.android.widget.show;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydanix.android.activity.PicActivity;
import com.cydanix.android.func.Func;
import com.cydanix.android.func.FuncImg;
import com.cydanix.android.func.FuncInt;

import java.util.ArrayList;

public class PictureCard extends GridView implements OnItemClickListener {

	private ArrayList<ImageView> images;
	private BaseAdapter adapter;
	/**
	 * Kept for onItemClick, which passes the whole array to PicActivity.
	 */
	private String[] mPaths;
	
	public PictureCard(Context context) {
		super(context);
		init();
	}

	public PictureCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PictureCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		this.setOverScrollMode(OVER_SCROLL_NEVER);
		// LinearLayout params assume the parent is a LinearLayout; the top margin is 10 dp.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.setMargins(0, FuncInt.dp(10), 0, 0);
		this.setLayoutParams(lp);
		this.setBackgroundColor(Color.WHITE);
		int padding = FuncInt.dp(5);
		this.setHorizontalSpacing(padding);
		this.setVerticalSpacing(padding);
		this.setPadding(padding, padding, padding, padding);
		// A transparent selector means no highlight is drawn over a pressed cell.
		this.setSelector(android.R.color.transparent);
		images = new ArrayList<ImageView>();
		adapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return images.get(position);
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return images.get(position);
			}
			
			@Override
			public int getCount() {
				return images.size();
			}
		};
		this.setAdapter(adapter);
	}
	
	// Let the grid take the full height of its content so it can sit inside a scrolling parent
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The top two bits of a MeasureSpec hold the mode, so shifting right by 2 gives the
		// largest size that fits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
	
	public void setPic(String[] path){
		mPaths = path;
		int width = 0;
		Func.log("插入图片卡片，数量为" + path.length);
		// Each formula takes a 10 dp margin on each side plus a 5 dp gap before every column and
		// after the last, e.g. 3 pictures on a 1080 px screen at 3x density give (1080 - 60 -
		// 4*15)/3 = 320 px.
		if(path.length == 1 || 
			path.length == 2 || 
			path.length == 3){
			this.setNumColumns(path.length);
			width = (FuncInt.screenWidth - FuncInt.dp(20) - (path.length + 1)*FuncInt.dp(5)) / path.length;
		}
		else if(path.length == 4){
			this.setNumColumns(2);
			width = (FuncInt.screenWidth - FuncInt.dp(35)) / 2;
		}
		else if(path.length == 5 || 
				path.length == 6){
			this.setNumColumns(3);
			width = (FuncInt.screenWidth - FuncInt.dp(40)) / 3;
		}
		// For any other count, width stays 0 and the column count keeps its earlier value.
		for(int i = 0;i < path.length;i++){
			ImageView image = new ImageView(getContext());
			BitmapFactory.Options option = new BitmapFactory.Options(); 
			// The sample size comes from FuncImg.calculInSampleSize, using the file's dimensions
			// and the square cell size as the target.
			option.inSampleSize = FuncImg.calculInSampleSize(FuncImg.getBitmapWidthHeight(path[i]), width, width);
			Bitmap bitmap = BitmapFactory.decodeFile(path[i], option);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setImageBitmap(bitmap);
			image.setBackgroundColor(Color.GRAY);
			// The images are kept non-focusable so the grid, not the image, handles item clicks.
			image.setFocusable(false);
			image.setFocusableInTouchMode(false);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width,width);
			image.setLayoutParams(lp);
			images.add(image);
		}
		adapter.notifyDataSetChanged();
		// Click handling is only turned on once pictures exist, so mPaths is set by then.
		setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getContext(), PicActivity.class);
		intent.putExtra("paths", mPaths);
		intent.putExtra("index", position);
		// false is passed as the isSendCardDelete extra when PicActivity is opened from this grid.
		intent.putExtra("isSendCardDelete", false);
		getContext().startActivity(intent);
	}
}
