// Stand-in for com.mogua.localization.KoreanTextMatcher (Korean text matching library, not served
// by any registry): substring search where an initial consonant in the pattern (ㄱ) matches any
// syllable that starts with it (가, 각, 고 ...), with ^ and $ anchors.
package com.mogua.localization;

public final class KoreanTextMatcher {

	private KoreanTextMatcher() {
	}

	/**
	 * Whether pattern occurs in text. A leading '^' ties it to the start of text, a trailing '$'
	 * to the end. Letters compare case-insensitively.
	 */
	public static boolean isMatch(String text, String pattern) {
		if (text == null || pattern == null) {
			return false;
		}
		boolean start = pattern.startsWith("^");
		boolean end = pattern.length() > (start ? 1 : 0) && pattern.endsWith("$");
		String p = pattern.substring(start ? 1 : 0, pattern.length() - (end ? 1 : 0));
		int last = text.length() - p.length();
		for (int i = 0; i <= last; i++) {
			if (start && i > 0) {
				break;
			}
			if (end && i != last) {
				continue;
			}
			if (matchesAt(text, i, p)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchesAt(String text, int offset, String p) {
		for (int j = 0; j < p.length(); j++) {
			if (!charMatches(text.charAt(offset + j), p.charAt(j))) {
				return false;
			}
		}
		return true;
	}

	private static boolean charMatches(char t, char p) {
		if (KoreanChar.isCompatibilityChoseong(p) && KoreanChar.isSyllable(t)) {
			return KoreanChar.getCompatibilityChoseong(t) == p;
		}
		return Character.toLowerCase(t) == Character.toLowerCase(p);
	}
}
