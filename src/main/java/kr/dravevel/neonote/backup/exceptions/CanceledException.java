/*
 * Unchecked exception with no state; exportAudio lists it in its throws clause.
 */
package kr.dravevel.neonote.backup.exceptions;

public class CanceledException extends RuntimeException{}
