package kr.dravevel.neonote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.Constants;

public class ImageCursorAdapter extends BaseAdapter implements Constants{

	protected Context mContext;

	private DisplayImageOptions options;

	public ImageCursorAdapter(Context context) {
		mContext = context;
		// EXACTLY_STRETCHED scales each decoded drawable to the exact size of its ImageView,
		// stretching it if needed.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.info_coverlist_bookcover_empty)
				.showImageForEmptyUri(R.drawable.info_coverlist_bookcover_empty)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(false)
				.displayer(new FadeInBitmapDisplayer(200))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
	}

	@Override
	public int getCount() {
		// One extra slot is added for the import icon, so a list of three covers gives four cells.
		return NoteInfo.DIGITAL_NOTE_COVER_LIST.length + 1;
	}

	@Override
	public Object getItem(int position) {
		if (position == 0){
			return R.drawable.icon_coverlist_importphoto;
		}
		// Positions are shifted by one against the array: position 1 returns element 0.
		return NoteInfo.DIGITAL_NOTE_COVER_LIST[position - 1];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_cover_flow, parent, false);
		}
		ImageView imageView = (ImageView) view.findViewById(R.id.cover_image);
		String path = "drawable://" + getItem(position);
		ImageLoader.getInstance().displayImage(path, imageView, options);

		return view;
	}

}
