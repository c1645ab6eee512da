/*
 * Shows a colour wheel and brightness slider for one slot of a saved colour history, plus a row of
 * five history circles, and returns the chosen colour to the caller. The starting colour is the
 * slot's newest history entry, or white when that entry is 0. Wheel picks are forwarded to the
 * slider, and only the slider listener or a tap on a history circle updates selectedColor. Done
 * pushes a changed colour onto the front of the slot's history, saves it and leaves through
 * onBackPressed, which returns RESULT_OK with the colour only in that case.
 */
package kr.dravevel.neonote.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.dialog.colorpicker.HSVColorPickerDialog;
import kr.dravevel.neonote.dialog.colorpicker.HSVColorWheel;
import kr.dravevel.neonote.dialog.colorpicker.HSVValueSlider;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.neonote.util.UiUtils;
import kr.dravevel.sdk.util.NLog;

public class ColorPickerDialogActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Request code used by the launcher below; callers match it in onActivityResult to read the
     * "color" and "colorIndex" extras.
     */
    public static final int REQ_COLOR_PICKER = 32666;

    private HSVColorWheel colorWheel;
    private HSVValueSlider valueSlider;

    /**
     * Colour returned on Done; set from the history at start, then by the slider listener or a
     * history tap.
     */
    private int selectedColor;

    private LinearLayout historyLayout;
    private TextView historyOriTextView;
    private View historyFrontPadding;

    /**
     * Scratch HSV buffer reused on every slider change to pull out the value component for the
     * wheel.
     */
    float[] temoColorHsv = new float[]{0.0f, 0.0f, 1.0f};
    private int colorIndex = 0;
    /**
     * Rows are slots chosen by colorIndex; each row holds five colours, newest first, where 0
     * marks an empty entry.
     */
    private int[][] colorHistory;

    /**
     * Count of non-zero entries among the five in the current row, computed once in onCreate.
     */
    private int colorHistorySize = 0;

    /**
     * Set only when Done records a new colour, and read by onBackPressed to choose between
     * RESULT_OK and RESULT_CANCELED.
     */
    boolean colorChange = false;
    boolean isHistoryTypePen = false;
    /**
     * Starts the picker for one history slot; isHistoryTypePen picks which stored history is
     * loaded and later saved.
     */
    public static void startColorPickerDialogActivityForResult(Activity activity, int colorIndex, boolean isHistoryTypePen){
        Intent intent = new Intent(activity, ColorPickerDialogActivity.class);
        intent.putExtra("pickerindex", colorIndex);
        intent.putExtra("isHistoryTypePen", isHistoryTypePen);
        activity.startActivityForResult(intent, REQ_COLOR_PICKER);

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hsv_color_picker);
        colorIndex = getIntent().getIntExtra("pickerindex", 0);
        isHistoryTypePen = getIntent().getBooleanExtra("isHistoryTypePen", false);
        colorHistory = CommonUtils.getColorHistory(this, isHistoryTypePen);
        // Counts every non-zero entry wherever it sits, so a row like [A, 0, C, 0, 0] gives 2.
        for(int i = 0 ; i < 5 ; i++){
            if(colorHistory[colorIndex][i] != 0) colorHistorySize++;
        }
        if(getActionBar() != null)  getActionBar().hide();
        selectedColor = colorHistory[colorIndex][0];
        // An empty newest entry (0) would start the wheel on fully transparent black, so white is
        // used instead.
        if(selectedColor == 0) selectedColor = Color.WHITE;
        colorWheel = (HSVColorWheel)findViewById(R.id.hsv_color_wheel);
        valueSlider = (HSVValueSlider)findViewById(R.id.hsv_color_slider);
        historyLayout = (LinearLayout)findViewById(R.id.history_layout);
        historyOriTextView = (TextView)findViewById(R.id.history_original_text);
        // initHistoryLayout shows no default-colour circle for slots above 7, so the label is
        // hidden; INVISIBLE keeps its space in the layout.
        if(colorIndex > 7){
            historyOriTextView.setVisibility(View.INVISIBLE);
        }
        initHistoryLayout();

        findViewById(R.id.imgX2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NLog.d("setOnClickListener close");
                ColorPickerDialogActivity.this.onBackPressed();
            }
        });

        findViewById(R.id.textDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NLog.d("setOnClickListener colorChange");
                // Nothing is recorded when the colour equals the newest entry, so colorChange
                // stays false and the caller gets RESULT_CANCELED.
                if(colorHistory[colorIndex][0] != selectedColor){
                    colorChange = true;
                    // Copies entries 0..3 into 1..4 starting from the end, so each value moves
                    // before it is overwritten; the fifth entry is dropped. Example: [A,B,C,D,E]
                    // with X selected becomes [X,A,B,C,D].
                    for(int i = 3; i >= 0; i--){
                        colorHistory[colorIndex][i+1] = colorHistory[colorIndex][i];
                        NLog.d("setOnClickListener colorHistory[colorIndex][" + i +" + 1]=" + colorHistory[colorIndex][i+1]);
                    }
                    colorHistory[colorIndex][0] = selectedColor;
                    CommonUtils.saveColorHistory(ColorPickerDialogActivity.this, colorHistory, isHistoryTypePen);
                    // Pen histories are additionally saved through ServiceBindingHelper.
                    if(isHistoryTypePen){
                        ServiceBindingHelper.saveProfileColorHistory();
                    }
                }
                // colorChange must already be set here, since onBackPressed builds the result from
                // it.
                ColorPickerDialogActivity.this.onBackPressed();
            }
        });

        colorWheel.setListener(new HSVColorPickerDialog.OnColorSelectedListener(){
            @Override
            public void colorSelected(Integer color) {
                // selectedColor is not set here; it is set by the slider listener below.
                valueSlider.setColor(color, true);
            }
        });
        colorWheel.setColor(selectedColor);
        valueSlider.setColor(selectedColor, false);
        valueSlider.setListener(
            new HSVColorPickerDialog.OnColorSelectedListener(){
                public void colorSelected(Integer color) {
                    NLog.d("colorSelected=" + Integer.toHexString(color));
                    // Only the V component is used, to dim or brighten the wheel to match the
                    // slider.
                    Color.colorToHSV(color, temoColorHsv);
                    colorWheel.setColorBrightness(temoColorHsv[2]);
                    selectedColor = color;
                }
            }
        );
    }

    /**
     * Builds five 47dp circles separated by empty weighted views in the ratio 2 : circle : 1 :
     * circle : 1 : circle : 1 : circle : 1 : circle : 2, which centres the row.
     */
    private void initHistoryLayout(){
        for(int i = 0 ; i < 5 ; i++){
            NLog.d("colorHistory[colorIndex][" + i + "]=" + colorHistory[colorIndex][i] + "colorHistorySize=" + colorHistorySize);
            boolean init = true;
            int color = 0;
            // Slots above 7: circle i shows row[size-1-i], oldest first. Example with three saved
            // colours [A,B,C]: circles show C, B, A, then two grey placeholders.
            if(colorIndex > 7){
                if(colorHistorySize > i){
                    color = colorHistory[colorIndex][colorHistorySize - 1 - i];
                }
                else {
                    color = 0xFFE6E6E6;
                    init = false;
                }
            }
            else {
                // Slots 0..7: the first circle is the slot's default colour from Constants, the
                // rest read row[size-1-i]. Example with three saved colours [A,B,C]: default, B,
                // A, grey, grey.
                if(i == 0){
                    color = Constants.DEFAULT_COLOR[colorIndex];
                }
                else {
                    if (colorHistorySize > i){
                        color = colorHistory[colorIndex][colorHistorySize - 1 - i];
                    }
                    else {
                        color = 0;
                    }
                    // Empty or missing entries become a light grey placeholder with init false, so
                    // they get no white ring and no click listener.
                    if(color==0){
                        color = 0xFFE6E6E6;
                        init = false;
                    }
                }
            }
            ImageView v = new ImageView(this);
            Bitmap b = createColorCircleBitmap(color, init);
            v.setImageBitmap(b);

            if(init){
                // The colour travels in the tag; negative ARGB ints keep their minus sign, e.g.
                // white gives "view_-1", which onClick parses back.
                v.setTag("view_" + color);
                v.setOnClickListener(this);
            }
            // The front spacer is kept in a field so its measured width can place the label below.
            if(i == 0){
                LinearLayout.LayoutParams paddingParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2);
                historyFrontPadding = new View(this);
                historyLayout.addView(historyFrontPadding, paddingParams);
            }
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            historyLayout.addView(v, params2);
            if(i < 4){
                LinearLayout.LayoutParams paddingParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                historyLayout.addView(new View(this), paddingParams);
            }
            else if (i == 4){
                LinearLayout.LayoutParams paddingParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2);
                historyLayout.addView(new View(this), paddingParams);
            }
        }
        // Deferred until the front spacer has been laid out, since its width is 0 before that.
        UiUtils.waitForLayoutPrepared(historyFrontPadding, new UiUtils.LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View view) {
                // Left padding = spacer width + (circle width - label width) / 2, centring the
                // label over the first circle. Example: spacer 100px, circle 141px (47dp at 3x
                // density), label 61px gives 100 + 40 = 140.
                int measurement = view.getWidth();
                int textWidth = historyOriTextView.getWidth();
                int finalTime = CommonUtils.dpToPixel(ColorPickerDialogActivity.this, 47);
                finalTime = (finalTime - textWidth);
                finalTime = measurement + finalTime/2;
                historyOriTextView.setPadding(finalTime, 0, 0, 0);
                NLog.d("ColorPicker HistoryFirstPadding : " + finalTime);
            }
        });
    }

    /**
     * Draws a 47dp square bitmap with a circle inset by 2dp in the given colour; with init true a
     * full-size white circle is drawn first and shows as a 2dp ring, while drawing transparent
     * leaves the bitmap unchanged.
     */
    public Bitmap createColorCircleBitmap(int color, boolean init){
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int size = CommonUtils.dpToPixel(this, 47);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        if(init){
            paint.setColor(Color.WHITE);
            c.drawCircle(size/2, size/2, size/2, paint);
        }
        else {
            paint.setColor(Color.TRANSPARENT);
            c.drawCircle(size/2, size/2, size/2, paint);
        }
        paint.setColor(color);
        c.drawCircle(size/2, size/2, size/2 - CommonUtils.dpToPixel(this, 2), paint);
        return b;
    }

    @Override
    public void onBackPressed() {
        // Both the close button and Done end here; only a Done that changed the history returns
        // the colour.
        if(colorChange){
            Intent intent = new Intent();
            intent.putExtra("color", selectedColor);
            intent.putExtra("colorIndex", colorIndex);
            setResult(RESULT_OK, intent);
        }
        else {
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        String tag = (String)view.getTag();
        NLog.d("setOnClickListener tag=" + tag);
        // Only history circles use this listener, each with the tag set in initHistoryLayout.
        if(tag.startsWith("view_")){
            int color = Integer.parseInt(tag.split("_")[1]);
            colorWheel.setColor(color);
            // Unlike the wheel path, a history tap sets selectedColor directly.
            valueSlider.setColor(color, false);
            selectedColor = color;
        }
    }
}
