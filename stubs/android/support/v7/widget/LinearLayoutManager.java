// Stand-in for the support library's LinearLayoutManager: scrolls and reads the platform ListView
// behind the RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    RecyclerView list;

    public LinearLayoutManager(Context context) {
    }

    /**
     * Like RecyclerView, applies the scroll at the next layout: a ListView in touch mode drops a
     * selection made before its first layout.
     */
    public void scrollToPosition(final int position) {
        list.post(new Runnable() {
            @Override
            public void run() {
                list.setSelection(position);
            }
        });
    }

    /** The first row shown whole inside the list's padding, or NO_POSITION when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        int top = list.getPaddingTop();
        int bottom = list.getHeight() - list.getPaddingBottom();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom)
                return list.getFirstVisiblePosition() + i;
        }
        return RecyclerView.NO_POSITION;
    }
}
