/*
 * Lists the kinds of upload operation for a file, with predicates that group them. BackupFileLocal
 * stores a value as its ordinal byte and reads it back through BY_ORDINAL, so the order of the
 * constants is part of the stored format: inserting or reordering constants changes what saved
 * records decode to.
 */
package com.ixdaria.obc.core.profile;

public enum FileUploadType
{
	GEN_DELTA,
	UPDATE_PERMISSION,
	UPDATE_HEADER,
	UPDATE_FILE,
	CHANGE_TYPE,
	NEW_DIRECTORY,
	COPY_FILE,
	MOVE_FILE,
	DELETE_LINK_FILE,
	DELETE_LINK_DIRECTORY,
	NEW_FILE,
	DELETE_FILE,
	DELETE_DIRECTORY,
	NEW_LINK_DIRECTORY,
	NEW_LINK_FILE,
	FINISH,
	UNKNOWN,
	CONTINUOUS;

	/**
	 * values() builds a new array on every call; this array is built once and indexed by the
	 * stored ordinal byte.
	 */
	public static final FileUploadType[] BY_ORDINAL = FileUploadType.values().clone();

	public final boolean isNew()
	{
		// True for the four NEW_ kinds: NEW_FILE, NEW_DIRECTORY, NEW_LINK_FILE and
		// NEW_LINK_DIRECTORY.
		return !((this.ordinal() != NEW_FILE.ordinal()) && (this.ordinal() != NEW_DIRECTORY.ordinal()) && (this.ordinal() != NEW_LINK_FILE.ordinal()) && (this.ordinal() != NEW_LINK_DIRECTORY.ordinal()));
	}

	public final boolean isUpdateFile()
	{
		return this.ordinal() == UPDATE_FILE.ordinal();
	}

	public final boolean isUpdatePermission()
	{
		return this.ordinal() == UPDATE_PERMISSION.ordinal();
	}

	public final boolean isDelete()
	{
		// True for the four DELETE_ kinds, for files, directories and both link kinds.
		return !((this.ordinal() != DELETE_FILE.ordinal()) && (this.ordinal() != DELETE_DIRECTORY.ordinal()) && (this.ordinal() != DELETE_LINK_FILE.ordinal()) && (this.ordinal() != DELETE_LINK_DIRECTORY.ordinal()));
	}

	public final boolean isMove()
	{
		return this.ordinal() == MOVE_FILE.ordinal();
	}

	public final boolean isCopy()
	{
		return this.ordinal() == COPY_FILE.ordinal();
	}

	public final boolean isFinish()
	{
		return this.ordinal() == FINISH.ordinal();
	}

	public final boolean isGenDelta()
	{
		return this.ordinal() == GEN_DELTA.ordinal();
	}

	public final boolean isUpdateHeader()
	{
		return this.ordinal() == UPDATE_HEADER.ordinal();
	}
}
