/*
 * Receives OperationError entries to collect, remove and format, and takes progress updates and
 * text translations.
 */
package com.alrero.backup;

public interface OperationErrorHandler
{
	void addError(OperationError error);

	void removeError(OperationError entry);

	String formatError(OperationError error);

	void setProgress(String message, int progress);

	String translate(String source);

	boolean hasErrors();
}
