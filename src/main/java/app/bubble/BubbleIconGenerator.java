/*
 * Renders a bubble-shaped marker icon into a bitmap from an inflated layout whose first child is a
 * RotationLayout holding the content. The style, color and content setters change the shared
 * container and text view. makeIcon then measures the container at its natural size, lays it out,
 * and draws it onto a new bitmap, turned by quarter turns according to the rotation field. The
 * background is one BubbleBackgroundDrawable reused across calls, so a color change affects later
 * icons but not bitmaps already returned.
 */
package app.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.maps.android.ui.RotationLayout;

import res.BubbleLayoutIds;
import res.BubbleViewIds;
import res.RotationIds;

public class BubbleIconGenerator {
    private final Context context;
    private BubbleBackgroundDrawable backgroundDrawable;
    private RotationLayout rotationLayout;
    private ViewGroup container;
    private View contentView;
    private TextView textView;
    private int rotation;
    private float anchorU = 0.5F;
    private float anchorV = 1.0F;

    public BubbleIconGenerator(Context context) {
        this.context = context;
        this.backgroundDrawable = new BubbleBackgroundDrawable(context.getResources());
        this.container = (ViewGroup) LayoutInflater.from(context).inflate(BubbleLayoutIds.bubbleLayoutId, null);
        // The layout's first child must be a RotationLayout; any other view there makes this cast
        // throw ClassCastException.
        this.rotationLayout = (RotationLayout) this.container.getChildAt(0);
        // Until setContentView replaces the content, the content view and the text view are the
        // same view, found by id.
        this.contentView = this.textView = (TextView) this.rotationLayout.findViewById(BubbleViewIds.textViewId);
        // Style 1 matches no case in either mapper, so it gets the default color and the default
        // text appearance.
        this.setStyle(1);
    }

    /**
     * Only styles 3 to 7 have their own color; every other value, including 1, falls to the
     * default.
     */
    private static int styleToColor(int style) {
        switch (style) {
            case 3:
                return -3407872;
            case 4:
                return -16737844;
            case 5:
                return -10053376;
            case 6:
                return -6736948;
            case 7:
                return -30720;
            default:
                return -1;
        }
    }

    /**
     * Styles 3 to 7 share one text appearance id, and every other style gets the other one; for
     * example, style 4 gets rotatedRotationId.
     */
    private static int styleToTextAppearance(int style) {
        switch (style) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return RotationIds.rotatedRotationId;
            default:
                return RotationIds.defaultRotationId;
        }
    }

    public Bitmap makeIcon() {
        // An UNSPECIFIED spec puts no limit on size, so the container reports the size its content
        // wants.
        int unspecifiedMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.container.measure(unspecifiedMeasure, unspecifiedMeasure);
        int measuredWidth = this.container.getMeasuredWidth();
        int measuredHeight = this.container.getMeasuredHeight();
        // Children must be laid out before draw; otherwise they would have no positions and would
        // not render where expected.
        this.container.layout(0, 0, measuredWidth, measuredHeight);
        int w = measuredWidth;
        int h = measuredHeight;
        // A quarter turn swaps the bitmap's width and height
        if (this.rotation == 1 || this.rotation == 3) {
            w = this.container.getMeasuredHeight();
            h = this.container.getMeasuredWidth();
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0);
        Canvas canvas = new Canvas(bitmap);
        // Example for rotation 1 with a container measured at 100x40: the bitmap is 40x100, and
        // rotating by 90 then translating by w=40 maps the point (x,y) to (40-y, x), which fills
        // the bitmap exactly. Rotation 3 maps it to (y, h-x), and any other value draws with no
        // transform.
        switch (this.rotation) {
            case 1:
                canvas.translate((float) w, 0.0F);
                canvas.rotate(90.0F);
                break;
            case 2:
                canvas.rotate(180.0F, (float) (w / 2), (float) (h / 2));
                break;
            case 3:
                canvas.translate(0.0F, (float) h);
                canvas.rotate(270.0F);
        }

        this.container.draw(canvas);
        return bitmap;
    }

    /**
     * When the current content has no TextView, the text is ignored and the icon is drawn from the
     * content as it stands.
     */
    public Bitmap makeIconWithText(CharSequence text) {
        if (this.textView != null) {
            this.textView.setText(text);
        }

        return this.makeIcon();
    }

    /**
     * The drawable's padding is copied to the container so the content sits inside the bubble; a
     * null background resets the padding to zero.
     */
    public void setBackgroundDrawable(Drawable backgroundDrawable) {
        this.container.setBackgroundDrawable(backgroundDrawable);
        if (backgroundDrawable != null) {
            Rect rect = new Rect();
            backgroundDrawable.getPadding(rect);
            this.container.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        } else {
            this.container.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * This changes the shared drawable in place, and setting it again reapplies its padding to the
     * container.
     */
    public void setBackgroundColor(int color) {
        this.backgroundDrawable.setFillColor(color);
        this.setBackgroundDrawable(this.backgroundDrawable);
    }

    /**
     * The text view is looked up again in the new content and becomes null when no TextView has
     * that id, which turns the text setters into no-ops.
     */
    public void setContentView(View contentView) {
        this.rotationLayout.removeAllViews();
        this.rotationLayout.addView(contentView);
        this.contentView = contentView;
        View textView = this.rotationLayout.findViewById(BubbleViewIds.textViewId);
        this.textView = textView instanceof TextView ? (TextView) textView : null;
    }

    public void setStyle(int style) {
        this.setBackgroundColor(styleToColor(style));
        this.applyTextAppearance(this.context, styleToTextAppearance(style));
    }

    public void setTextStyle(int id) {
        this.applyTextAppearance(this.context, id);
    }

    /**
     * Does nothing when the current content has no TextView.
     */
    public void applyTextAppearance(Context context, int id) {
        if (this.textView != null) {
            this.textView.setTextAppearance(context, id);
        }
    }
}
