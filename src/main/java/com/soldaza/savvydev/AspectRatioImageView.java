/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads aspect
 * flags, an optional ancestor anchor id and width/height ratios from styled attributes. onMeasure
 * takes the content space offered by the measure specs, which is the size minus padding, and may
 * cap it at a fraction of the anchor's size. It then scales both dimensions uniformly, derives
 * height from width, derives width from height, or measures as a plain ImageView. With no
 * drawable, or when a needed intrinsic dimension is not positive, the incoming specs are used
 * unchanged.
 */
package com.soldaza.savvydev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidthToAspect;
	private final boolean fitHeightToAspect;
	
	private final int anchorViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray attrArray = context.obtainStyledAttributes(attrs, 
        		R.styleable.AspectRatioImageView, defStyle, 0);
        int orientationFlag = attrArray.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0);
        // Bit 0x01 fits the width and bit 0x02 fits the height. A value of 3 sets both, so the
        // drawable is scaled uniformly, and 0 keeps plain ImageView measuring.
        fitWidthToAspect = (orientationFlag & 0x01) == 0x01;
        fitHeightToAspect = (orientationFlag & 0x02) == 0x02;
        // View.NO_ID means no anchor, and the anchor lookup below is skipped.
        anchorViewId = attrArray.getResourceId(R.styleable.AspectRatioImageView_aspectRatioAnchor, View.NO_ID);
        // Both ratios default to 1, and onMeasure only looks for the anchor when at least one
        // ratio differs from 1, so an anchor id on its own has no effect.
        widthRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1f);
        heightRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1f);
        attrArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        final int horizontal = getPaddingLeft() + getPaddingRight();
        final int vertical = getPaddingTop() + getPaddingBottom();
        // These are content sizes without padding; the branches below add the padding back when
        // they build EXACTLY specs.
        double desiredWidth = widthSize - horizontal;
        double desiredHeight = heightSize - vertical;
		
        if ((anchorViewId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
        	ViewParent parent = getParent();
        	if (parent instanceof View) {
        		View anchorView = null;
        		// Walk up the ancestors until the anchor view is found
	        	while (parent instanceof View && 
	        			((anchorView = (View) parent).getId() != anchorViewId))
	        		parent = anchorView.getParent();
	        	
	        	// The loop ends either on the matching ancestor, which leaves parent a View, or
	        	// when it runs out of View ancestors; only the first case caps the size.
	        	if (parent instanceof View) {
	        		ViewGroup.LayoutParams params = anchorView.getLayoutParams();
	        		if (params != null) {
	        			double width = -1;
	        			double height = -1;

	        			// A positive layout width is a fixed pixel size, while MATCH_PARENT and
	        			// WRAP_CONTENT are negative, so the anchor's measured width is used
	        			// instead. Example: a measured width of 1000, widthRatio 0.5 and
	        			// horizontal padding 20 give a cap of 480.
	        			if (params.width > 0)
	        				width = params.width;
	        			else
	        				width = anchorView.getMeasuredWidth();
	        			width *= widthRatio;
	    	        	width -= horizontal;
	        			// The cap can only shrink the desired size. A non-positive cap, such as
	        			// one from an anchor whose measured size is still 0, is ignored.
	        			if (width > 0 && desiredWidth > width)
	        				desiredWidth = width;

	        			if (params.height > 0)
	        				height = params.height;
	        			else
	        				height = anchorView.getMeasuredHeight();
	        			height *= heightRatio;
	    	        	height -= vertical;
	    	        	if (height > 0 && desiredHeight > height)
	    	        		desiredHeight = height;
	        		}
	        	}
        	}
        }
        
        Drawable d = getDrawable();

    	if (d != null) {
	        if (fitWidthToAspect && fitHeightToAspect) { // Scale height and width both - preserve aspect ratio
	    		// Set bounds height/width according to the view's maximum available width/height
	            double intrinsicWidth = d.getIntrinsicWidth();
	            double intrinsicHeight = d.getIntrinsicHeight();
	
	            if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            	return;
	            }
	
	            // Example: a 600x600 content space and a 400x200 drawable give s1 1.5 and s2 3.0,
	            // so the smaller factor 1.5 yields 600x300. Math.abs keeps the factor non-negative
	            // when padding exceeds the spec size.
	            double s1 = Math.abs(desiredWidth / intrinsicWidth);
	            double s2 = Math.abs(desiredHeight / intrinsicHeight);
	            double scaleFactor = Math.min(s1, s2);
	            
	            int width = (int) (scaleFactor * intrinsicWidth + 0.5);
	            int height = (int) (scaleFactor * intrinsicHeight + 0.5);
	
	            super.onMeasure(
	            		MeasureSpec.makeMeasureSpec(width + horizontal, MeasureSpec.EXACTLY), 
	            		MeasureSpec.makeMeasureSpec(height + vertical, MeasureSpec.EXACTLY));
	        } else if (fitWidthToAspect) { // Derive height from width
	        	double intrinsicWidth = d.getIntrinsicWidth();
	        	// Example: desiredWidth 300 and a 400x200 drawable give an exact height of 150
	        	// plus vertical padding; the width spec passes through unchanged.
	        	if (intrinsicWidth > 0)
	        		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
	        				(int) (desiredWidth * d.getIntrinsicHeight() / intrinsicWidth + 0.5) + vertical, 
	        				MeasureSpec.EXACTLY));
	        	else
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        } else if (fitHeightToAspect) { // Derive width from height
	        	double intrinsicHeight = d.getIntrinsicHeight();
	        	if (intrinsicHeight > 0)
	        		super.onMeasure(MeasureSpec.makeMeasureSpec(
	        				(int) (desiredHeight * d.getIntrinsicWidth() / intrinsicHeight + 0.5) + horizontal, 
	        				MeasureSpec.EXACTLY), heightMeasureSpec);
	        	else
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        } else { // Don't preserve aspect ratio
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }	        
    	} else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }    
}
