package com.E.L.I.lab.dev3939.andapps073;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * An extension of {@link android.support.v7.widget.RecyclerView} that detaches
 * the adapter when the view is removed from a window.
 */
public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passing null with removeAndRecycleExistingViews=true drops the adapter and recycles its
        // views, so the adapter stops holding a reference to this view after it leaves the window.
        swapAdapter(null, true);
    }
}
