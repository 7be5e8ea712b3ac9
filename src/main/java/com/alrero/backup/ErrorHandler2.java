package com.alrero.backup;

/**
 * Receives the errors and progress of VMware operations: a console or dialog front end, or a
 * backup or restore job that records them.
 */
public interface ErrorHandler2
{
	void addError(OperationError error);

	void removeError(OperationError error);

	/** Shows or answers the error and returns the text (or answer) for it. */
	String formatError(OperationError error);

	void setProgress(String name, int percent);

	String translate(String message);

	boolean hasErrors();
}
