/*
 * Draws a horizontal brightness bar for the current hue and saturation, with a draggable thumb,
 * and reports each new colour to a listener. The colour lives in colorHsv. setColor and touches
 * change it, and createBitmap repaints a one-pixel-high gradient that onDraw stretches between
 * margins of half a thumb width. onSizeChanged sizes the gradient bitmap, pixel buffer and bar
 * images, so it must run before drawing; until then createBitmap and onDraw return early.
 */
package kr.dravevel.neonote.dialog.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.CommonUtils;

public class HSVValueSlider extends View
{
	private int sliderLayoutWidth = 0;  //xml 에서 설정한 레이아웃의 width. onSizeChanged 에서 갱신됨
	static final int HIGHT_PADDING_DP = 10;  //뷰의 상하로 여백 테두리 추가 dp
	static final int SLIDER_IMG_HEIGHT_DP = 14; //드로어블에 있는 이미지 높이 dp
	static final int LAYOUT_HIGHT_DP = 32;
	
	static final int SLIDER_LEFT_IMG_WIDTH_DP = 8;  //왼쪽 이미지 width dp
	static final int SLIDER_CENTER_IMG_WIDTH_DP = 32;  //중앙 이미지 width dp
	static final int SLIDER_RIGHT_IMG_WIDTH_DP = 8;   //오른쪽 이미지 width dp

	static final int CONTROL_IMG_DP = 32;
	
	private Rect srcRect;
	private Rect dstRect;
	private Bitmap bitmap;
	private Bitmap controlBitmap;
	private Bitmap sliderLeftBitmap;
	private Bitmap sliderRightBitmap;
	private Bitmap sliderCenterBitmap;
	private HSVColorPickerDialog.OnColorSelectedListener listener;
	/**
	 * Row buffer for the gradient, one entry per bitmap column, allocated in onSizeChanged.
	 */
	private int[] pixels;
	float[] colorHsv = { 0f, 0f, 1f};
	
	public HSVValueSlider(Context context)
	{
		super(context);
		init();
	}
	
