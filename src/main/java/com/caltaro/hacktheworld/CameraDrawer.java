/*
 * Shows the latest character picture. setNewBitmap stores the bitmap that FrameTask renders and
 * invalidates the view, and onDraw stretches that bitmap over the whole view without keeping its
 * aspect ratio. Until a bitmap is set, or after releaseCamera clears it, the view is painted black
 * with a centred loading message.
 */
package com.caltaro.hacktheworld;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraDrawer extends SurfaceView {

    public Bitmap bitmap = null;
    Paint textPaint;
    String loadingText;
    /**
     * Reused on every draw so onDraw allocates nothing; only right and bottom are updated, and
     * left and top stay 0.
     */
    private Rect srcRect = new Rect(0, 0, 0, 0);
    private Rect dstRect = new Rect(0, 0, 0, 0);

    public CameraDrawer(Context context) {
        super(context);
        initPaint();
    }

    public CameraDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CameraDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        loadingText = getResources().getString(R.string.loading_camera_);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        // 25 dp converted to pixels, so the message has the same physical size at any screen
        // density.
        textPaint.setTextSize(dpToPx(25));
        textPaint.setTextAlign(Align.CENTER); //centered
        setWillNotDraw(false); //needed so that onDraw is called
        SurfaceHolder sh = getHolder();
        sh.setFormat(PixelFormat.TRANSLUCENT);
    }

    private int dpToPx(int dp) {
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, r.getDisplayMetrics());
        return px;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap != null) {
            srcRect.right = bitmap.getWidth();
            srcRect.bottom = bitmap.getHeight();
            dstRect.right = getWidth();
            dstRect.bottom = getHeight();
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);

        } else {
            canvas.drawColor(Color.BLACK);
            // With centre alignment, x is the text's midpoint; y is the baseline, so the text sits
            // just above the vertical centre.
            canvas.drawText(loadingText, getWidth() / 2, getHeight() / 2, textPaint);
        }
    }

    public void setNewBitmap(Bitmap newBitmap) {
        bitmap = newBitmap;
        invalidate(); //tell the system to perform ONDRAW
    }
}
