/*
 * Declares five alarm expression types and resolves a short index to one of them by its position.
 */
package com.alrero.backup;

/**
 *  Enum for ExpressionType
 */
public enum AlarmExpressionType
{
	  And,
	  Event,
	  Metric,
	  Or,
	  State;

	  private static final AlarmExpressionType[] constants = new AlarmExpressionType[]{And, Event, Metric, Or, State}.clone();

	  public static AlarmExpressionType fromIndex(short idx)
	  {
		// Index 3 gives Or; an index outside 0..4 throws.
		return constants[idx];
	  }
}
