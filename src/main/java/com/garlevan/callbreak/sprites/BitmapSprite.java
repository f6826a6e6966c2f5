package com.garlevan.callbreak.sprites;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A bitmap drawn with its top left corner at (x, y).
 */
public class BitmapSprite {

    protected int x;
    protected int y;
    protected Bitmap bitmap;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void draw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, x, y, null);
        }
    }

    /**
     * True when the point lies on the bitmap's rectangle.
     */
    public boolean contains(int px, int py) {
        return bitmap != null && px >= x && px < x + bitmap.getWidth() && py >= y && py < y + bitmap.getHeight();
    }
}
