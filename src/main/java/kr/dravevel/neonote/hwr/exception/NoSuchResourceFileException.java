package kr.dravevel.neonote.hwr.exception;

/**
 * thrown if there is no resource file in directory.
 */
public class NoSuchResourceFileException extends Exception {
	/**
	 * Fixed value keeps serialized instances compatible when this class is recompiled.
	 */
	private static final long serialVersionUID = 4480242220676719145L;
}
