/*
 * Circular progress ring drawn in a square region of the view, with a pulsing arrow image in the
 * middle and a percentage label. setProgress and setMaxProgress only store values. onDraw computes
 * the sweep from them and ends by invalidating itself, so the view redraws frame after frame and
 * picks up new values on the next frame. The arrow's alpha is animation state kept in fields
 * between frames.
 */
package com.cydanix.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cydanix.android.R;
import com.cydanix.android.func.FuncInt;

public class CircleProgressBar extends View {

    // 最大进度  
    private int maxProgress = 100;

    // 当前进度  
    private int progress = 0;

    // 线条宽度  
    private int progressStrokeWidth = FuncInt.dp(10);

    // 画圆所在的距形区域  
    RectF oval;

    Paint paint;

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CircleProgressBar(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        oval = new RectF();
        paint = new Paint();
        paint.setAntiAlias(true);  // 设置画笔为抗锯齿  
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Uses the shorter side as both dimensions so the arc stays circular; a 300x400 view draws
        // in a 300x300 box.
        if (width != height) {
            int min = Math.min(width, height);
            width = min;
            height = min;
        }

        canvas.drawColor(Color.TRANSPARENT);  // 设置画布背景为透明  

        // 设置画笔相关属性  
        paint.setStrokeWidth(progressStrokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        // Insets by half the stroke because a stroke is centred on its path; this way the ring's
        // outer edge lands on the box edge.
        oval.left = progressStrokeWidth / 2;  // 左上角x  
        oval.top = progressStrokeWidth / 2;
        // 画圆所在的距形区域  
        oval.right = width - progressStrokeWidth / 2;  // 右下角x  
        oval.bottom = height - progressStrokeWidth / 2;

        // The cast comes before the division so integer progress is not truncated to zero; 25 of
        // 100 gives 90 degrees.
        float swipeProgress = (float) progress / maxProgress * 360;

        // Shifts down to centre the square box when the view is taller than wide; a 300x400 view
        // shifts by 200 - 150 = 50, and a wider view shifts by 0.
        canvas.translate(0, getHeight() / 2 - height / 2);
        paint.setColor(Color.argb(128, 0, 0, 0));
        // The dark arc covers the rest of the circle, starting where the bright arc ends; -90 puts
        // the start at twelve o'clock, since 0 degrees is three o'clock.
        canvas.drawArc(oval, swipeProgress -90, 360 - swipeProgress, false, paint);  // 根据进度画圆弧  
        paint.setColor(Color.argb(128, 255, 255, 255));
        canvas.drawArc(oval, -90, swipeProgress, false, paint);  // 根据进度画圆弧  

        Bitmap arrow = BitmapFactory.decodeResource(getResources(), R.drawable.download_arrow);
        // Draws the arrow at the current pulse alpha, then steps it by 5. Because 255 is a
        // multiple of 5, the value hits 255 and 0 exactly, so the equality checks reverse
        // direction: 51 frames to fade out, then 51 to fade back in.
        paint.setAlpha(alpha);
        canvas.drawBitmap(arrow, (width - arrow.getWidth()) / 2, (height - arrow.getHeight()) / 2, paint);
        if (alphaIncrease) {
            alpha = alpha + 5;
        } else {
            alpha = alpha - 5;
        }
        if (alpha == 255) {
            alphaIncrease = false;
        } else if (alpha == 0) {
            alphaIncrease = true;
        }
        paint.setAlpha(255);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);

        String text = progress + "%";
        int textHeight = FuncInt.dp(35);
        paint.setTextSize(textHeight);
        int textWidth = (int) paint.measureText(text, 0, text.length());
        paint.setStyle(Paint.Style.FILL);
        // Undoes the earlier vertical shift so the text is placed against the full view height,
        // with its baseline 35dp above the bottom.
        canvas.translate(0, height / 2 - getHeight() / 2);
        canvas.drawText(text, width / 2 - textWidth / 2, getHeight() - textHeight, paint);  // 画出进度百分比  
        // Requests another frame unconditionally; this drives the arrow pulse.
        invalidate();
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Pulse state for the arrow; it starts fully opaque and fades first.
     */
    int alpha = 255;
    boolean alphaIncrease = false;
}
