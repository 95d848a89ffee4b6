/*
 * Sizes an image view from its drawable's aspect ratio. The constructor reads from XML which sides
 * to constrain, an optional ancestor id and two ratios. onMeasure first shrinks the available
 * content size to a fraction of that ancestor's size, then works out the free side from the
 * drawable's proportions and passes exact specs to ImageView. With no drawable, no usable
 * intrinsic size or no constrain flag, it measures like a plain ImageView.
 */
package com.lannerel.guccimane;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that keeps the aspect ratio of its drawable, optionally clamped to a ratio of the
 * size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Set by bit 1 of aspectConstrain; on its own it keeps the given width and derives the height
     * from it.
     */
    private final boolean constrainWidth;
    /**
     * Set by bit 2; on its own it keeps the given height and derives the width from it. When both
     * bits are set, the image is fitted inside both bounds.
     */
    private final boolean constrainHeight;
    /**
     * View.NO_ID means there is no anchor view. Both ratios default to 1.
     */
    private final int ratioAnchorId;
    /**
     * Scales the anchor's width into a cap; for example, 0.5 limits the content to half the anchor
     * width.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectConstrain is a bit set: 1 constrains width, 2 constrains height, and 3 constrains
        // both.
        constrainWidth = (array.getInt(R.styleable.AspectRatioImageView_aspectConstrain, 0) & 1) == 1;
        constrainHeight = (array.getInt(R.styleable.AspectRatioImageView_aspectConstrain, 0) & 2) == 2;
        ratioAnchorId = array.getResourceId(R.styleable.AspectRatioImageView_aspectRatioAnchor, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1f);
        // The TypedArray must be recycled after use, and every attribute is copied into a field
        // before this point.
        array.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        double maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Padding is subtracted so the maths works on content size, and it is added back when the
        // exact specs are built.
        maxWidth = maxWidth - horizontalPadding;
        maxHeight = maxHeight - verticalPadding;

        double maxWidthRatioSize = 0;
        double maxHeightRatioSize = 0;

        // Determine if we are going to attempt to take clamp width/height to a locked ratio of
        // another view (specified by id)
        if( ratioAnchorId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = this.getParent();
            // Walks up the ancestors until the id matches. At the first parent that is not a View,
            // such as the view root, the loop stops and leaves the maxima unchanged.
            while( parent != null ) {
                View anchorView;
                if( parent instanceof View ) {
                    anchorView = (View)parent;
                } else {
                    break;
                }
                if (anchorView.getId() != ratioAnchorId) {
                    parent = anchorView.getParent();
                    continue;
                }
                // We've found the origination anchor view. Now we can determine anchor width/height
                // considering the width/height ratio we have specified (if any).
                // A side without a fixed size falls back to the anchor's measured size.
                ViewGroup.LayoutParams layoutParams = anchorView.getLayoutParams();
                if( layoutParams != null ) {
                    if( layoutParams.width > 0 ) {
                        // Example: a fixed anchor width of 400, widthRatio 0.5 and padding of 20
                        // give a cap of 180.
                        maxWidthRatioSize = layoutParams.width * widthRatio - horizontalPadding;
                    } else {
                        // For MATCH_PARENT, WRAP_CONTENT or 0, the anchor's last measured width is
                        // used instead; this is 0 before the anchor is first measured.
                        maxWidthRatioSize = anchorView.getMeasuredWidth() * widthRatio - horizontalPadding;
                    }
                    if( layoutParams.height > 0 ) {
                        maxHeightRatioSize = layoutParams.height * heightRatio - verticalPadding;
                    } else {
                        maxHeightRatioSize = anchorView.getMeasuredHeight() * heightRatio - verticalPadding;
                    }
                    // If the measured values are greater than the ratio sizes above,
                    // clamp them to the ratio sizes (otherwise the view will grow)
                    if( maxWidthRatioSize > 0 && maxWidth > maxWidthRatioSize) {
                        maxWidth = maxWidthRatioSize;
                    }
                    if( maxHeightRatioSize > 0 && maxHeight > maxHeightRatioSize) {
                        maxHeight = maxHeightRatioSize;
                    }
                }
                // Stops at the first matching ancestor, whether or not it has layout params.
                break;
            }
        }

        Drawable drawable = getDrawable();

        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (constrainWidth && constrainHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            // Drawables with no intrinsic size report -1, which would make the ratio meaningless.
            if( intrinsicWidth <= 0 || intrinsicHeight <= 0 ) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Fits the image in both bounds: with a maximum of 300x200 and a 100x100 image, min(3,
            // 2) = 2 gives 200x200. Math.abs keeps the scale positive if padding exceeds the spec
            // size.
            double ratio = Math.min( Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight) );
            // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
            int width = (int) (intrinsicWidth * ratio + 0.5);
            int height = (int) (intrinsicHeight * ratio + 0.5);

            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY));
            return;
        }

        if (constrainWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if( intrinsicWidth <= 0 ) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            double intrinsicHeight = drawable.getIntrinsicHeight();
            // Example: maxWidth 300 and a 200x100 image give a height of 150. The width spec is
            // passed on unchanged, so an anchor cap on the width affects only this derived height.
            int height = (int) (maxWidth * intrinsicHeight / intrinsicWidth + 0.5);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY));
            return;
        }

        if (constrainHeight) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if( intrinsicHeight <= 0 ) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            double intrinsicWidth = drawable.getIntrinsicWidth();
            // Example: maxHeight 100 and a 200x100 image give a width of 200, while the height
            // spec is passed on unchanged.
            int width = (int) (maxHeight * intrinsicWidth / intrinsicHeight + 0.5);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
            return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
