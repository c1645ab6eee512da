/*
 * Holds the app's custom permission names as string constants in a nested permission class, so
 * code can refer to them without repeating the literals.
 */
package kr.dravevel.neonote;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "kr.dravevel.neonote.permission.C2D_MESSAGE";
		public static final String READ_DATABASE = "kr.neonote.database.READ_DATABASE";
		public static final String WRITE_DATABASE = "kr.neonote.database.WRITE_DATABASE";
	}
}
