// Stand-in for com.mogua.localization.KoreanChar (Korean text matching library, not served by any
// registry): Hangul syllable tests and their initial consonants.
package com.mogua.localization;

public final class KoreanChar {

	private static final char HANGUL_SYLLABLES_BEGIN = 0xAC00;
	private static final char HANGUL_SYLLABLES_END = 0xD7A3;
	/** Syllables per initial consonant: 21 vowels x 28 finals. */
	private static final int CHOSEONG_STRIDE = 21 * 28;

	/** Compatibility jamo of the 19 initial consonants, in syllable order. */
	private static final char[] COMPAT_CHOSEONG = {
		'\u3131', '\u3132', '\u3134', '\u3137', '\u3138', '\u3139', '\u3141', '\u3142', '\u3143', '\u3145',
		'\u3146', '\u3147', '\u3148', '\u3149', '\u314A', '\u314B', '\u314C', '\u314D', '\u314E'
	};

	private KoreanChar() {
	}

	public static boolean isSyllable(char c) {
		return c >= HANGUL_SYLLABLES_BEGIN && c <= HANGUL_SYLLABLES_END;
	}

	/** Whether c is a compatibility jamo initial consonant (ㄱ..ㅎ). */
	static boolean isCompatibilityChoseong(char c) {
		for (char ch : COMPAT_CHOSEONG) {
			if (ch == c) {
				return true;
			}
		}
		return false;
	}

	/** The initial consonant of a syllable as a compatibility jamo (각 → ㄱ), or 0 if c is no syllable. */
	public static char getCompatibilityChoseong(char c) {
		if (!isSyllable(c)) {
			return 0;
		}
		return COMPAT_CHOSEONG[(c - HANGUL_SYLLABLES_BEGIN) / CHOSEONG_STRIDE];
	}
}
