/*
 * Collects up to six pictures in a grid, backed by a list of ImageViews and a parallel list of
 * file paths. Each picture is decoded down-sampled to the tile width. While fewer than six are
 * present, an add tile sits last and offers the camera or the gallery, using request codes chosen
 * from the card's index. Tapping a picture opens PicActivity on all paths and records this card in
 * pictureCard, so deletions can come back through removePictureAtIndex, which also updates List
 * and SendActivity's picture count.
 */
package com.cydanix.android.widget.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydanix.android.R;
import com.cydanix.android.activity.PicActivity;
import com.cydanix.android.activity.SendActivity;
import com.cydanix.android.func.Func;
import com.cydanix.android.func.FuncImg;
import com.cydanix.android.func.FuncInt;
import com.cydanix.android.storage.List;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of up to 6 pictures plus an add tile; pictureCard holds the card created or opened last.
 */
public class PictureCard extends RelativeLayout implements CardInterface,AdapterView.OnItemClickListener ,AdapterView.OnItemLongClickListener{
    private GridView               gridview;
    private ImageView              remove;
    public static PictureCard      pictureCard;
    private BaseAdapter            adapter;
    private ImageView              addMore;
    /**
     * Number of pictures, from 0 to 6. images holds count picture views, plus the add tile when
     * count is below 6.
     */
    private int                    count     = 0;
    private ArrayList<ImageView>   images    = new ArrayList<ImageView>(6);
    /**
     * Side of each square tile: a third of the screen width minus dp(40). For example, a 1080
     * screen with dp(40) at 120 gives 320.
     */
    private int                    width     = (FuncInt.screenWidth - FuncInt.dp(40)) / 3;
    /**
     * This card's position among the editor's picture cards, set through setIndex. It selects the
     * request codes and the stored card that List updates.
     */
    private int                    index;
    private static String[]        filePathColumn = { MediaStore.Images.Media.DATA };
    /**
     * Holds paths in the same order as the picture views in images, so one index addresses both
     * lists.
     */
    private ArrayList<String>      mPaths = new ArrayList<String>();
    public PictureCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    public PictureCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public PictureCard(Context context) {
        super(context);
        init();
    }
    public int getPicCount(){
        return count;
    }
    public void setIndex(int index){
        this.index = index;
    }
    @Override
    public int getType() {
        return CardInterface.TYPE_PIC;
    }
    private void init() {
        // Set by every new card and by a card whose picture is opened, for the viewer to delete from.
        pictureCard = this;
        LayoutInflater.from(getContext()).inflate(R.layout.widget_edit_picturecard, this);
        gridview = (GridView)findViewById(R.id.picturecard_gridview);
        gridview.setOnItemClickListener(this);
        remove = (ImageView)findViewById(R.id.picturecard_remove);
        gridview.setOnItemLongClickListener(this);
        remove.setOnLongClickListener(this);
        // Serves the prebuilt views in images unchanged and ignores convertView, so the grid shows
        // exactly that list.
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
        gridview.setAdapter(adapter);
        // One add tile is created and reused: it is taken out of images and appended again rather
        // than rebuilt.
        addMore = new ImageView(getContext());
        addMore.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addMore.setImageResource(R.drawable.card_photo_icon_add);
        // onItemClick recognises the tile by identity, and removeAddMore recognises it by this
        // tag.
        addMore.setTag("addMore");
        AbsListView.LayoutParams addMoreLayoutParams = new AbsListView.LayoutParams(width, width);
        addMore.setLayoutParams(addMoreLayoutParams);
    }

