package com.brameto.laguboomerangmp3offline;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Picks the span count from the attached RecyclerView's width. In landscape it may raise the
 * column count above the requested value, never below it.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Held weakly so a detached RecyclerView is not kept alive; it is emptied on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef;


    /**
     * While nothing is attached, computeSpanCount returns its argument unchanged.
     */
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);

        recyclerRef = new WeakReference<>(null);
    }

    /**
     * One-shot: it removes itself on its first callback, then applies the recomputed span count.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
    {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // gets called after layout has been done but before display,
            // so the width of our RecyclerView is known here.

            View rv = recyclerView;

            // removeOnGlobalLayoutListener exists from API 16 (JELLY_BEAN); older releases only
            // have the deprecated name.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // set column count
            GridLayoutManager grid = (GridLayoutManager)recyclerView.getLayoutManager();
            grid.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Computes a span count that fits the width of the attached RecyclerView.
     * @return The span count to use.
     */
    protected final int computeSpanCount(final int spanCount)
    {
        RecyclerView recyclerView = recyclerRef.get();
        if( recyclerView==null ) {
            return spanCount;
        }

        final int width = recyclerView.getWidth();
        // The requested count is returned now, and the listener recomputes once the width is
        // known.
        if( width==0 )
        {
            // size is zero when first showing the activity for example; add a listener to wait for final layout
            SpanCountListener listener = new SpanCountListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);

            return spanCount;
        }

        final Context context = recyclerView.getContext();
        if( DisplayUtils.isLandscape(context) )
        {
            // Loop ahead on column count, and find the one where the
            // average column width compared to intended column width, is the least absolute difference.

            // intended column width
            final int colWidth = DisplayUtils.getDisplayWidth(context) / spanCount;

            // get column width with a varying number of columns
            int minDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            int bestCols = spanCount;

            final int maxenough = 9;
            // At most nine candidates are tried, from spanCount to spanCount + 8.
            for(int loops=0; loops<maxenough; loops++ )
            {
                final int cols = spanCount + loops;
                final int diff = Math.abs( width / cols - colWidth );
                // Strict less-than, so on a tie the smaller column count wins.
                if( diff < minDiff ) {
                    minDiff = diff;
                    bestCols = cols;
                }
                else if( diff > prevDiff )
                {
                    // If diff got bigger, it probably won't get smaller again.
                    // So no point in looping farther ahead.
                    break;
                }
                prevDiff = diff;
            }

            return bestCols;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Must be set before computeSpanCount, which reads it.
        recyclerRef = new WeakReference<>(view);

        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrored so computeSpanCount and the listener start from the last value set, including
        // computed ones.
        this.spanCount = spanCount;
    }
}
