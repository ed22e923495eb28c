// Stand-in for the support library's RecyclerView: a platform ListView whose Adapter is a
// BaseAdapter that makes and binds ViewHolders, with the members the audio screens and their
// playlist adapter call.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {
	public static final int NO_POSITION = -1;

	LayoutManager layoutManager;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter) {
		super.setAdapter(adapter);
	}

	@Override
	public Adapter getAdapter() {
		return (Adapter) super.getAdapter();
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		layoutManager.recyclerView = this;
	}

	/** A list view sizes itself alike either way. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return position;
		}
	}

	/** Rows are made by onCreateViewHolder once and bound again as the list view reuses them. */
	public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		@Override
		public int getCount() {
			return getItemCount();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressWarnings("unchecked")
		public View getView(int position, View convertView, ViewGroup parent) {
			VH holder = convertView != null ? (VH) convertView.getTag() : onCreateViewHolder(parent, 0);
			holder.itemView.setTag(holder);
			holder.position = position;
			onBindViewHolder(holder, position);
			return holder.itemView;
		}
	}
}