    public void setRemoveListener(OnClickListener l) {
        remove.setOnClickListener(l);
    }
    public void removeRemove() {
        remove.setVisibility(View.GONE);
    }
    /**
     * Adds a picture from a file path. Calls made after the sixth picture are ignored.
     */
    public void addPicture(String picpath) {
        if (count < 6) {
            // With no pictures yet, the add tile is not in the list. Otherwise it is taken off so
            // the new picture goes before it.
            if (count != 0) {
                images.remove(addMore);
            }
            mPaths.add(picpath);
            BitmapFactory.Options option = new BitmapFactory.Options();
            // Decodes at a sample size computed from the file's dimensions against the tile width,
            // so a large photo is not loaded at full size.
            option.inSampleSize = FuncImg.calculInSampleSize(FuncImg.getBitmapWidthHeight(picpath), width, width);
            Bitmap bitmap = BitmapFactory.decodeFile(picpath, option);
            ImageView image = new ImageView(getContext());
            image.setImageBitmap(bitmap);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(Color.parseColor("#CCCCCC"));
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, width);
            image.setLayoutParams(layoutParams);
            int pading = FuncInt.dp(2.5);
            image.setPadding(pading, pading, pading, pading);
            images.add(image);
            count++;
            // Trace: at count 0 the list becomes [picture, add]. The sixth call leaves six
            // pictures and no add tile.
            if (count != 6) {
                images.add(addMore);
            }
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Follows the same steps as the path version after turning the Uri into a file path.
     */
    public void addPicture(Uri uri) {
        if (count < 6) {
            if (count != 0) {
                images.remove(addMore);
            }
            String picpath = FuncImg.getPathFromUri(getContext(), uri);
            mPaths.add(picpath);
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = FuncImg.calculInSampleSize(FuncImg.getBitmapWidthHeight(picpath), width, width);
            Bitmap bitmap = BitmapFactory.decodeFile(picpath, option);
            ImageView image = new ImageView(getContext());
            image.setImageBitmap(bitmap);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(Color.parseColor("#CCCCCC"));
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, width);
            image.setLayoutParams(layoutParams);
            int pading = FuncInt.dp(2.5);
            image.setPadding(pading, pading, pading, pading);
            images.add(image);
            count++;
            if (count != 6) {
                images.add(addMore);
            }
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Drops the add tile only if it is the last item. It expects images to be non-empty.
     */
    public void removeAddMore() {
        Object tag = images.get(images.size() - 1).getTag();
        if (tag != null && images.get(images.size() - 1).getTag().equals("addMore")) {
            images.remove(images.size() - 1);
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * index is the picture's position in mPaths and images. The add tile is removed first so the
     * two lists line up.
     */
    public void removePictureAtIndex(int index) {
        if (count != 0) {
            images.remove(addMore);
        }
        // Removing the only picture is handed to SendActivity.RemoveAllPicture, and neither mPaths
        // nor count changes here.
        if(mPaths.size() == 1){
            ((SendActivity) this.getContext()).RemoveAllPicture(this);
        }else {
            mPaths.remove(index);
            images.remove(index);
            count--;
            // The stored list and the activity's count lose the same picture.
            List.removePictureFromExistCard(this.index, index);
            ((SendActivity) this.getContext()).picCount--;
            // Puts the add tile back at the end, since at least one slot is now free.
            if (count != 6) {
                images.add(addMore);
            }
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Integer.MAX_VALUE >> 2 keeps the size within the bits MeasureSpec leaves for it, while
     * AT_MOST lets the grid report its full height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // let the grid take its full height so all pictures are shown
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Compares by reference with the single add tile; any other tile is a picture.
        if (view == addMore) {
            Func.log("Add More...");
            String[] addMoreItems = {"拍照获取图片","图库获取图片"};
            new AlertDialog.Builder(getContext()).setTitle("选择方式")
            .setItems(addMoreItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the chosen row: 0 launches the camera and 1 the gallery.
                    switch (which) {
                        case 0:
                            // The timestamp is stored on the activity and also names the output
                            // file in its category folder, so the camera writes the photo to a
                            // known path.
                            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            ((SendActivity)getContext()).currentCameraPictureId = System.currentTimeMillis();
                            File photoFile = new File(((SendActivity)getContext()).category, ((SendActivity)getContext()).currentCameraPictureId +".jpg");
                            Uri output = Uri.fromFile(photoFile);
                            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,  output);
                            // Codes follow the card's index: index 1 to 5 gives 201 to 601, and
                            // any other index gives 101. Index 3, for example, gives 401.
                            int cameraRequestCode = 101;
                            switch(index){
                                case 1:cameraRequestCode = 201;break;
                                case 2:cameraRequestCode = 301;break;
                                case 3:cameraRequestCode = 401;break;
                                case 4:cameraRequestCode = 501;break;
                                case 5:cameraRequestCode = 601;break;
                                default:break;
                            }
                            ((Activity) getContext()).startActivityForResult(takePhotoIntent, cameraRequestCode);
                            break;
                        case 1:
                            Intent choosePhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // Gallery codes are the camera codes minus one: index 3 gives 400, and
                            // any index outside 1 to 5 gives 100.
                            int galleryRequestCode = 100;
                            switch(index){
                                case 1:galleryRequestCode = 200;break;
                                case 2:galleryRequestCode = 300;break;
                                case 3:galleryRequestCode = 400;break;
                                case 4:galleryRequestCode = 500;break;
                                case 5:galleryRequestCode = 600;break;
                                default:break;
                            }
                            ((Activity) getContext()).startActivityForResult(choosePhotoIntent, galleryRequestCode);
                            break;

                        default:
                            break;
                    }
                }
            }).show();
        } else {
            Intent intent = new Intent(getContext(),PicActivity.class);
            // Copies mPaths into an array for the intent. The tapped grid position equals the path
            // index because the add tile is always last.
            String[] array = new String[mPaths.size()];
            for(int i = 0 ; i < array.length; i++){
                array[i] = mPaths.get(i);
            }
            intent.putExtra("paths",array);
            intent.putExtra("index",position);
            intent.putExtra("isSendCardDelete",true);
            // Set again here because another card may have been created since this one.
            pictureCard = this;
            getContext().startActivity(intent);
        }
    }
    @Override
    public boolean onLongClick(View view) {
        // Only the remove icon registers this listener; long clicks on pictures arrive through
        // onItemLongClick.
        if(view.equals(remove))
        {
            ((SendActivity) this.getContext()).isRemoveStateCount--;
            remove.setVisibility(View.GONE);
        }
        return true;
    }
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The count grows only when remove was hidden, so it matches the removes showing.
        if (remove.getVisibility() != View.VISIBLE)
            ((SendActivity) this.getContext()).isRemoveStateCount++;
        remove.setVisibility(View.VISIBLE);
        return true;
    }
}
