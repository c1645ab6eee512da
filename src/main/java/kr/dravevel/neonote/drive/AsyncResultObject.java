/*
 * Holds a success flag and an error text, starting as false and null.
 */
package kr.dravevel.neonote.drive;

public class AsyncResultObject
{
	public boolean 			success;

	public String 				error;

	public AsyncResultObject()
	{
		error = null;
		success = false;
	}
}
