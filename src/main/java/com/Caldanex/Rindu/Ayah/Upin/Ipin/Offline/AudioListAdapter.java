/*
 * Binds a nullable Playlist to RecyclerView rows inflated from the given layout, and forwards taps
 * and long presses to the two listeners with the row's position. It keeps no selection of its own
 * and reads the current index from the playlist at bind time. Callers that change the playlist's
 * contents or current index must call notifyDataSetChanged; setPlaylist does so itself.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, the current one in bold. A tap selects a track; a long press opens
 * the track's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {
	public interface TrackSelectListener {
		void onTrackSelected(int index);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	private final Context context;
	private final TrackSelectListener selectListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	/**
	 * playlist may be null, and the list then shows no rows.
	 */
	public AudioListAdapter(Context context, TrackSelectListener selectListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutId) {
		this.context = context;
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null without a playlist.
	 */
	public Object getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		// Called only for positions below getItemCount, so the playlist is set here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// Bold marks the playlist's current index; it is redrawn only after a data change notice.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
	}

	final class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		/**
		 * Listeners are set once per holder, and the position is read when the event happens, not
		 * at bind time, so recycled rows report the track they show now.
		 */
		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.track_row_title);
			description = (TextView) row.findViewById(R.id.track_row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			selectListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The listener builds the whole menu for this position; the adapter adds nothing.
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
