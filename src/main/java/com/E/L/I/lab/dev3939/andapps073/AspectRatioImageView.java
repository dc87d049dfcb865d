/*
 * Measures an ImageView so that its drawable keeps its proportions along the sides chosen by the
 * ariv_fix bits, and can cap the available space at a fraction of a named ancestor's size. The
 * constructor reads the styled attributes once into final fields. onMeasure first works out the
 * room left after padding and shrinks it to the ancestor limit if an ancestor matches. It then
 * hands super.onMeasure exact specs derived from the drawable's intrinsic size. When no side is
 * fixed, there is no drawable, or the needed intrinsic size is not positive, the incoming specs
 * pass through unchanged.
 */
package com.E.L.I.lab.dev3939.andapps073;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image-view that can be set to preserve its aspect ratio.
 *
 */
public class AspectRatioImageView extends ImageView {
    
    /**
     * When set, the height spec is kept as given and the width is derived from it through the
     * drawable's proportions.
     */
    private final boolean fixHeight;
    /**
     * When set, the width spec is kept as given and the height is derived from it.
     */
    private final boolean fixWidth;
    /**
     * -1 when the attribute is absent, which turns the ancestor limit off.
     */
    private final int parentId;
    /**
     * Fraction of the ancestor's height used as a limit; the ancestor is searched only when this
     * or widthRatio differs from 1.0.
     */
    private final double heightRatio;
    private final double widthRatio;
    
    public AspectRatioImageView( Context context, AttributeSet attrs ) {
        // Passes defStyle 0, so every default comes from the three-argument constructor.
        this( context, attrs, 0 );
    }
    
