/*
 * Draws the current drawable as a circle. onDraw turns the drawable into a bitmap, scales it until
 * it covers the circle, centers it, and paints a circle with a bitmap shader. The bitmap is cached
 * in mBitmap and rebuilt only when getDrawable returns a different object; onDraw is the only
 * place that fills these fields.
 */
package com.evrelio.android.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片（如头像）：图片按 center crop 缩放后裁成圆形
 */
public class CircleImageView extends ImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private Drawable mDrawable;
    private Bitmap mBitmap;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so only the circle below is drawn.
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn while there is no drawable or while padding leaves no room.
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        // 图片换了才重新取位图
        if (drawable != mDrawable) {
            mDrawable = drawable;
            // The cache is rebuilt on drawable identity only; the size passed in is used just for
            // drawables without an intrinsic size.
            mBitmap = toBitmap(drawable, width, height);
        }
        if (mBitmap == null) {
            return;
        }

        float radius = Math.min(width, height) / 2f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        int bitmapWidth = mBitmap.getWidth();
        int bitmapHeight = mBitmap.getHeight();
        // Taking the larger ratio makes the bitmap cover the diameter on both axes, like center
        // crop. Example: radius 50 and a 400x200 bitmap give max(0.25, 0.5) = 0.5, so the image
        // becomes 200x100 and its height just fills the circle.
        float scale = Math.max(radius * 2 / bitmapWidth, radius * 2 / bitmapHeight);
        mMatrix.setScale(scale, scale);
        // Shifts the scaled bitmap so its center lands on the circle's center, padding included.
        mMatrix.postTranslate(cx - bitmapWidth * scale / 2, cy - bitmapHeight * scale / 2);

        BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(mMatrix);
        mPaint.setShader(shader);
        canvas.drawCircle(cx, cy, radius, mPaint);
    }

    private static Bitmap toBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable's own bitmap is used directly; if it has none, the null makes
            // onDraw skip drawing.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // 没有固有尺寸的图片（如纯色）按控件大小绘制
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
