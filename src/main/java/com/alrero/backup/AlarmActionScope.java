/*
 * Declares three alarm action scopes and resolves a short index to one of them by its position.
 */
package com.alrero.backup;

/**
 *  Enum for ActionScope
 *
 *  The action scope
 */
public enum AlarmActionScope
{
	  NoAlarmAction,
	  GroupAlarmAction,
	  AlarmTriggeringAction;

	  private static final AlarmActionScope[] constants = new AlarmActionScope[]{NoAlarmAction, GroupAlarmAction, AlarmTriggeringAction}.clone();

	  public static AlarmActionScope fromIndex(short idx)
	  {
		// Index 1 gives GroupAlarmAction; a negative index or one above 2 throws
		// ArrayIndexOutOfBoundsException.
		return constants[idx];
	  }
}
