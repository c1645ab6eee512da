package kr.dravevel.neonote.hwr.exception;

/**
 * thrown if there are more cores than limitation
 */
public class CoreLimitExceededException extends Exception {
	/**
	 * Fixed value keeps serialized instances compatible when this class is recompiled.
	 */
	private static final long serialVersionUID = -4475615395647380441L;
}
