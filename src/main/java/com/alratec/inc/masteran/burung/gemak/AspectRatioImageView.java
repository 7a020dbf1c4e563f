/*
 * Provides an ImageView that sizes itself to its drawable's aspect ratio. The constructor reads
 * from XML attributes which dimensions to adjust, an optional ancestor id, and width and height
 * factors. onMeasure first caps the available space by that ancestor's size times the factors. It
 * then derives the adjusted dimension or dimensions from the drawable's intrinsic size and passes
 * exact specs to ImageView's own measurement.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

@SuppressWarnings("JavaDoc")
public class AspectRatioImageView extends ImageView
{
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentViewId;
    private final double widthFactor;
    private final double heightFactor;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Attributes may also come from the given default style; the values are copied into final
        // fields so measurement never rereads them.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a flag set: bit 0x1 sets adjustWidth, bit 0x2 sets adjustHeight,
        // so a value of 3 sets both.
        this.adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
        this.adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
        // -1 means no ancestor limit; both factors default to 1.0, and the ancestor walk below is
        // skipped when both stay at 1.
        this.parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthFactor = typedArray.getFloat(R.styleable.AspectRatioImageView_widthFactor, 1.0f);
        this.heightFactor = typedArray.getFloat(R.styleable.AspectRatioImageView_heightFactor, 1.0f);
        // The TypedArray must be recycled once all attributes are read.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int specHeight = MeasureSpec.getSize(heightMeasureSpec);

        // w and h are total horizontal and vertical padding; they are taken off the spec sizes so
        // the ratio applies to content only, then added back to the final sizes.
        final int w = getPaddingLeft() + getPaddingRight();
        final int h = getPaddingTop() + getPaddingBottom();

        // The spec size is used whatever the spec mode is.
        double mw = MeasureSpec.getSize(widthMeasureSpec) - w;
        double mh = MeasureSpec.getSize(heightMeasureSpec) - h;

        // Limit the available size to a fraction of the size of the given ancestor view.
        if (this.parentViewId != -1 && (this.widthFactor != 1 || this.heightFactor != 1))
        {
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null)
            {
                if (parent.getId() == this.parentViewId)
                {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null)
                    {
                        // A positive layout size is a fixed size; MATCH_PARENT and WRAP_CONTENT
                        // are negative constants, so the ancestor's last measured size is used
                        // instead. Example: measured width 1000, factor 0.5 and padding 20 give pw
                        // 480.
                        double pw = params.width > 0 ? params.width * widthFactor - w : parent.getMeasuredWidth() * widthFactor - w;
                        double ph = params.height > 0 ? params.height * heightFactor - h : parent.getMeasuredHeight() * heightFactor - h;

                        // Each limit can only shrink the space, and a non-positive limit is
                        // ignored; for example, mh 800 with ph 300 becomes 300.
                        mh = ph > 0 ? (mh > ph ? ph : mh) : mh;
                        mw = pw > 0 ? (mw > pw ? pw : mw) : mw;
                    }
                    // Only the nearest ancestor with that id is considered; the walk stops there
                    // even when it has no layout params.
                    break;
                }
                // The window's root has no View above it, which ends the walk.
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        final Drawable d = getDrawable();

        if (d != null)
        {
            if (adjustWidth && adjustHeight)
            {
                final double dw = d.getIntrinsicWidth();
                final double dh = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to normal
                // ImageView measurement.
                if (dw > 0 && dh > 0)
                {
                    // One scale factor fits the drawable inside mw by mh while keeping its ratio.
                    // Example: mw 300, mh 400 and a 600x400 drawable give sf = min(0.5, 1.0) =
                    // 0.5, so the content is 300x200 plus padding. Math.abs keeps the factor
                    // non-negative when padding exceeds the spec size.
                    double sf = Math.min(Math.abs(mw / dw), Math.abs(mh / dh));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    final int mdw = (int) ((sf * dw) + 0.5) + w;
                    final int mdh = (int) ((sf * dh) + 0.5) + h;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(mdw, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(mdh, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustWidth)
            {
                final double dw = d.getIntrinsicWidth();
                if (dw > 0)
                {
                    final double dh = d.getIntrinsicHeight();
                    // Width stays as given and height follows the ratio: mw 300 with a 600x400
                    // drawable gives 200 plus vertical padding, forced with EXACTLY.
                    final int mdh = (int) (((mw * dh) / dw) + 0.5) + h;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mdh, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeight)
            {
                final double dh = d.getIntrinsicHeight();
                if (dh > 0)
                {
                    final double dw = d.getIntrinsicWidth();
                    // Mirror case: height stays as given and width follows the ratio, so mh 200
                    // with a 600x400 drawable gives 300 plus horizontal padding.
                    final int mdw = (int) (((mh * dw) / dh) + 0.5) + w;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(mdw, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            // With no drawable there is no ratio to keep, so ImageView measures as usual.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
