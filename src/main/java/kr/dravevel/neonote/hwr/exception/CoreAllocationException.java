package kr.dravevel.neonote.hwr.exception;

/**
 * thrown if core is failed to be allocated
 */
public class CoreAllocationException extends Exception {
	/**
	 * Fixed value keeps serialized instances compatible when this class is recompiled.
	 */
	private static final long serialVersionUID = 5580192365042416370L;
}
