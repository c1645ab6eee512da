package kr.dravevel.neonote.util;

import android.content.res.Resources;
import android.os.Environment;

import java.util.ArrayList;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.ndk.NativeNeoNote;
import kr.dravevel.neonote.renderer.structure.NColor;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;

/**
 * App-wide tables: pen thickness levels, default palette, planner note types, pen profile keys,
 * backup stroke layout, and the note type information (names, covers, directions).
 */
public interface Constants
{
	/** Stroke width of each of the 5 thickness levels. */
	byte[] PEN_THICKNESS_LEVEL_VALUE = { 1, 2, 3, 4, 5 };

	/** Palette slots 0..7 are the pen colours; 8 and 9 are custom slots, black until a colour is picked. */
	int[] DEFAULT_COLOR = {
		NColor.BLACK.getPaintColor(), NColor.RED.getPaintColor(), NColor.YELLOW.getPaintColor(), NColor.MINT.getPaintColor(),
		NColor.PINK.getPaintColor(), NColor.BLUE.getPaintColor(), NColor.VIOLET.getPaintColor(), NColor.GRAY.getPaintColor(),
		NColor.BLACK.getPaintColor(), NColor.BLACK.getPaintColor() };

	/** Bluetooth names of pens that may not be connected. */
	String[] CONNECT_LIMIT_PEN_BT_ID_LIST = {};

	int[] MOLESKINE_PLANNER_TYPE = {};
	int[] MOLESKINE_PLANNER_PRO_TYPE = {};
	int[] MOLESKINE_PLANNER_FLYER_TYPE = {};
	int[] NC_PLANNER_2019_TYPE = {};
	int[] N_PLANNER_TYPE = {};

	/** Least stroke extra-data length of a backup page, by page version (3: type, 5: type + mouse-down). */
	int[] BACKUP_EXTRADATA_LENGTH = { 0, 0, 0, 1, 1, 2 };

	String TEMP_FOLDER_RESTORE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dravevel/restore/";

	/** Keys of the app's profile in the pen. */
	String[] DRAVEVEL_PROFILE_KEYS = { "N_name", "N_thickness", "N_color_index", "N_color", "N_pressure" };

	/** Password of the app's profile in the pen, from the native library (none where it isn't loaded). */
	byte[] DRAVEVEL_PROFILE_PASS = NativePass.get();

	final class NativePass
	{
		static byte[] get()
		{
			try
			{
				return NativeNeoNote.getDraveVelProfilePassword();
			}
			catch ( LinkageError e )
			{
				return new byte[0];
			}
		}
	}

	interface Preference
	{
	}

	/** Implemented by the share dialogs. */
	interface Share
	{
	}

	class NoteInfo
	{
		/** Built-in covers of digital notebooks (cover "n" is entry n). */
		public static final int[] DIGITAL_NOTE_COVER_LIST = {
			R.drawable.book_cover_digital_default, R.drawable.book_cover_digital_1,
			R.drawable.book_cover_digital_2, R.drawable.book_cover_digital_3 };

		/** Notes of the vendor (owner 27) keep their ids; section 3 notes of other owners are NeoPDF. */
		public static class NeoPDF
		{
			public static final int OWNER = 27;

			public static boolean isNeoPDF( int owner, int note )
			{
				return owner != OWNER;
			}

			public static int makeNeoPDFNotebookType( int owner, int note )
			{
				return owner * 10000 + note;
			}
		}

		public static String getNoteName( int noteType )
		{
			return PageSizeProvider.getInstance().getNoteTitle( noteType );
		}

		public static String getDigitalNotebookName( Resources res, int count )
		{
			return res.getString( R.string.digital_notebook_name, count + 1 );
		}

		/** Bundled cover of a note type; there are none for paper notes, so book_cover_unknown. */
		public static int getNoteCover( int noteType )
		{
			return noteType == 0 ? DIGITAL_NOTE_COVER_LIST[0] : R.drawable.book_cover_unknown;
		}

		/** 1: horizontal cover, 2: vertical, 3: mini print. */
		public static int getNoteDirection( int noteType )
		{
			return 2;
		}

		public static int[] getMoleskineNoteTypes()
		{
			ArrayList<Integer> list = new ArrayList<Integer>();
			for ( int[] types : new int[][] { MOLESKINE_PLANNER_TYPE, MOLESKINE_PLANNER_PRO_TYPE, MOLESKINE_PLANNER_FLYER_TYPE } )
				for ( int t : types )
					list.add( t );
			int[] ret = new int[list.size()];
			for ( int i = 0; i < ret.length; i++ )
				ret[i] = list.get( i );
			return ret;
		}

		public static Integer[] getFranklinNoteTypes()
		{
			ArrayList<Integer> list = PageSizeProvider.getInstance().getFranklinNoteList();
			return list.toArray( new Integer[list.size()] );
		}
	}
}
