/*
 * Shows an alert dialog in which a hue/saturation wheel and a brightness slider edit one colour
 * together and report it through a listener. A pick on the wheel is passed to the slider with the
 * slider's brightness kept. The slider then reports the combined colour, which dims the wheel and
 * becomes the stored selection. OK sends the stored colour to the caller's listener, and the
 * optional neutral button sends -1 as a no-colour signal.
 */
package kr.dravevel.neonote.dialog.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import kr.dravevel.neonote.R;
import kr.dravevel.sdk.util.NLog;

public class HSVColorPickerDialog extends AlertDialog {
	private int selectedColor;
	private HSVColorWheel colorWheel;
	private HSVValueSlider valueSlider;

	private final OnColorSelectedListener listener;
	/**
	 * Reused buffer for turning the slider's colour into HSV; only its brightness element is read.
	 */
	float[] temoColorHsv = {0,0,1};

	public HSVColorPickerDialog(Context context , int selectedColor, OnColorSelectedListener listener)
	{
		super (context);
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.dialog_hsv_color_picker, null);
		setView(view);

		this.selectedColor = selectedColor;
		this.listener = listener;
		
		this.colorWheel = (HSVColorWheel)view.findViewById(R.id.hsv_color_wheel);
		this.valueSlider = (HSVValueSlider)view.findViewById(R.id.hsv_color_slider);

		colorWheel.setListener(new OnColorSelectedListener() {
			// keepValue true keeps the slider's brightness, so choosing a new hue does not reset
			// how dark the colour is.
			public void colorSelected(Integer color) { valueSlider.setColor(color, true); }
		});
		colorWheel.setColor(selectedColor);

		// The slider has no listener yet here, so this sets hue, saturation and brightness from
		// the initial colour without feeding back to the wheel.
		valueSlider.setColor(selectedColor, false);
		valueSlider.setListener(new OnColorSelectedListener() {
			public void colorSelected(Integer color) {
				NLog.d("colorSelected="+Integer.toHexString(color));
				Color.colorToHSV(color, temoColorHsv);
				colorWheel.setColorBrightness(temoColorHsv[2]);
				HSVColorPickerDialog.this.selectedColor = color;
			}
		});
		setButton(DialogInterface.BUTTON_POSITIVE , getContext().getString(android.R.string.ok) , clickListener);
	}

	public void setNoColorButton(int resId)
	{
		setButton(DialogInterface.BUTTON_NEUTRAL , getContext().getString(resId) , clickListener);
	}
	
	public interface OnColorSelectedListener
	{
		public void colorSelected(Integer color);
	}

	private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			switch(which)
			{
			case DialogInterface.BUTTON_POSITIVE: //고른색 적용
				listener.colorSelected(selectedColor);
				break;

			case DialogInterface.BUTTON_NEGATIVE: //취소
				dialog.dismiss();
				break;
				
			case DialogInterface.BUTTON_NEUTRAL: //No Color
				dialog.dismiss();
				listener.colorSelected(-1);
				break;
			}
		}
	};
}
