/*
 * A FrameLayout that shows a palette of ten color swatches, a preview/close icon and a thickness
 * seek bar, each built twice: a portrait row and a landscape column, with only one copy visible.
 * Palette colors come from CommonUtils.getColorHistory into the static COLOR_SELECTED array, and
 * set() matches a given color to a slot before init() rebuilds both copies. Tapping a filled
 * swatch selects it and reports the slot index. Tapping an empty slot, or long-pressing any
 * swatch, launches ColorPickerDialogActivity, and changeColor() writes the chosen color back. A
 * thickness change on either bar is mirrored to the other, and the preview icon is redrawn for
 * every color or thickness change.
 */
package kr.dravevel.neonote.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.ColorPickerDialogActivity;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.UiUtils;
import kr.dravevel.neonote.widget.SnappingSeekBar;
import kr.dravevel.neonote.widget.SnappingVerticalSeekBar;
import kr.dravevel.sdk.util.NLog;

/**
 * The view listens to its own swatches and to both seek bars, so one click handler and one
 * selection state serve both orientations.
 */
public class ColorPickerCustomView extends FrameLayout implements
		View.OnClickListener, View.OnLongClickListener, SnappingSeekBar.OnItemSelectionListener, SnappingVerticalSeekBar.OnVerticalItemSelectionListener
{

	/**
	 * index is a palette slot position, not a color value; level is the thickness bar's index.
	 */
	public interface OnColorPickerChangedListener
	{
		public void onColorChanged(int index);
		public void onThicknessLevelChanged(int level);
		public void onClosed();
	}

	private Context mContext;
	public enum PickerType
	{
		PEN, HIGHLIGHT, NONE
	}
	/**
	 * Only read by set(), where HIGHLIGHT changes how the incoming color is matched against the
	 * palette.
	 */
	private PickerType penType = PickerType.NONE;
	private final static int COLOR_ICON_MAX = 10;
	/**
	 * Static and reallocated by every constructor, so all instances share the last loaded history;
	 * a value of 0 marks an empty slot, and createPickerIcon also reads it.
	 */
	public static int[] COLOR_SELECTED;
	private static int defaultColor = 0xff000000;
	private OnColorPickerChangedListener mOnColorPickerChangedListener;
	private LinearLayout portView;
	private LinearLayout landView;
	private LinearLayout portColors;
	private LinearLayout landColors;

	/**
	 * Holds the portrait and landscape icon of each slot as consecutive pairs, in insertion order;
	 * selectColor's index arithmetic depends on this.
	 */
	ArrayList<ImageView> views = new ArrayList<ImageView>();
	public SnappingSeekBar portThicknessBar;
	public SnappingVerticalSeekBar landThicknessBar;
	/**
	 * -1 means no palette slot is selected; the thickness bars are then tinted 0 and the preview
	 * falls back to defaultColor.
	 */
	private int selectColorIndex = 0;
	/**
	 * May be -2, which icon drawing treats as level 2 wherever a color is selected.
	 */
	private int selectThicknessIndex = 0;
	/**
	 * Read from styleable attribute index 0; chooses which color history is loaded and which
	 * history the dialog edits.
	 */
	private boolean isHistoryTypePen = false;
	public ImageView iv_port;
	public ImageView iv_land;
	
	private Activity mActivity = null;
	
	/**
	 * Required before showColorDialog and changeColor can reach the dialog or the UI thread;
	 * without it changeColor only updates the array.
	 */
	public void setActivity(Activity activity)
	{
		this.mActivity = activity;
	}

	public ColorPickerCustomView(Context context)
	{
		super(context);
		mContext = context;
		initBaseView(null);
	}
	
	public ColorPickerCustomView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		mContext = context;
		initBaseView(attrs);
	}

	public ColorPickerCustomView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context,attrs,defStyle);
		mContext = context;
		initBaseView(attrs);
	}

	/**
	 * Must finish before set() or init(), since those fill the four containers found here; the
	 * palette is loaded here and loaded again by set().
	 */
	private void initBaseView(AttributeSet attrs)
	{
		if(attrs != null)
		{
			TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.ColorPickerCustomView);
			isHistoryTypePen = attr.getBoolean(0, false);
			attr.recycle();
		}
		COLOR_SELECTED = new int[COLOR_ICON_MAX];
		int[][] history = CommonUtils.getColorHistory(mContext, isHistoryTypePen);
		for(int i = 0; i < COLOR_ICON_MAX; i++)
			COLOR_SELECTED[i] = history[i][0];
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout v = (FrameLayout)inflater.inflate(R.layout.dialog_colorpicker2, null);
		FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		addView(v, (FrameLayout.LayoutParams)params);
		portView = (LinearLayout)findViewById(R.id.edit_colorpicker_port);
		landView = (LinearLayout)findViewById(R.id.edit_colorpicker_land);
		portColors = (LinearLayout)findViewById(R.id.edit_color_background_port);
		landColors = (LinearLayout)findViewById(R.id.edit_color_background_land);
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Both copies are kept current at all times, so a rotation only swaps visibility and
		// nothing is rebuilt.
		boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		setViewbyOrientation(isPortrait);
	}
	
	private void setViewbyOrientation(boolean isPortrait)
	{
		if (isPortrait)
		{
			portView.setVisibility(View.VISIBLE);
			landView.setVisibility(View.GONE);
		}
		else
		{
			portView.setVisibility(View.GONE);
			landView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * colorPosition is a color value, not an index. Each slot is compared with it, and for
	 * HIGHLIGHT the slot color is first given a 0x33 alpha, so stored 0xFF112233 becomes
	 * 0x33112233 and the caller must pass it in that form. When nothing matches, or -1 is passed,
	 * selectColorIndex ends at -1. init() then rebuilds everything for the current orientation.
	 */
	public void set(int colorPosition, int thickLevel, PickerType penType)
	{
		int[][] history = CommonUtils.getColorHistory(mContext, isHistoryTypePen);
		for(int i = 0; i < COLOR_ICON_MAX; i++)
			COLOR_SELECTED[i] = history[i][0];

		this.penType = penType;
		selectColorIndex = -1;
		if(colorPosition != -1)
		{
			int color;
			for(int i = 0; i < COLOR_ICON_MAX; i++)
			{
				color = COLOR_SELECTED[i];
				if(this.penType == PickerType.HIGHLIGHT)
				{
					color = color & 0x00ffffff; // 투명 100%
					color += 0x33000000; // 불투명도 20%
				}
				if(color == colorPosition)
				{
					selectColorIndex = i;
					break;
				}
			}
		}
		else
			selectColorIndex = colorPosition;
		// Stored unchecked; createPickerIcon later indexes a five-entry array with it, so values
		// above 4 fail there.
		selectThicknessIndex = thickLevel;
		int orientation = getResources().getConfiguration().orientation;
		boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
		init(isPortrait);
	}
	
	public void setOnColorPickerChangedListener(OnColorPickerChangedListener onColorPickerChangedListener)
	{
		mOnColorPickerChangedListener = onColorPickerChangedListener;
	}
	
	/**
	 * views is cleared first so that pair positions restart at 0; the spacers and preview icons
	 * are removed and re-added with the swatches.
	 */
	public void init(boolean isPortrait)
	{
		views.clear();
		portColors.removeAllViews();
		landColors.removeAllViews();
		// Slots are added from 9 down to 0, so slot i's icon pair sits at views positions (9 - i)
		// * 2 and the next one; slot 0 lands at 18 and 19.
		for(int i = COLOR_ICON_MAX - 1; i >= 0; i--)
			addColorIcons(i);
		addColorPickerIcons();
		addThicknessBar();
		setViewbyOrientation(isPortrait);
	}

	/**
	 * The tag "<idx>_colorpicker" is the only link back to the slot; onClick, onLongClick and
	 * selectColor parse the number before the underscore.
	 */
	private void addColorIcons(int idx)
	{
		ImageView portIcon = new ImageView(mContext);
		ImageView landIcon = new ImageView(mContext);

		String tag = idx + "_colorpicker";
		portIcon.setTag(tag);
		landIcon.setTag(tag);

		if (COLOR_SELECTED[idx] != 0)
		{
			portIcon.setImageBitmap(createColorBitmap(mContext, COLOR_SELECTED[idx]
					, selectColorIndex == idx));
			landIcon.setImageBitmap(createColorBitmap(mContext, COLOR_SELECTED[idx]
					, selectColorIndex == idx));
		}
		else
		{
			portIcon.setImageResource(R.drawable.icon_color_setting);
			portIcon.setBackgroundResource(R.drawable.icon_white_circle);
			landIcon.setImageResource(R.drawable.icon_color_setting);
			landIcon.setBackgroundResource(R.drawable.icon_white_circle);
		}
		
		portIcon.setOnClickListener(this);
		portIcon.setOnLongClickListener(this);
		landIcon.setOnClickListener(this);
		landIcon.setOnLongClickListener(this);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		portColors.addView(portIcon, params);
		landColors.addView(landIcon, params);
		// 투명
		LinearLayout.LayoutParams transparentParam = new LinearLayout.LayoutParams(0, 0, 3);
		// The zero-size spacer with weight 3 takes a share of the leftover space after each icon,
		// spreading the swatches along the row; one params object serves both spacers.
		View transparentView = new View(mContext);
		portColors.addView(transparentView, transparentParam);
		
		View transparentView2 = new View(mContext);
		landColors.addView(transparentView2, transparentParam);
		
		views.add(portIcon);
		views.add(landIcon);

	}

	/**
	 * Appends one 46dp preview icon after the swatches in each copy. Tapping it fades the whole
	 * view out, makes it INVISIBLE so it keeps its layout space, and calls onClosed.
	 */
	private void addColorPickerIcons()
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CommonUtils.dpToPixel(mContext, 46),
				CommonUtils.dpToPixel(mContext, 46));
				
		iv_port = new ImageView(mContext);
		iv_land = new ImageView(mContext);
		
		iv_port.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadeout));
				setVisibility(View.INVISIBLE);
				
				if(mOnColorPickerChangedListener != null)
					mOnColorPickerChangedListener.onClosed();
			}
		});
		
		iv_land.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadeout));
				setVisibility(View.INVISIBLE);
				
				if(mOnColorPickerChangedListener != null)
					mOnColorPickerChangedListener.onClosed();
			}
		});
		

		// -2 becomes 2 only when a slot is selected; otherwise a negative level gives a zero
		// inset, so the clearing circle in createPickerIcon is as large as the ring.
		int thickness = selectThicknessIndex;
		int color = 0;
		if (selectColorIndex != -1)
		{
			color = COLOR_SELECTED[selectColorIndex];
			if(thickness == -2)
				thickness = 2;
		}
		// Covers both no selection and an empty slot. Black is then drawn white by
		// createPickerIcon unless black is in the palette.
		if (color == 0)
			color = defaultColor;
		
		Bitmap bitmap = createPickerIcon(mContext, color, thickness, true);
		iv_port.setImageBitmap(bitmap);
		iv_land.setImageBitmap(bitmap);

		portColors.addView(iv_port, params);
		landColors.addView(iv_land, params);
	}
	
	/**
	 * Progress and tints are applied only when UiUtils reports the bar laid out, and the selection
	 * listener is attached after the initial progress is set.
	 */
	private void addThicknessBar()
	{
		portThicknessBar = (SnappingSeekBar)findViewById(R.id.edit_thickness_bar_port);
		landThicknessBar = (SnappingVerticalSeekBar)findViewById(R.id.edit_thickness_bar_land);

		UiUtils.waitForLayoutPrepared(portThicknessBar, new UiUtils.LayoutPreparedListener()
		{
			
			@Override
			public void onLayoutPrepared(View v)
			{
				portThicknessBar.setProgressToIndex(selectThicknessIndex);
				if (selectColorIndex == -1)
				{
					portThicknessBar.setIndicatorColor(0);
					portThicknessBar.setProgressColor(0);
					portThicknessBar.setThumbnailColor(0);
				}
				else
				{
					portThicknessBar.setIndicatorColor(COLOR_SELECTED[selectColorIndex]);
					portThicknessBar.setProgressColor(COLOR_SELECTED[selectColorIndex]);
					portThicknessBar.setThumbnailColor(COLOR_SELECTED[selectColorIndex]);
				}
				
				portThicknessBar.setOnItemSelectionListener(ColorPickerCustomView.this);
			}
		});
		
		UiUtils.waitForLayoutPrepared(landThicknessBar, new UiUtils.LayoutPreparedListener()
		{
			
			@Override
			public void onLayoutPrepared(View v)
			{
				landThicknessBar.setProgressToIndex(selectThicknessIndex);
				if (selectColorIndex == -1)
				{
					landThicknessBar.setIndicatorColor(0);
					landThicknessBar.setProgressColor(0);
					landThicknessBar.setThumbnailColor(0);
				}
				else
				{
					landThicknessBar.setIndicatorColor(COLOR_SELECTED[selectColorIndex]);
					landThicknessBar.setProgressColor(COLOR_SELECTED[selectColorIndex]);
					landThicknessBar.setThumbnailColor(COLOR_SELECTED[selectColorIndex]);
				}

				landThicknessBar.setOnItemSelectionListener(ColorPickerCustomView.this);
			}
		});

	}
	
	/**
	 * Only swatches register this listener, since the preview icons have their own. A tap on the
	 * already selected slot does nothing, an empty slot opens the dialog, and any other slot is
	 * redrawn as selected and reported.
	 */
	@Override
	public void onClick(View v)
	{
		String tag = (String)v.getTag();
		NLog.d("setOnClickListener tag=" + tag);
		if (tag.endsWith("_colorpicker"))
		{
			int index = Integer.parseInt(tag.split("_")[0]);
			if (index == selectColorIndex) {
				return;
			}

			NLog.d("setOnClickListener index=" + index + "selectColorIndex=" + selectColorIndex);
			if (COLOR_SELECTED[index] == 0)
			{
				showColorDialog(index);
			}
			else
			{
				selectColor(selectColorIndex, index);
				selectColorIndex = index;
				
				// The bound check keeps the callback to real slot indexes.
				if(mOnColorPickerChangedListener != null && selectColorIndex < COLOR_SELECTED.length)
					mOnColorPickerChangedListener.onColorChanged(selectColorIndex);
			}

		}
		
	}

	/**
	 * Horizontal bar callback: mirrors the index onto the vertical bar, redraws the preview and
	 * reports the level; an unchanged index is ignored.
	 */
	@Override
	public void onItemSelected(int index, String itemName)
	{
		if (index == selectThicknessIndex) {
			return;
		}
		NLog.d("setOnClickListener index=" + index + "selectThicknessIndex=" + selectThicknessIndex);
		landThicknessBar.setProgressToIndex(index);
		selectThickness(selectThicknessIndex, index);
		selectThicknessIndex = index;

		if(mOnColorPickerChangedListener != null)
			mOnColorPickerChangedListener.onThicknessLevelChanged(selectThicknessIndex);
	
	}

	/**
	 * Vertical counterpart of onItemSelected, mirroring onto the horizontal bar.
	 */
	@Override
	public void onVerticalItemSelected(int index, String itemName)
	{
		if (index == selectThicknessIndex) {
			
			return;
		}
		NLog.d("setOnClickListener index=" + index + "selectThicknessIndex=" + selectThicknessIndex);
		portThicknessBar.setProgressToIndex(index);
		selectThickness(selectThicknessIndex, index);
		selectThicknessIndex = index;
		
		if(mOnColorPickerChangedListener != null)
			mOnColorPickerChangedListener.onThicknessLevelChanged(selectThicknessIndex);
	}
	
	/**
	 * A long press opens the dialog even for a filled slot, so an existing palette color can be
	 * replaced.
	 */
	@Override
	public boolean onLongClick(View v)
	{
		String tag = (String)v.getTag();
		if (!tag.endsWith("_colorpicker"))
			return false;
		int index = Integer.parseInt(tag.split("_")[0]);
		showColorDialog(index);
		// Returning true consumes the long press, so Android does not also deliver a click
		// when the finger lifts.
		return true;
	}
	
	/**
	 * The array is written at once on the calling thread, while the redraw and callback are posted
	 * to the UI thread only when an Activity was set. If the edited slot is already selected,
	 * selectColor takes its equal-index path and redraws that slot in the new color.
	 */
	public void changeColor(int color, int index)
	{
		COLOR_SELECTED[index] = color;
		
		if(mActivity != null)
		{
			mActivity.runOnUiThread(new Runnable() 
			{
				
				@Override
				public void run()
				{
					selectColor(selectColorIndex, index);

					selectColorIndex = index;
					
					if(mOnColorPickerChangedListener != null && selectColorIndex < COLOR_SELECTED.length)
						mOnColorPickerChangedListener.onColorChanged(selectColorIndex);
				}
			});
		}
	}

	/**
	 * Launches the dialog activity for a result from mActivity with the slot index and history
	 * type.
	 */
	private void showColorDialog(int index)
	{
		int color = 0;
		if (COLOR_SELECTED[index] != 0)
			color = COLOR_SELECTED[index];

		ColorPickerDialogActivity.startColorPickerDialogActivityForResult(mActivity, index, isHistoryTypePen);
	}

	/**
	 * When the indexes are equal, the slot's two icons are found directly by position. Otherwise
	 * every swatch is scanned by tag, the old slot is redrawn unselected and the new one selected.
	 * Both paths refresh the preview icon and the bar tints.
	 */
	private void selectColor(int oldIndex, int newIndex)
	{
		if (oldIndex == newIndex)
		{
			// icons are added in reverse order, two (port/land) per color
			int idx = (COLOR_ICON_MAX - newIndex - 1) * 2;
			views.get(idx).setBackgroundResource(0);
			views.get(idx)
					.setImageBitmap(createColorBitmap(mContext, COLOR_SELECTED[newIndex],
							true));
			views.get(idx + 1).setBackgroundResource(0);
			views.get(idx + 1)
					.setImageBitmap(createColorBitmap(mContext, COLOR_SELECTED[newIndex],
							true));

			// Same -2 to 2 mapping as addColorPickerIcons, so the preview stays consistent after a
			// redraw.
			int thickness = selectThicknessIndex == -2 ? 2 : selectThicknessIndex;
			Bitmap bitmap = createPickerIcon(mContext, COLOR_SELECTED[newIndex],
					thickness, true);
			iv_port.setImageBitmap(bitmap);
			iv_land.setImageBitmap(bitmap);

			setThicknessBarsColor(newIndex);
			return;
		}
		
		// With oldIndex -1 no icon matches the first branch, so only the new slot changes.
		for (ImageView view : views)
		{
			String tag = (String)view.getTag();
			if (!tag.endsWith("_colorpicker"))
				continue;
			int index = Integer.parseInt(tag.split("_")[0]);
			if (index == oldIndex)
			{
				view.setBackgroundResource(0);
				view.setImageBitmap(createColorBitmap(mContext, COLOR_SELECTED[oldIndex],
						false));
			}else if (index == newIndex)
			{
				view.setBackgroundResource(0);
				view.setImageBitmap(createColorBitmap(mContext, COLOR_SELECTED[newIndex],
						true));

				int thickness = selectThicknessIndex == -2 ? 2 : selectThicknessIndex;
				Bitmap bitmap = createPickerIcon(mContext, COLOR_SELECTED[newIndex],
						thickness, true);
				iv_port.setImageBitmap(bitmap);
				iv_land.setImageBitmap(bitmap);
			}
		}

		setThicknessBarsColor(newIndex);
	}

	/**
	 * Uses the selected color, or defaultColor when no slot is selected. It updates indicator and
	 * progress tint but not the thumbnail, then redraws the preview at the new level, which is
	 * passed without the -2 mapping.
	 */
	private void selectThickness(int oldIndex, int newIndex)
	{
		if(oldIndex == newIndex)
			return;
		int color = this.selectColorIndex == -1 ? defaultColor : COLOR_SELECTED[this.selectColorIndex];
		portThicknessBar.setIndicatorColor(color);
		landThicknessBar.setIndicatorColor(color);
		portThicknessBar.setProgressColor(color);
		landThicknessBar.setProgressColor(color);

		Bitmap bitmap = createPickerIcon(mContext, color, newIndex, true);
		iv_port.setImageBitmap(bitmap);
		iv_land.setImageBitmap(bitmap);
	}

	/**
	 * Draws a 35dp square. A selected swatch gets a full white disc, then the color disc inset by
	 * 2dp, leaving a white rim; if 35dp were 70px and 2dp 4px, the color radius is 31 inside a
	 * 35px white disc. The unselected fill is fully transparent, so no rim shows.
	 */
	public static Bitmap createColorBitmap(Context context, int color, boolean isSelected) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		int size = CommonUtils.dpToPixel(context, 35);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (isSelected) {
			paint.setColor(0xffffffff);
			canvas.drawCircle(size/2, size/2, size/2, paint);
		}
		else {
			paint.setColor(0x00000000);
			canvas.drawCircle(size/2, size/2, size/2, paint);
		}
		
		paint.setColor(color);
		int stroke = CommonUtils.dpToPixel(context, 2);
		canvas.drawCircle(size/2, size/2, size/2 - stroke, paint);
		return bitmap;
	}
	
	/**
	 * Colors absent from COLOR_SELECTED are replaced by white, so the array must be filled before
	 * this static method runs. The ring's outer diameter is 46dp and its width is
	 * thickArray[thickness] dp: level 2 gives a 3dp ring, and a negative level gives zero width.
	 * The ring is drawn at the top-left of a mutable copy of the button drawable, and the
	 * temporary bitmaps are recycled.
	 */
	public static Bitmap createPickerIcon(Context context, int color, int thickness, boolean forColorPicker) {
		boolean bIsInPallet = false;
		if (color == Color.WHITE) {
			color = 0xffffffff;
		}

		for(int i = 0; i < COLOR_ICON_MAX; i++)
		{
			if(COLOR_SELECTED[i] == color)
			{
				bIsInPallet = true;
				break;
			}
		}
		
		// colors missing from the palette are drawn white
		if(bIsInPallet == false)
			color = 0xffffffff;
		
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setAntiAlias(true);
		Paint paint2 = new Paint();
		paint2.setStyle(Paint.Style.FILL);
		paint2.setAntiAlias(true);
		paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		
		int[] thickArray = new int[]{1, 2, 3, 4, 5};
		int size = CommonUtils.dpToPixel(context, 46);
		int del = CommonUtils.dpToPixel(context
				, thickness >= 0 ? thickArray[thickness] : 0);
		
		int size2 = size - del * 2;
		Bitmap icon;
		if(forColorPicker)
			icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_color_p);
		else
			icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_color_n);
		
		// A bitmap decoded from resources is normally immutable, and a Canvas needs a mutable
		// bitmap, hence the ARGB_8888 copy.
		Bitmap copy = icon.copy(Bitmap.Config.ARGB_8888, true);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Canvas canvas2 = new Canvas(copy);
		// colored ring whose inner hole shrinks as thickness grows
		canvas.drawCircle(size/2, size/2, size/2, paint);
		canvas.drawCircle(size/2, size/2, size2/2, paint2);
		canvas2.drawBitmap(bitmap, 0, 0, null);
		icon.recycle();
		bitmap.recycle();
		return copy;
	}
	
	/**
	 * Applies the slot's color to indicator, progress and thumbnail of both bars so the
	 * orientations stay in step.
	 */
	private void setThicknessBarsColor(int index){
		portThicknessBar.setIndicatorColor(COLOR_SELECTED[index]);
		portThicknessBar.setProgressColor(COLOR_SELECTED[index]);
		portThicknessBar.setThumbnailColor(COLOR_SELECTED[index]);
		
		landThicknessBar.setIndicatorColor(COLOR_SELECTED[index]);
		landThicknessBar.setProgressColor(COLOR_SELECTED[index]);
		landThicknessBar.setThumbnailColor(COLOR_SELECTED[index]);	
	}
}
