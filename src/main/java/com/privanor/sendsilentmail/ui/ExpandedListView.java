/*
 * Makes a list view as tall as all its rows, so it shows every item instead of scrolling. On draw,
 * when the item count has changed, it measures the first row and sets the layout height to count
 * times that row height, or to zero when the list is empty.
 */
package com.privanor.sendsilentmail.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ExpandedListView extends ListView {

    private ViewGroup.LayoutParams params;
    private int old_count = 0;

    public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.v("sendsilentmail", "onDraw");
        // Recomputing only on a count change keeps setLayoutParams, which requests a new layout
        // and another draw, from looping. Example: 5 rows of 48 px give 240.
        if (getCount()!= old_count) {
            old_count = getCount();
            if (getCount()>0)
            {
                params = getLayoutParams();
                // No row may be laid out yet (an empty list is zero high), so one is measured
                View row = getAdapter().getView(0, null, this);
                row.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
                params.height = getCount() * (old_count > 0 ? row.getMeasuredHeight() : 0);
                Log.v("sendsilentmail", "New size: "+String.valueOf(params.height));
            }
            else
            {
                params = getLayoutParams();
                params.height = 0;
                Log.v("sendsilentmail", "nothing in:"+String.valueOf(params.height));
            }
            setLayoutParams(params);
        }
    }

}
