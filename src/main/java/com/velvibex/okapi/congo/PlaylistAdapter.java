/*
 * Binds a Playlist's tracks to RecyclerView rows and marks the row of the current track as
 * activated. setPlaylist swaps the playlist and redraws every row. Each row's holder passes taps
 * and context-menu creation to the screen's two listeners, along with the row's adapter position.
 */
package com.velvibex.okapi.congo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout a screen gives, title and description, with the
 * playlist's current track marked (activated). A tap and a long press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onTrackClick(int position);
	}

	public interface ContextMenuListener {
		void onTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at a position, or null when there is none. */
	@Override
	public Object getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// With no playlist there are zero rows, so onBindViewHolder never runs against a null
		// playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Recycled rows are reused for other tracks, so the activated mark is set again on every
		// bind. A change of current track shows only after a rebind, for example through
		// setPlaylist.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View itemView) {
			super(itemView);
			// The row layout must hold views with the ids text1 and text2; otherwise these fields
			// are null and binding fails.
			title = itemView.findViewById(android.R.id.text1);
			description = itemView.findViewById(android.R.id.text2);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition returns NO_POSITION (-1) while a layout update is pending, and
			// the listener receives that value as it is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
