/*
 * Shows a swipeable, zoomable gallery of image files passed in the "paths" extra, opening at the
 * "index" extra. Depending on the "isSendCardDelete" extra, the visible page can either be copied
 * into DCIM or deleted. Deleting also removes the picture from the shared PictureCard.pictureCard.
 * Pages are built by a PagerAdapter that reads pathStrings. Their bitmaps are decoded on a
 * background task and kept in an LruCache keyed by page position, so any change to pathStrings
 * must be followed by clearing the cache and rebuilding the adapter.
 */
package com.cydanix.android.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cydanix.android.R;
import com.cydanix.android.func.Func;
import com.cydanix.android.func.FuncFile;
import com.cydanix.android.func.FuncImg;
import com.cydanix.android.func.FuncInt;
import com.cydanix.android.unit.BaseActivity;
import com.cydanix.android.widget.HackyViewPager;
import com.cydanix.android.widget.edit.PictureCard;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class PicActivity extends BaseActivity
{
    private PagerAdapter pageAdapter;

    private HackyViewPager viewPager;

    /**
     * Position of the page on screen: seeded from the "index" extra, updated by onPageSelected and
     * stepped back after a delete; both buttons use it to pick the path.
     */
    private int currentSelect;

    /**
     * Paths in pager order; a page's position is its index here, so the adapter count and the
     * cache keys both follow this list.
     */
    private ArrayList<String> pathStrings = new ArrayList<String>();

    private Button btn_activity_pic_download;

    private Button btn_activity_pic_delete;
    
    /**
     * Decoded bitmaps keyed by pager position rather than by path, which is why a delete has to
     * empty it.
     */
    private LruCache<Integer, Bitmap> mMemoryCache;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic);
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
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // With a 64 MB heap, maxMemory is 65536 KB and cacheSize 8192 KB; a 1080x1920 ARGB_8888
        // bitmap has 4320 row bytes, so sizeOf counts it as 8100 KB and about one such image fits.
        mMemoryCache = new LruCache<Integer, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
  
        btn_activity_pic_download = (Button)findViewById(R.id.btn_activity_pic_download);
        btn_activity_pic_download.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The extension is the text after the last dot, e.g. "/a/b.jpg" gives "jpg"; a
                // path with no dot keeps the empty string, and the saved name then ends in a bare
                // dot.
                String fileExtensionName = "";
                
                int dotIndex = pathStrings.get(currentSelect).lastIndexOf('.');
                if (dotIndex > 0)
                {
                    fileExtensionName = pathStrings.get(currentSelect).substring(dotIndex + 1);
                }

                // The millisecond timestamp varies the name from click to click; the relative path
                // is resolved by FuncFile.getFile, whose result is also the path the toast
                // reports.
                String savePathString = "/DCIM/CydaNix_" + System.currentTimeMillis() + "." + fileExtensionName;

                File saveFile = FuncFile.getFile(savePathString);
                FuncFile.copyFile(new File(pathStrings.get(currentSelect)), FuncFile.getFile(savePathString));

                Func.toast(PicActivity.this, "图片保存在:" + saveFile.getAbsolutePath());
            }
        });

        btn_activity_pic_delete = (Button)findViewById(R.id.btn_activity_pic_delete);
        btn_activity_pic_delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // The toast is shown first, before the list and the shared card are changed.
                Func.toast(PicActivity.this, "删除成功！");

                // Deleting the only remaining picture closes the viewer instead of leaving an
                // empty pager.
                if (pathStrings.size() == 1)
                {
                    pathStrings.remove(currentSelect);

                    // Removing the same position from the card keeps its pictures in step with
                    // this list.
                    PictureCard.pictureCard.removePictureAtIndex(currentSelect);

                    finish();
                }
                else
                {
                    pathStrings.remove(currentSelect);
                    PictureCard.pictureCard.removePictureAtIndex(currentSelect);
                    
                    // Stepping back shows the picture before the deleted one, e.g. deleting
                    // position 2 of 3 leaves two paths and shows position 1; at position 0 the
                    // index stays and the former second picture slides into it.
                    if (currentSelect > 0)
                    {
                        currentSelect--;
                    }

                    // Cached bitmaps are keyed by position, which has shifted
                    mMemoryCache.evictAll();

                    // A new adapter makes the pager drop and re-create its pages from the
                    // shortened list; setCurrentItem has to follow because the pager starts a new
                    // adapter at its first page.
                    setPageAdapter();
                    viewPager.setCurrentItem(currentSelect);
                }
            }
        });
        viewPager = (HackyViewPager)findViewById(R.id.pic_viewpager);
        // Keeps currentSelect on the visible page so download and delete act on what the user
        // sees; the scroll callbacks are left empty.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageSelected(int arg0)
            {
                currentSelect = arg0;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {

            }

            @Override
            public void onPageScrollStateChanged(int arg0)
            {

            }
        });

        // The caller must supply the "paths" extra; copying it into the mutable list lets deletes
        // shrink it.
        String[] paths = getIntent().getStringArrayExtra("paths");
        for (int i = 0; i < paths.length; i++ )
        {
            pathStrings.add(paths[i]);
        }

        currentSelect = getIntent().getIntExtra("index", 0);

        // The extra picks the mode: true shows only delete, while false, also the value when it is
        // absent, shows only download.
        Boolean isSendCardDeleteBoolean = getIntent().getBooleanExtra("isSendCardDelete", false);

        if (isSendCardDeleteBoolean)
        {
            btn_activity_pic_download.setVisibility(View.GONE);
        }
        else
        {
            btn_activity_pic_delete.setVisibility(View.GONE);
        }

        setPageAdapter();
        viewPager.setCurrentItem(currentSelect);

    }
    
    /**
     * Called at start and after every delete; the pager then builds pages lazily as they come near
     * the screen.
     */
    private void setPageAdapter()
    {
        pageAdapter = new PagerAdapter()
        {
            @Override
            public int getCount()
            {
                return pathStrings.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int index)
            {

                // Each page is a fresh PhotoView filling the container, and the view itself is
                // returned as the page key that isViewFromObject compares.
                PhotoView photoView = new PhotoView(container.getContext());
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // A cache hit shows the bitmap at once; a miss starts a background decode that
                // sets the image later.
                Bitmap bitmap = mMemoryCache.get(index);
                if (bitmap == null) {
                    loadBitmap(index, photoView);
                }else {
                    photoView.setImageBitmap(bitmap);
                }
                
                
                return photoView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                // Only the view is removed; its bitmap stays in the cache for when the page comes
                // back.
                container.removeView((View)object);
            }
        };
        viewPager.setAdapter(pageAdapter);
    }
    
    /**
     * Checks the cache again and otherwise starts one BitmapWorkerTask for this page view, which
     * fills the view when decoding ends.
     */
    private void loadBitmap(int index, PhotoView imageView) {
        final Bitmap bitmap = getBitmapFromMemCache(index);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            task.execute(index);
        }
    }
    
    private void addBitmapToMemoryCache(Integer key, Bitmap bitmap) {
        // A null bitmap from a failed decode is skipped, since LruCache rejects null values; an
        // entry already cached for the key is kept rather than replaced.
        if (getBitmapFromMemCache(key) == null&&bitmap!=null) {
            mMemoryCache.put(key, bitmap);
        }
    }
    
    private Bitmap getBitmapFromMemCache(Integer key) {
        return mMemoryCache.get(key);
    }
    
    /**
     * Decodes the file at one position off the main thread and hands the bitmap to the page view
     * it was created for.
     */
    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private PhotoView mPhotoView;
        // The list as the page found it, since a delete shifts pathStrings meanwhile
        private final ArrayList<String> mPaths = new ArrayList<String>(pathStrings);
        /**
         * Set in the background step and read back in onPostExecute as the cache key.
         */
        private int mIndex;

        public BitmapWorkerTask(PhotoView photoView) {
            mPhotoView = photoView;
        }
        @Override
        protected Bitmap doInBackground(Integer... params) {
            mIndex = params[0];
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // 根据图片大小，分辨率，设置缩放大小
            options.inSampleSize = FuncImg.calculInSampleSize(FuncImg
                    .getBitmapWidthHeight(mPaths.get(params[0])), FuncInt.screenWidth,
                    FuncInt.statusBarHeight);
            Func.log("Bitmap decode path: " + mPaths.get(params[0]));
            return BitmapFactory.decodeFile(mPaths.get(params[0]), options);
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            // The cache is filled on the main thread, where deletes run, and only while the list
            // is the one the page decoded from.
            if (mPaths.equals(pathStrings)) {
                addBitmapToMemoryCache(mIndex, result);
            }
            // The image is shown even when it is not cached, so a page decoded before a delete
            // still displays its picture.
            mPhotoView.setImageBitmap(result);
            super.onPostExecute(result);
        }
    }

}
