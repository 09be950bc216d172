/*
 * Sizes an ImageView so that its box follows the drawable's intrinsic aspect ratio, with the
 * available width, the available height or both as the driving side, chosen by the aspectMode
 * attribute read once in the constructor. Before scaling, onMeasure can cap the content box
 * against an ancestor found by id, scaled by widthRatio and heightRatio, using that ancestor's
 * fixed layout size or else its last measured size. The result is passed to ImageView.onMeasure as
 * EXACTLY specs; with no drawable, no mode bit or no usable intrinsic size, the incoming specs
 * pass through unchanged.
 */
package com.mivorio.dev850235.app1034170;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Both flags can be true at once, and then the drawable is fitted inside both sides; with
     * neither set, onMeasure only defers to ImageView.
     */
    private final boolean widthDriven;
    private final boolean heightDriven;
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Holds -1 when the ratioParent attribute is absent, which turns the ancestor lookup off.
     */
    private final int ratioParentId;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // bit 1 = width driven, bit 2 = height driven
        widthDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x1) == 1;
        heightDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x2) == 2;
        // id of another view in the view tree against which the
        // aspect ratio is to be applied.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        // Both ratios default to 1, and while both are exactly 1 the ancestor cap is skipped even
        // when ratioParentId is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // The TypedArray goes back to the pool here, so every attribute must be read above this
        // line.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The spec mode is ignored: the size part is treated as the available space whatever the
        // mode.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // w and h are the content box, for example 400 wide minus 16 + 16 padding gives w = 368.
        double w = widthSize - paddingWidth;
        double h = heightSize - paddingHeight;

        if (this.ratioParentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Walks up until the id matches or a parent that is not a View, such as the view
            // root, ends the walk.
            for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
                final View parent = (View) p;
                final int id = parent.getId();
                if (id == this.ratioParentId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double parentWidth = parent.getMeasuredWidth();
                        double parentHeight = parent.getMeasuredHeight();

                        // MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed pixel size
                        // replaces the measured size, which may come from an earlier layout pass.
                        if(lp.width > 0) {
                            parentWidth = lp.width;
                        }
                        if(lp.height > 0) {
                            parentHeight = lp.height;
                        }

                        // Example: ancestor 1000 wide, widthRatio 0.5, padding 32 gives a cap of
                        // 468, so a w of 600 drops to 468; a cap never enlarges w or h, and a cap
                        // of zero or less is ignored.
                        parentWidth = parentWidth * this.widthRatio - paddingWidth;
                        parentHeight = parentHeight * this.heightRatio - paddingHeight;

                        // at most the aspect-ratio of the parent
                        if (parentWidth > 0.0 && w > parentWidth) {
                            w = parentWidth;
                        }
                        if (parentHeight > 0.0 && h > parentHeight) {
                            h = parentHeight;
                        }
                    }
                    // Only the nearest matching ancestor counts; if its LayoutParams are null the
                    // walk still stops, with no cap.
                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if (null != d) {
            // Scales uniformly by the smaller factor so the image fits w by h; drawable 200x100
            // with w = 368 and h = 300 gives factors 1.84 and 3, so 368x184 plus padding, with +
            // 0.5 rounding to nearest.
            if (this.widthDriven && this.heightDriven) {
                double newWidth = d.getIntrinsicWidth();
                double newHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, leaving no ratio to apply.
                if (newWidth > 0.0 && newHeight > 0.0) {
                    double factor = Math.min(Math.abs(w / newWidth), Math.abs(h / newHeight));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (newWidth * factor + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (newHeight * factor + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (this.widthDriven) {
                // The width spec passes through unchanged while the height follows w, which may
                // already be capped: w = 368 on a 200x100 drawable gives 184 plus vertical
                // padding.
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0.0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(paddingHeight + (int) (w * intrinsicHeight / intrinsicWidth + 0.5), MeasureSpec.EXACTLY));
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (this.heightDriven) {
                // Mirror of the width-driven case: h sets the height and the width is derived from
                // the drawable's width-to-height ratio.
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0.0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    super.onMeasure(MeasureSpec.makeMeasureSpec(paddingWidth+ (int) (h * intrinsicWidth / intrinsicHeight + 0.5), MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
        }

        // Reached when there is no drawable or neither mode bit is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
