/*
 * Shows notebook rows from a cursor as cells with a name and a cover image that the shared
 * ImageLoader loads in the background. newView inflates a cell, sizes it from setImageSize and
 * attaches a ViewHolder. bindView reads the "_name" and "cover" columns of the current row into
 * that holder. The size is applied only in newView, so setImageSize affects only cells inflated
 * after it is called.
 */
package kr.dravevel.neonote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.provider.NoteStore;

public class DigitalbookCoverCursorAdapter extends CursorAdapter {
	private Context mContext;
	/**
	 * -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT, so until setImageSize runs each new
	 * cell fills its parent in both directions.
	 */
	private int mImageWidth = -1;
	private int mImageHeight = -1;

	private DisplayImageOptions options;

	public DigitalbookCoverCursorAdapter(Context context, Cursor c) {
		super(context, c, 0);
		mContext = context;
		// Loading, an empty URI and a failed load all show the same empty-cover drawable, and a
		// finished image fades in over 500 ms.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.notebooklist_bookcover_empty)
				.showImageForEmptyUri(R.drawable.notebooklist_bookcover_empty)
				.showImageOnFail(R.drawable.notebooklist_bookcover_empty)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(500)).build();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder was attached in newView, so finding the child views again on every bind is
		// avoided.
		ViewHolder viewHolder = (ViewHolder)view.getTag();
		String notebookName = cursor.getString(cursor
				.getColumnIndexOrThrow("_name"));
		viewHolder.nameView.setText(notebookName);

		// The raw "cover" value is passed to NoteStore, which turns it into the path handed to the
		// image loader.
		String coverPath = NoteStore.Notebooks.getNoteCoverPath(context,
				0,
				cursor.getString(cursor.getColumnIndex("cover")));
		ImageLoader.getInstance()
				.displayImage(coverPath, viewHolder.cover, options);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_digital_notebook_cover, parent, false);
		// Recycled cells keep the size they were created with, so a later setImageSize call leaves
		// them unchanged.
		view.setLayoutParams(new ViewGroup.LayoutParams(mImageWidth, mImageHeight));
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.cover = (ImageView) view.findViewById(R.id.notebook_cover);
		viewHolder.nameView = (TextView) view.findViewById(R.id.notebook_name);
		view.setTag(viewHolder);
		return view;
	}

	public String getNotebookName(int position) {
		// CursorAdapter.getItem moves the adapter's cursor to the position and returns it, so this
		// reads the name of that row and leaves the cursor there.
		Cursor cursor = (Cursor) getItem(position);
		return cursor.getString(cursor.getColumnIndexOrThrow("_name"));
	}

	public void setImageSize(int w, int h) {
		this.mImageWidth = w;
		this.mImageHeight = h;
	}

	// ViewHolder
	class ViewHolder {
		ImageView cover;
		TextView nameView;
	}

}
