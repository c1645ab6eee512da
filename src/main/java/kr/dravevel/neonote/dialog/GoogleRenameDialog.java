/*
 * Shows a rename dialog over a cover image, with an edit box prefilled with the current title. The
 * constructor does all the setup. It loads the cover, focuses the field and asks for the soft
 * keyboard. It also hands editor actions straight to the caller's listener, which can read
 * getChangedTitle() and getIsGD() back from the dialog. dismiss() then detaches that listener and
 * hides the keyboard.
 */
package kr.dravevel.neonote.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.regex.Pattern;

import kr.dravevel.neonote.R;
import kr.dravevel.sdk.util.NLog;

public class GoogleRenameDialog extends Dialog
{
    Context mContext;
    EditText editText;

    Object cover;
    TextView.OnEditorActionListener mListener;

    ImageView back;

    String mPrevTitle;
    /**
     * Kept boxed, and getIsGD() unboxes it, so passing a null isGD to the constructor makes that
     * getter throw NullPointerException.
     */
    Boolean mIsGD = false;

    /**
     * Rejects a whole insertion when any single inserted character fully matches the pattern.
     * Returning an empty result replaces the new text with nothing, while returning null keeps it
     * unchanged.
     */
    protected InputFilter filterAlpha = new InputFilter(){
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend){
            Pattern ps = Pattern.compile("");
            char[] sourceChar = source.toString().toCharArray();
            for(int i = 0; i < sourceChar.length; i++){
                if(ps.matcher(String.valueOf(sourceChar[i])).matches())
                    return "";
            }
            return null;
        }
    };

    public GoogleRenameDialog(Context context, String title, Object cover, TextView.OnEditorActionListener listener, Boolean isGD)
    {
        super(context, R.style.Theme_Translucent_DialogStyle);
        mContext = context;
        this.cover = cover;
        mListener = listener;
        mIsGD = isGD;

        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.dialog_rename);

        mPrevTitle = title;

        back = (ImageView) findViewById(R.id.rename_back);
        editText = (EditText) findViewById(R.id.gd_rename_title);

        // cover is a loosely typed Object. A String is treated as an image URI for Universal Image
        // Loader and a Bitmap is shown directly. Anything else, including null, falls back to a
        // fixed drawable URI.
        if(cover instanceof String){
            String uri = (String)cover;
            NLog.d("GoogleRenameDialog uri="+ uri);
            ImageLoader.getInstance().displayImage(uri, back);
        }
        else if(cover instanceof Bitmap){
            back.setImageBitmap((Bitmap)cover);
        }
        else{
            String uri = "drawable://2131230956";
            NLog.d("GooglePreviewDialog uri="+uri);
            ImageLoader.getInstance().displayImage(uri, back);
        }

        editText.setText(mPrevTitle);

        // Editor actions such as the keyboard's done key go straight to the caller; the dialog
        // itself never stores the edited title anywhere.
        editText.setOnEditorActionListener(listener);
        editText.requestFocus();
        // Asks the window to open the keyboard when the dialog appears. The click listener below
        // opens it again if the user closed it and then taps the field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard();
            }
        });

        // Installed after setText, so the prefilled title is not passed through the filter; only
        // later typing or pasting is.
        editText.setFilters(new InputFilter[]{filterAlpha});
    }

    public String getChangedTitle(){
        return editText.getText().toString();
    }

    public boolean getIsGD(){
        return mIsGD;
    }

    private void showKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        // Detached after dismissal so that a late editor action cannot reach the caller for a
        // dialog that is already closed.
        editText.setOnEditorActionListener(null);

        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token to hide the keyboard that was opened for this dialog.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

}
