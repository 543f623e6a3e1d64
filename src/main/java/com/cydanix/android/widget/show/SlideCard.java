/*
 * Shows a set of image files as swipeable pages with a dot indicator, and turns the page every
 * four seconds. setPic decodes each file at a reduced size into an ImageView and adds it to the
 * images list, which the inline PagerAdapter serves directly. It then notifies the adapter and
 * starts the auto-scroll loop on the Handler. Tapping any image opens PicActivity with the whole
 * path array. onDetachedFromWindow cancels the pending scroll.
 */
package com.cydanix.android.widget.show;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydanix.android.R;
import com.cydanix.android.activity.PicActivity;
import com.cydanix.android.func.Func;
import com.cydanix.android.func.FuncImg;
import com.cydanix.android.func.FuncInt;
import com.cydanix.android.widget.SmartViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class SlideCard extends RelativeLayout{
	private SmartViewPager viewPager;
	private CirclePageIndicator viewPagerIndicator;
	private Handler handler;
	private Runnable autoScroll;
	private static final long ANIM_VIEWPAGER_DELAY = 4000;
	private PagerAdapter adapter;
	/**
	 * The adapter's only data source: getCount, instantiateItem and destroyItem all index into it,
	 * so page positions equal list indices.
	 */
	private ArrayList<ImageView> images;
	/**
	 * Kept in a field so every image's click listener sends the full path array, not just the
	 * tapped file.
	 */
	private String[] mPaths;
	public SlideCard(Context context) {
		super(context);
		init();
	}
	
	public SlideCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.widget_show_slidecard, this);
		viewPager = (SmartViewPager) findViewById(R.id.slidecard_viewpager);

		viewPagerIndicator = (CirclePageIndicator) findViewById(R.id.slidecard_viewpagerindicator);
		images = new ArrayList<ImageView>();
		adapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return images.size();
			}
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns the ImageView itself as the page key, so an identity
				// check is enough.
				return arg0 == arg1;
			}
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Adds a prebuilt view instead of inflating one. A view can have only one parent,
				// so destroyItem must remove it before the pager can add it again.
				container.addView(images.get(position));
				return images.get(position);
			}
			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView(images.get(position));
			}
		};
		viewPager.setAdapter(adapter);
		viewPagerIndicator.setViewPager(viewPager);
		handler = new Handler();
		// Advances one page per tick, wrapping back to the first page
		autoScroll = new Runnable() {
			@Override
			public void run() {
				// With three images the pages go 0, 1, 2, 0. With one image, index 0 is also the
				// last, so the pager stays on page 0.
				if(viewPager.getCurrentItem() == images.size()-1){
					viewPager.setCurrentItem(0);
				}else{
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
				}
				// Reposts itself, so the loop runs until the card leaves the window.
				handler.postDelayed(this, ANIM_VIEWPAGER_DELAY);
			}
		};
	}
	
	public void setPic(String[] path){
		mPaths = path;
		Func.log("插入滑动图片卡片，数量为"+path.length);
		for(int i=0; i<path.length; i++){
			ImageView image = new ImageView(getContext());
			// Width is the screen width less 30dp and height is a fixed 190dp. These sizes also
			// set the decode target below.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(FuncInt.screenWidth-FuncInt.dp(30), FuncInt.dp(190));
			image.setLayoutParams(lp);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The sample size comes from the file's own dimensions and the card size. A value of N
			// decodes the bitmap at 1/N width and height instead of full size.
			options.inSampleSize = FuncImg.calculInSampleSize(FuncImg.getBitmapWidthHeight(path[i]), lp.width, lp.height);
			Bitmap bitmap = BitmapFactory.decodeFile(path[i], options);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setImageBitmap(bitmap);
			// The gray shows when decodeFile returns null for an unreadable file.
			image.setBackgroundColor(Color.GRAY);
			image.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), PicActivity.class);
					intent.putExtra("paths", mPaths);
					getContext().startActivity(intent);
				}
			});
			images.add(image);
		}
		// Must come after the list grows, so the pager and indicator pick up the new page count.
		adapter.notifyDataSetChanged();
		// The first page turn happens one full delay after loading.
		handler.postDelayed(autoScroll, ANIM_VIEWPAGER_DELAY);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Without this, the self-reposting Runnable would keep running and keep this view
		// referenced after it leaves the screen.
		handler.removeCallbacks(autoScroll);
	}
	
}
