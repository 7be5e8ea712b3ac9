/*
 * Declares five alarm action types and resolves a short index to one of them by its position.
 */
package com.alrero.backup;

/**
 *  Enum for ActionType
 */
public enum AlarmActionType2
{
	  Create,
	  Method,
	  RunScript,
	  SendEmail,
	  SendSNMP;

	  private static final AlarmActionType2[] constants = new AlarmActionType2[]{Create, Method, RunScript, SendEmail, SendSNMP}.clone();

	  public static AlarmActionType2 fromIndex(short idx)
	  {
		// Index 2 gives RunScript; an index outside 0..4 throws ArrayIndexOutOfBoundsException.
		return constants[idx];
	  }
}
