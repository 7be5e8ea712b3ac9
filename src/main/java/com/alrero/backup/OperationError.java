/*
 * Describes one failed or questioned operation for an OperationErrorHandler: the operation type,
 * the exception, an info string, the subject name and messages, plus an optional resolution with
 * retry flag and optional queue details. Several accessors read the same fields under other names,
 * so one instance can serve as an error, a rename question or a choice. toString joins whatever is
 * set into one summary line.
 */
package com.alrero.backup;

public final class OperationError {
	private String operation;
	private Exception cause;
	private String info;
	private String name;
	private String[] messages;
	private String resolution;
	private boolean retryable;
	private String queueName;
	private String taskName;
	private NamePair[] details;
	private int count;
	private boolean partial;

	public OperationError(String operation, Exception error, String info, String subject, String[] messages) {
		// Resolution and queue fields start empty until setResolution, setNewName or setQueue fill
		// them.
		resolution = null;
		retryable = false;
		queueName = null;
		taskName = null;
		details = null;
		count = 0;
		partial = false;
		this.operation = operation;
		cause = error;
		this.info = info;
		name = subject;
		this.messages = messages;
	}

	public final String getOperation() {
		return operation;
	}

	public final Exception getCause() {
		return cause;
	}

	public final String getInfo() {
		return info;
	}

	public final String getName() {
		return name;
	}

	public final String[] getMessages() {
		return messages;
	}

	public final void setResolution(String message, boolean retry) {
		resolution = message;
		retryable = retry;
	}

	public final boolean isRetryable() {
		return retryable;
	}

	public final String getResolution() {
		return resolution;
	}

	/**
	 * The success flag is stored as partial, and isPartial, isYesNo and isSkippable all read it.
	 */
	public final void setQueue(String queue, String task, NamePair[] details, int amount, boolean success) {
		queueName = queue;
		taskName = task;
		this.details = details;
		count = amount;
		partial = success;
	}

	public final String getQueue() {
		return queueName;
	}

	public final String getTaskName() {
		return taskName;
	}

	public final NamePair[] getDetails() {
		return details;
	}

	public final int getCount() {
		return count;
	}

	public final boolean isPartial() {
		return partial;
	}

	/**
	 * Alias of getOperation.
	 */
	public final String getType() {
		return operation;
	}

	public final Exception getException() {
		return cause;
	}

	/** The object the error is about: the subject given at construction. */
	public final String getObjectName() {
		return name;
	}

	public final String getName4() {
		return name;
	}

	/** The parent (or remote id) of the object: the info given at construction. */
	public final String getParentName() {
		return info;
	}

	/**
	 * Alias of getParentName: both return info.
	 */
	public final String getRemoteId() {
		return info;
	}

	public final String[] getReasons() {
		return messages;
	}

	/** A new name for the object, kept as the resolution; renamable is kept as the retry flag. */
	public final void setNewName(String newName, boolean renamable) {
		setResolution(newName, renamable);
	}

	public final String getNewName() {
		return resolution;
	}

	public final boolean isRenamable() {
		return retryable;
	}

	/** For a choice: the options are the queued details, the default is the queued count. */
	public final NamePair[] getChoices() {
		return details;
	}

	public final int getDefaultChoice() {
		return count;
	}

	public final String getChoiceDetail() {
		return taskName;
	}

	public final boolean isYesNo() {
		return partial;
	}

	public final boolean isSkippable() {
		return partial;
	}

	@Override
	public final String toString() {
		// Only fields that are set appear. E.g. operation "copy", an IOException with message
		// "denied" and no cause, and name "vm1" give "[copy] E: java.io.IOException (Fault:
		// denied), N: vm1".
		String text = "";
		if (operation != null)
			text = text + "[" + operation + "]";
		if (cause != null) {
			text = text + " E: " + cause.getClass().getName();
			if (cause.getCause() != null) {
				text = text + " (Cause: " + cause.getCause().toString() + ")";
				// When the exception has a cause, its stack trace is also printed to standard
				// error, and the exception's own message is left out.
				cause.getCause().printStackTrace();
			} else if (cause.getMessage() != null)
				text = text + " (Fault: " + cause.getMessage() + ")";
		}
		if (info != null)
			text = text + ", I: " + info;
		if (name != null)
			text = text + ", N: " + name;
		if (messages != null) {
			text = text + ", M";
			String[] strings;
			int length = (strings = messages).length;
			for (int i = 0; i < length; i++) {
				String line;
				// Each message is prefixed with ": " and followed by a space.
				text = text + ": " + (line = strings[i]) + " ";
			}

		}
		if (resolution != null)
			text = text + ", R: " + resolution + " (" + retryable + ")";
		if (queueName != null) {
			text = text + ", Q: " + queueName;
			// The task, count, flag and details appear only when both the task name and the
			// details are set.
			if (taskName != null && details != null) {
				text = text + " - " + taskName + " (" + count + " , " + partial + ")";
				NamePair[] pairs;
				int length = (pairs = details).length;
				for (int i = 0; i < length; i++) {
					NamePair pair;
					text = text + ": " + (pair = pairs[i]).toString() + " ";
				}

			}
		}
		return text;
	}
}
