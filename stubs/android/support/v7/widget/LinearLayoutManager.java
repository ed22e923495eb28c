// Stand-in for the support library's LinearLayoutManager: reads and moves the scroll position
// of the RecyclerView stand-in's list view.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	/** The first row shown whole, or NO_POSITION when none is. */
	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null) {
			return RecyclerView.NO_POSITION;
		}
		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			View child = recyclerView.getChildAt(i);
			if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight()) {
				return recyclerView.getFirstVisiblePosition() + i;
			}
		}
		return RecyclerView.NO_POSITION;
	}

	public void scrollToPosition(int position) {
		if (recyclerView != null) {
			recyclerView.setSelection(position);
		}
	}
}
