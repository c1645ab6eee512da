package kr.dravevel.neonote.hwr.exception;

/**
 * thrown if there is no resource file of specific type
 */
public class NoSuchResourceTypeException extends Exception {
	/**
	 * Fixed value keeps serialized instances compatible when this class is recompiled.
	 */
	private static final long serialVersionUID = 4691990792224413500L;
}
