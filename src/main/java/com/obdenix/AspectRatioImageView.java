package com.obdenix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio in the directions set by the flags
 * attribute. It can also cap the available size by a scaled size of a chosen ancestor.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;

    private final boolean adjustHeight;

    private final int targetId;
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(
        Context context,
        AttributeSet attrs,
        int defStyle) 
    {
        super(context, attrs, defStyle);
        
        TypedArray attributes = context.obtainStyledAttributes(
                    attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // The adjust attribute holds direction flags: bit 1 and bit 2.
        this.adjustWidth = ((attributes.getInt(
                            R.styleable.AspectRatioImageView_adjust, 
                            0) & 1) == 1);
        
        this.adjustHeight = ((attributes.getInt(
                            R.styleable.AspectRatioImageView_adjust, 
                            0) & 2) == 2);

        // NO_ID means no target ancestor, and the ancestor cap is skipped.
        this.targetId = attributes.getResourceId(
                            R.styleable.AspectRatioImageView_targetAncestor, View.NO_ID);
        
        // Both ratios default to 1. When both are 1 the ancestor search is skipped even if a
        // target id is set.
        this.widthRatio = attributes.getFloat(
                            R.styleable.AspectRatioImageView_widthRatio, 1);
        
        this.heightRatio = attributes.getFloat(
                            R.styleable.AspectRatioImageView_heightRatio, 1);

        
        // The TypedArray must be recycled once all values are read.
        attributes.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingW = getPaddingLeft() + getPaddingRight();
        int paddingH = getPaddingTop() + getPaddingBottom();
        
        // Space for content only. If padding exceeds the spec size this is negative, which the
        // Math.abs in the fitting step turns back into a positive scale. An unspecified side (a
        // scroll view's height) sets no bound; only the target ancestor can cap it.
        double maxW = (widthMode == MeasureSpec.UNSPECIFIED)
                ? Double.POSITIVE_INFINITY : widthSize - paddingW;
        double maxH = (heightMode == MeasureSpec.UNSPECIFIED)
                ? Double.POSITIVE_INFINITY : heightSize - paddingH;
        
        // Limit the available size by the ratio-scaled size of the ancestor with the target id.
        if (this.targetId != View.NO_ID && 
            (this.widthRatio != 1 || this.heightRatio != 1)) 
        {
            View target = null;
            ViewParent parent = getParent(); 
            
            // Walks up the parent chain until the first ancestor whose id matches the target,
            // ending at the first parent that is not a View (the window's root).
            while ((target = (parent instanceof View) ? (View) parent : null) != null) {
                
                if (target.getId() == this.targetId) {
                    ViewGroup.LayoutParams lpt = target.getLayoutParams();
                
                    if (lpt != null) {
                        // A positive layout size is preferred. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so they fall back to the measured size. Example: width 400,
                        // ratio 0.5, horizontal padding 20 gives a cap of 180.
                        double w = (lpt.width > 0) ? lpt.width : target.getMeasuredWidth();
                        double h = (lpt.height > 0) ? lpt.height : target.getMeasuredHeight();
                        w *= this.widthRatio;
                        h *= this.heightRatio;
                        
                        w -= paddingW;
                        h -= paddingH;
                        
                        // The ancestor can only shrink the cap, never widen it. A zero or negative
                        // result is ignored.
                        if (w > 0 && maxW > w) {
                            maxW = w;
                        }
                        if (h > 0 && maxH > h) {
                            maxH = h;
                        }
                    }
                    break;
                }
                parent = target.getParent();
            }
        }
        
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // With both flags set, the drawable is fitted inside maxW x maxH, keeping its ratio.
            // Example: 200x100 into 300x300 gives scale min(1.5, 3) = 1.5, so 300x150 plus
            // padding, both EXACTLY.
            if (this.adjustWidth && this.adjustHeight) 
            {
                double intrinsicW = drawable.getIntrinsicWidth();
                double intrinsicH = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, and with neither side bounded
                // there is nothing to fit in: both fall back to default measuring.
                if (intrinsicW > 0 && intrinsicH > 0 && !Double.isInfinite(Math.min(maxW, maxH))) {
                    double scale = Math.min(
                                    Math.abs(maxW / intrinsicW), 
                                    Math.abs(maxH / intrinsicH));
                    
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    intrinsicW = (intrinsicW * scale) + 0.5;
                    intrinsicH = (intrinsicH * scale) + 0.5;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                                        ((int) intrinsicW) + paddingW, 
                                        MeasureSpec.EXACTLY), 
                                    MeasureSpec.makeMeasureSpec(
                                        ((int) intrinsicH) + paddingH, 
                                        MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustWidth) 
            {
                // With only flag 1, the width spec is kept and the height is derived from maxW:
                // maxW 300 with a 200x100 drawable gives a height of 150.
                double intrinsicW = drawable.getIntrinsicWidth();
                if (intrinsicW > 0 && !Double.isInfinite(maxW)) {
                    double intrinsicH = drawable.getIntrinsicHeight();
                    double height = maxW * intrinsicH / intrinsicW + 0.5;
                    
                    super.onMeasure(widthMeasureSpec, 
                        MeasureSpec.makeMeasureSpec(
                                    ((int) height) + paddingH, 
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                
                // With only flag 2, the height spec is kept and the width is derived from maxH:
                // maxH 100 with a 200x100 drawable gives a width of 200.
                double intrinsicH = drawable.getIntrinsicHeight();
                if (intrinsicH > 0 && !Double.isInfinite(maxH)) {
                    double intrinsicW = drawable.getIntrinsicWidth();
                    double width = maxH * intrinsicW / intrinsicH + 0.5;
                    
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    ((int) width) + paddingW, 
                                    MeasureSpec.EXACTLY), 
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
