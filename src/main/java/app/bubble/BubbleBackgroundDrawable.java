/*
 * Draws a two-layer bubble background. The bottom layer is drawn first, then tinted with one fill
 * color, then the top layer is drawn over it untinted. Bounds go to both layers so they stay
 * aligned, and padding comes only from the bottom layer.
 */
package app.bubble;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import res.BubbleDrawableIds;

class BubbleBackgroundDrawable extends Drawable {
    private final Drawable bottomLayer;
    private final Drawable topLayer;
    private int fillColor;

    public BubbleBackgroundDrawable(Resources resources) {
        fillColor = -1;

        bottomLayer = resources.getDrawable(BubbleDrawableIds.bottomLayerId);
        topLayer = resources.getDrawable(BubbleDrawableIds.topLayerId);
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void draw(Canvas canvas) {
        bottomLayer.draw(canvas);
        // SRC_IN keeps the fill color only where the canvas already has pixels, so the bottom
        // layer's shape is recolored and its transparent areas stay transparent; the top layer
        // comes after this so it is not tinted.
        canvas.drawColor(fillColor, PorterDuff.Mode.SRC_IN);
        topLayer.draw(canvas);
    }

    public int getOpacity() {
        return -3;
    }

    public boolean getPadding(Rect padding) {
        return bottomLayer.getPadding(padding);
    }

    public void setAlpha(int alpha) {
        throw new UnsupportedOperationException();
    }

    public void setBounds(int left, int top, int right, int bottom) {
        bottomLayer.setBounds(left, top, right, bottom);
        topLayer.setBounds(left, top, right, bottom);
    }

    public void setColorFilter(ColorFilter colorFilter) {
        throw new UnsupportedOperationException();
    }

    public void setBounds(Rect bounds) {
        bottomLayer.setBounds(bounds);
        topLayer.setBounds(bounds);
    }
}