    public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        // The TypedArray must be recycled once read, which is why every value is copied into a
        // final field before recycle.
        final TypedArray ta = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );
        // Bit 1 of the first attribute fixes the width, bit 2 fixes the height
        this.fixWidth = ( ta.getInt( R.styleable.AspectRatioImageView_ariv_fix, 0 ) & 1 ) == 1;
        // Both flags read the same integer, so ariv_fix 3 sets both and 0 sets neither.
        this.fixHeight = ( ta.getInt( R.styleable.AspectRatioImageView_ariv_fix, 0 ) & 2 ) == 2;
        this.parentId = ta.getResourceId( R.styleable.AspectRatioImageView_ariv_parentId, -1 );
        this.widthRatio = ta.getFloat( R.styleable.AspectRatioImageView_ariv_widthRatio, 1.0f );
        this.heightRatio = ta.getFloat( R.styleable.AspectRatioImageView_ariv_heightRatio, 1.0f );
        // No read of ta may follow this call.
        ta.recycle();
    }

    /**
     * With both sides fixed the drawable is scaled to fit both limits; with one side fixed the
     * other side is derived from the given one.
     */
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        final int widthMeasureMode = MeasureSpec.getMode( widthMeasureSpec );
        final int heightMeasureMode = MeasureSpec.getMode( heightMeasureSpec );
        final int widthMeasureSize = MeasureSpec.getSize( widthMeasureSpec );
        final int heightMeasureSize = MeasureSpec.getSize( heightMeasureSpec );
        
        // Limits below refer to the content area; the same padding is added back into the exact
        // specs passed to super.
        final int wPadding = getPaddingLeft() + getPaddingRight();
        final int hPadding = getPaddingTop() + getPaddingBottom();
        
        // In UNSPECIFIED mode the spec size carries no limit, so the branches below ignore maxW or
        // maxH in that mode.
        double maxH = MeasureSpec.getSize( heightMeasureSpec ) - hPadding;
        double maxW = MeasureSpec.getSize( widthMeasureSpec ) - wPadding;
        // Limit the available size to a fraction of the ancestor with the given id
        if ( parentId != -1 && ( widthRatio != 1.0 || heightRatio != 1.0 )) {
            double pH;
            double pW;
            // getParent returns a ViewParent, which is cast only when it is a View.
            View parent = getParent() instanceof View ? (View)getParent() : null;
            // Walks up to the first ancestor whose id matches; when none matches, maxW and maxH
            // stay as given. The walk ends at the root, whose parent is no View.
            while ( parent != null ) {
                if ( parent.getId() == parentId ) {
                    final ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if ( params != null ) {
                        // A positive width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the ancestor's last measured width.
                        // Example: width 600, ratio 0.5 and padding 20 give pW 280.
                        if ( params.width > 0 ) {
                            pW = params.width * widthRatio - wPadding;
                        } else {
                            pW = parent.getMeasuredWidth() * widthRatio - wPadding;                       
                        }                    
                        if ( params.height >0 ) {
                            pH = params.height * heightRatio - hPadding;
                        } else {
                            pH = parent.getMeasuredHeight() * heightRatio - hPadding;
                        }
                        // The limit only shrinks the room. A non-positive result, such as one from
                        // an ancestor not yet measured, is ignored.
                        if ( pH > 0 && maxH > pH ) {
                            maxH = pH;
                        }
                        if ( pW > 0 && maxW > pW ) {
                            maxW = pW;
                        }
                    }
                    // Stops at the nearest matching ancestor, even when its layout params are
                    // null.
                    break;
                }
                parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
            }
        }
        final Drawable d = getDrawable();
        if ( d != null ) {
            if ( fixWidth && fixHeight ) {
                double intrinsicW = d.getIntrinsicWidth();
                double intrinsicH = d.getIntrinsicHeight();
                if ( intrinsicW > 0 && intrinsicH > 0 ) {
                    // Fits the drawable inside both limits. A 200x100 image in a 100x100 box gets
                    // scale 0.5, so it measures 100x50 plus padding. An unspecified side (as in a
                    // scrolling container) sets no limit; with neither limited the scale is 1.
                    double scale = Math.min(
                            widthMeasureMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs( maxW / intrinsicW ),
                            heightMeasureMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs( maxH / intrinsicH ) );
                    // Only reached when both modes are UNSPECIFIED, so the drawable keeps its
                    // intrinsic size.
                    if ( scale == Double.MAX_VALUE ) {
                        scale = 1.0;
                    }
                    // Adding 0.5 before truncation rounds to the nearest pixel, so 166.5 becomes
                    // 167.
                    int wd = (int)( intrinsicW * scale + 0.5 );
                    int hd = (int)( intrinsicH * scale + 0.5 );
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec( wd + wPadding, MeasureSpec.EXACTLY ),
                            MeasureSpec.makeMeasureSpec( hd + hPadding, MeasureSpec.EXACTLY )
                    );
                } else {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            } else if ( fixWidth ) {
                double intrinsicW = d.getIntrinsicWidth();
                double intrinsicH = d.getIntrinsicHeight();
                // An unspecified width (a horizontal scroller's) leaves the image its own width.
                double mW = widthMeasureMode == MeasureSpec.UNSPECIFIED ? intrinsicW : maxW;
                if ( intrinsicW > 0 ) {
                    // Example: a maxW of 300 and a 200x100 drawable give rH 150. The width spec
                    // itself passes through unchanged, so an ancestor limit affects only the
                    // derived height.
                    double rH = mW * intrinsicH / intrinsicW;
                    int h = (int)( rH + 0.5 );
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec( h + hPadding, MeasureSpec.EXACTLY )
                    );
                } else {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            } else if ( fixHeight ) {
                double intrinsicW = d.getIntrinsicWidth();
                double intrinsicH = d.getIntrinsicHeight();
                // An unspecified height (a vertical scroller's) leaves the image its own height.
                double mH = heightMeasureMode == MeasureSpec.UNSPECIFIED ? intrinsicH : maxH;
                if ( intrinsicH > 0 ) {
                    // Example: a maxH of 50 and a 200x100 drawable give rW 100, which is forced as
                    // an exact width while the height spec passes through.
                    double rW = mH * intrinsicW / intrinsicH;
                    int w = (int)( rW + 0.5 );
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec( w + wPadding, MeasureSpec.EXACTLY ),
                            heightMeasureSpec
                    );
                } else {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            } else {
                super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            }
        } else {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        }
    }
    
}
