/*
 * Static helpers that turn app icon data into new bitmaps: decoding stored image bytes, shrinking
 * a drawable's bitmap in quarter steps, stamping a check-mark resource over an icon, and drawing a
 * colourless copy. Each call builds and returns its own bitmap, and the helpers share no state.
 */
package com.valdaza.app.manager.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class AppIcon {

    /**
     * Decodes the bytes at full resolution, since a sample size of 1 skips no pixels, and gives
     * the decoder a 12 KB scratch buffer. BitmapFactory returns null when the bytes are not a
     * decodable image, and a null array fails on image.length.
     */
    public static Bitmap bitmap(byte[] image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inPurgeable = true;
        options.inDither = false;
        options.inInputShareable = true;
        options.inTempStorage = new byte[12 * 1024];
        return BitmapFactory.decodeByteArray(image, 0, image.length, options);
    }

    /**
     * Draws the icon and then the decoded check resource at the top-left corner, so the check sits
     * on top. For icons taller than 73px the new canvas is 75% of the icon's size, so a 96x96 icon
     * gives 72x72, and the icon is drawn onto it unscaled.
     */
    public static Bitmap drawCheck(Resources res, Bitmap icon, int checkID) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inPurgeable = true;
        options.inDither = false;
        options.inInputShareable = true;
        options.inTempStorage = new byte[12 * 1024];
        int height = icon.getHeight();
        int width = icon.getWidth();
        if (height > 73) {
            height = (int) (height - height * 0.25);
            width = (int) (width - width * 0.25);
        }
        Bitmap iconWithCheck = Bitmap.createBitmap(width, height, icon.getConfig());
        Bitmap checkBitmap = BitmapFactory.decodeResource(res, checkID, options);
        Canvas canvas = new Canvas(iconWithCheck);
        canvas.drawBitmap(icon, 0, 0, null);
        canvas.drawBitmap(checkBitmap, 0, 0, null);
        return iconWithCheck;
    }

    public static Bitmap scale(Drawable icon) {
        // The drawable must be a BitmapDrawable, or this cast throws ClassCastException.
        Bitmap image = ((BitmapDrawable) icon).getBitmap();
        int height = 0, width = 0;
        height = image.getHeight();
        width = image.getWidth();
        // Shrink by a quarter at most three times while taller than 75px
        if (height > 75) {
            height = (int) (height - height * 0.25);
            width = (int) (width - width * 0.25);
            if (height > 75) {
                height = (int) (height - height * 0.25);
                width = (int) (width - width * 0.25);
                if (height > 75) {
                    height = (int) (height - height * 0.25);
                    width = (int) (width - width * 0.25);
                }
            }
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * A saturation of 0 maps each pixel's RGB to an equal grey of the same luminance and keeps
     * alpha. The result has the original's size and config.
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, bmpOriginal.getConfig());
        Canvas canvas = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }

}
