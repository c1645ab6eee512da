/*
 * Builds the preview layout once, in the constructor: cover, title, page and audio counts, and
 * creation and modification dates formatted with the year. It then adds one ImageView per non-null
 * page to the page strip. Every image goes through setImage, which decides by type how to load it.
 */
package kr.dravevel.neonote.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.drive.DriveNoteBookFileInfo;

/**
 * Preview of one notebook of the Drive backup screen: cover, title, counts, dates and its preview
 * pages. Pages and cover are Bitmaps (downloaded from Drive, null when a download failed) or image
 * URIs such as neonote:// renderings of local pages.
 */
public class GooglePreviewDialog extends Dialog
{
    public GooglePreviewDialog(Context context, ArrayList list, DriveNoteBookFileInfo info, Object cover)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_gd_preview);

        // A null cover falls back to a fixed drawable URI for the image loader.
        setImage((ImageView) findViewById(R.id.gd_preview_cover), cover != null ? cover : "drawable://2131230956");
        ((TextView) findViewById(R.id.gd_preview_title)).setText(info.title);
        ((TextView) findViewById(R.id.gd_preview_info)).setText(context.getString(R.string.gd_preview_info, info.pageCount, info.audioCount));
        ((TextView) findViewById(R.id.gd_preview_dates)).setText(context.getString(R.string.gd_preview_dates,
                DateUtils.formatDateTime(context, info.createTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR),
                DateUtils.formatDateTime(context, info.lastModifiedTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)));

        LinearLayout pages = (LinearLayout) findViewById(R.id.gd_preview_pages);
        for (Object page : list) {
            // Null pages are skipped, so a failed page download leaves no empty slot.
            if (page == null) continue;
            ImageView view = new ImageView(context);
            view.setAdjustViewBounds(true);
            // Height fills the strip, and adjustViewBounds keeps each page's aspect ratio for its
            // width.
            pages.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setImage(view, page);
        }
    }

    /**
     * A Bitmap is set directly. Anything else is turned into a string and handed to the shared
     * ImageLoader, which loads it into the view asynchronously.
     */
    private static void setImage(ImageView view, Object image)
    {
        if (image instanceof Bitmap) {
            view.setImageBitmap((Bitmap) image);
        } else {
            ImageLoader.getInstance().displayImage(image.toString(), view);
        }
    }
}