	public HSVValueSlider(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public HSVValueSlider(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	private void init()
	{
		int controlWidthPX = CommonUtils.dpToPixel(getContext(), CONTROL_IMG_DP);
		this.controlBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_page_color_control);
		this.sliderLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_colorpicker_valuebar_l);
		this.sliderRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_colorpicker_valuebar_r);
		this.sliderCenterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_colorpicker_valuebar_c);
		
		// Scaled to a square of CONTROL_IMG_DP so its width matches the half-width margins used
		// when drawing and when mapping touches.
		controlBitmap = Bitmap.createScaledBitmap(controlBitmap, controlWidthPX, controlWidthPX, false);
	}
	
	public void setListener(HSVColorPickerDialog.OnColorSelectedListener listener)
	{
		this.listener = listener;
	}

	public void setColor(int color, boolean keepValue)
	{
		float lastValue = colorHsv[2];
		Color.colorToHSV(color, colorHsv);
		if (keepValue)
		{
			colorHsv[2] = lastValue; //그동안의 value
		}
		// The listener gets the colour with its final brightness, which differs from the argument
		// when keepValue keeps the old value.
		if (listener != null) listener.colorSelected(Color.HSVToColor(colorHsv));
		createBitmap();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (bitmap == null) return;

		int controlWidthPX = CommonUtils.dpToPixel(getContext(), CONTROL_IMG_DP);
		int hightGap = CommonUtils.dpToPixel(getContext(), 9);
		
		
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
		canvas.drawBitmap(sliderLeftBitmap, 0+(controlWidthPX/2), hightGap, null);
		canvas.drawBitmap(sliderCenterBitmap, 0+(controlWidthPX/2) + CommonUtils.dpToPixel(getContext(), SLIDER_LEFT_IMG_WIDTH_DP), hightGap, null);
		canvas.drawBitmap(sliderRightBitmap, sliderLayoutWidth-(controlWidthPX/2) - CommonUtils.dpToPixel(getContext(), SLIDER_RIGHT_IMG_WIDTH_DP), hightGap, null);
		

		int midW = bitmap.getWidth();
		// The thumb's left edge is brightness times gradient width. Since the gradient starts half
		// a thumb width in, the thumb's centre lands on the matching gradient column.
		float part = colorHsv[2] * (float) midW;
		controlWidthPX = this.controlBitmap.getWidth();
		int controlHightPX = this.controlBitmap.getHeight();
		int controlPaddingTop = CommonUtils.dpToPixel(getContext(), 0);
		int controleLeft = (int) (part); 
		canvas.drawBitmap(controlBitmap, controleLeft, controlPaddingTop, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		sliderLayoutWidth = w;
		int paddingHight = CommonUtils.dpToPixel(getContext(), HIGHT_PADDING_DP);

		int controlWidthPX = CommonUtils.dpToPixel(getContext(), CONTROL_IMG_DP);
		
		// The source is the whole one-pixel gradient, and the destination leaves half a thumb
		// width on each side. Example: a 400 px view with a 64 px thumb gives a 336-column
		// gradient drawn from x=32 to x=368.
		srcRect = new Rect(0, 0, w-controlWidthPX, 1);
		dstRect = new Rect(0+(controlWidthPX/2), paddingHight, w-(controlWidthPX/2), h-paddingHight);

		bitmap = Bitmap.createBitmap(w-controlWidthPX, 1, Bitmap.Config.ARGB_8888);
		sliderLeftBitmap = Bitmap.createScaledBitmap(sliderLeftBitmap, CommonUtils.dpToPixel(getContext(), SLIDER_LEFT_IMG_WIDTH_DP)
				, CommonUtils.dpToPixel(getContext(), SLIDER_IMG_HEIGHT_DP), false);
		// The centre piece fills the space between the two end caps, so the three images together
		// span the gradient's width.
		sliderCenterBitmap = Bitmap.createScaledBitmap(sliderCenterBitmap, sliderLayoutWidth-controlWidthPX
				-CommonUtils.dpToPixel(getContext(), SLIDER_LEFT_IMG_WIDTH_DP)-CommonUtils.dpToPixel(getContext(), SLIDER_RIGHT_IMG_WIDTH_DP)
				, CommonUtils.dpToPixel(getContext(), SLIDER_IMG_HEIGHT_DP), false);
		sliderRightBitmap = Bitmap.createScaledBitmap(sliderRightBitmap, CommonUtils.dpToPixel(getContext(), SLIDER_RIGHT_IMG_WIDTH_DP)
				, CommonUtils.dpToPixel(getContext(), SLIDER_IMG_HEIGHT_DP), false);
		
		pixels = new int[w - controlWidthPX];

		createBitmap();
	}

	private void createBitmap()
	{
		if(bitmap == null) return;

		int w = bitmap.getWidth();
		float[] hsv = new float[3];
		hsv[0] = colorHsv[0];
		hsv[1] = colorHsv[1];
		hsv[2] = 1f;

		// Column of the current brightness; for example, brightness 0.5 on 336 columns gives 168.
		int part = (int) (colorHsv[2] * (float)w);
		float lum = 0f;
		float lumPart = 1f/(float)w;

		// Brightness rises by 1/w per column, so column i gets (i+1)/w and the last column is full
		// brightness. Within one column of the thumb position hsv[2] is left as last set, so those
		// pixels repeat that value.
		for(int i=0; i<w; i++) {
			lum += lumPart;
			if(i < part-1 || i > part+1) {
				hsv[2] = lum;
				pixels[i] = Color.HSVToColor(hsv);
			}
			else
				pixels[i] = Color.HSVToColor(hsv);
		}

		bitmap.setPixels(pixels, 0, w, 0, 0, w, 1);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch(ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE: {
			//컨트롤 이미지 사이즈 /2, 여백 빼줌
			int paddingValue = CommonUtils.dpToPixel(getContext(), CONTROL_IMG_DP);
			// 현재 이벤트의 X 좌표를 저장한다
			int x = (int) ev.getX();
			// 여백의 크기 만큼 빼준다. 그렇게 함으로써 작은 이미지를 사용할 수 있다.
			// 여백의 크기 만큼 우측에 여백을 둔다.
			x = Math.max(paddingValue/2, Math.min(bitmap.getWidth()-1+paddingValue/2, x));
			// After clamping, x is measured from the gradient's left edge and runs from 0 to
			// width-1, so lv stays below 1. For example, a touch at 200 with a 64 px thumb gives
			// 168, and 168/336 is 0.5.
			x -= paddingValue/2;
			float lv = (float) x / (float) bitmap.getWidth();

			// Only a change of brightness notifies the listener and repaints, so move events at
			// the same column do nothing.
			if(colorHsv[2] != lv) {
				colorHsv[2] = lv;

				if(listener != null) listener.colorSelected(Color.HSVToColor(colorHsv));

				createBitmap();
				invalidate();
			}
			// Consuming DOWN is what lets the view keep receiving the MOVE events of the drag.
			return true;
		}
		default:
			return super.onTouchEvent(ev);
		}
	}
}
