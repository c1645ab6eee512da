package kr.dravevel.neonote.widget;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

import com.mogua.localization.KoreanChar;

/**
 * Index by the initial consonant of Hangul syllables, so a word matches the section of its first
 * jamo.
 */
public class KoreanAlphabetIndexer extends AlphabetIndexer {

	public KoreanAlphabetIndexer(Cursor cursor, int sortedColumnIndex,
			CharSequence alphabet) {
		super(cursor, sortedColumnIndex, alphabet);
	}
	
	@Override
	protected int compare(String word, String letter) {
		// An empty letter throws StringIndexOutOfBoundsException here; an empty word is left to
		// the base indexer. Characters that are not syllables are compared unchanged.
		char al = letter.charAt(0);
		if(KoreanChar.isSyllable(al)) al = KoreanChar.getCompatibilityChoseong(al);
		if(word.length() == 0) return super.compare(word, "" + al);
		char wl = word.charAt(0);
		if(KoreanChar.isSyllable(wl)) wl = KoreanChar.getCompatibilityChoseong(wl);
		return super.compare("" + wl, "" + al);
	}

}
