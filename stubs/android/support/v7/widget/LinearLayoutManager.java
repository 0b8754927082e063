// Stand-in for the support library's LinearLayoutManager: the RecyclerView stand-in is a ListView,
// so scrolling and the visible positions come from it.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    RecyclerView list;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        list.setSelection(position);
    }

    /** The first row shown whole, or NO_POSITION when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTop() >= list.getPaddingTop() && row.getBottom() <= list.getHeight() - list.getPaddingBottom()) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
