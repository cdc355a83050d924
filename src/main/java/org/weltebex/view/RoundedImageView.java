/*
 * ImageView that draws its bitmap with rounded corners via WeltebexUtils when setRadius was given
 * a positive value. Otherwise it crops the bitmap to a circle whose diameter is the view width.
 * onDraw makes a copy of the drawable's bitmap on each draw and draws the result at the origin
 * without calling super.onDraw, so ImageView's own scaling matrix is not applied.
 */
package org.weltebex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.weltebex.util.WeltebexUtils;

public class RoundedImageView extends ImageView {

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int radius;

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        if (null == drawable) {
            return;
        }

        // Draws nothing before layout gives the view a size.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // The cast assumes a BitmapDrawable; any other drawable type throws ClassCastException
        // here.
        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        if (null == b) {
            return;
        }

        Bitmap bitmap = b.copy(Bitmap.Config.ARGB_8888, true);

        int w = getWidth();

        Bitmap roundBitmap;
        if (radius > 0) {
            roundBitmap = WeltebexUtils.getRoundedCornerBitmap(bitmap, radius);
        } else {
            roundBitmap = getCroppedBitmap(bitmap, w);
        }

        canvas.drawBitmap(roundBitmap, 0, 0, null);
    }

    /**
     * The radius argument is the side of the square output, which also sets the circle's diameter.
     * The bitmap is scaled when it is not already radius x radius, and then a centered square of
     * that side is taken from the longer dimension. For a 120 x 100 scaled bitmap and radius 100,
     * the source rect is (10, 0, 110, 100).
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int radius) {
        Bitmap sbmp;

        if (bitmap.getWidth() != radius || bitmap.getHeight() != radius) {
            sbmp = WeltebexUtils.getScaledBitmap(bitmap, radius);
        } else {
            sbmp = bitmap;
        }

        int sleft = 0;
        int stop = 0;
        int sright = radius;
        int sbottom = radius;

        if (sbmp.getWidth() > sbmp.getHeight()) {
            sleft = (sbmp.getWidth() - radius) / 2;
            sright = sleft + radius;
        } else {
            stop = (sbmp.getHeight() - radius) / 2;
            sbottom = stop + radius;
        }

        int roundPx;

        final int output_width = radius;
        final int output_height = radius;

        final Rect srcRect;
        final Rect desRect;

        final Bitmap output = Bitmap.createBitmap(output_width, output_height, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();

        final int left = 0, top = 0;

        desRect = new Rect(left, top, output_width, output_height);
        srcRect = new Rect(sleft, stop, sright, sbottom);

        roundPx = radius;

        paint.setAntiAlias(true);

        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Clears the canvas to transparent, so pixels outside the circle stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        // roundPx / 2 uses integer division. The opaque circle painted here works as a mask: with
        // SRC_IN, the next drawBitmap keeps bitmap pixels only where the circle was drawn.
        canvas.drawCircle(roundPx / 2 + 0.7f, roundPx / 2 + 0.7f, roundPx / 2 + 0.1f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(sbmp, srcRect, desRect, paint);

        return output;
    }

}
