/*
 * Plain result holder: marker and command-word string constants, plus a source text, command,
 * command word and index.
 */
package kr.dravevel.neonote.hwr.papercommand;

/**
 * paper command result
 */
public class PaperCommandResult {
	public static final String PAPER_COMMAND_HASH = "#";
	public static final String PAPER_COMMAND_AT = "@";
	public static final String PAPER_COMMAND_WORD_ONENOTE = "on";
	public static final String PAPER_COMMAND_WORD_EVERNOTE = "en";
	public static final String PAPER_COMMAND_WORD_GOOGLE = "google";
	public static final String PAPER_COMMAND_WORD_ADOBE = "cc";

	public String source = "";
	public String paperCommand = "";
	public String paperCommandWord = "";
	/**
	 * Stays -1 unless set.
	 */
	public int paperCommandIndex = -1;
}
