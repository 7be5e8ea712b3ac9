package com.ixdaria.afc.microsoft;

/**
 * Thrown when an MS Exchange mail (MAPI) operation fails.
 */
public class MSExMessageExpt extends RuntimeException
{
	public MSExMessageExpt()
	{
		super();
	}

	public MSExMessageExpt(String sMsg)
	{
		super(sMsg);
	}

	/**
	 * Thrown when a mailbox user cannot be found.
	 */
	public static class UserNotFoundExpt extends MSExMessageExpt
	{
		public UserNotFoundExpt(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when an Exchange server cannot be found.
	 */
	public static class ServerNotFoundExpt extends MSExMessageExpt
	{
		public ServerNotFoundExpt(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when the mailbox database is not active on this server.
	 */
	public static class DatabaseNotActiveExpt extends MSExMessageExpt
	{
		public DatabaseNotActiveExpt(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when the public folder database is not active on this server.
	 */
	public static class PublicFolderNotActiveExpt extends MSExMessageExpt
	{
		public PublicFolderNotActiveExpt(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when the database to restore to is not available.
	 */
	public static class RestoreDatabaseNotAvailableExpt extends MSExMessageExpt
	{
		public RestoreDatabaseNotAvailableExpt(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when the storage file to write already exists.
	 */
	public static class StgFileAlreadyExistsExpt extends MSExMessageExpt
	{
		public StgFileAlreadyExistsExpt(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when the mailbox server role is not installed.
	 */
	public static class MailBoxRoleNotInstalledException extends MSExMessageExpt
	{
		public MailBoxRoleNotInstalledException()
		{
			super();
		}
	}

	/**
	 * Thrown when a user has no mailbox.
	 */
	public static class UserNotContainMailboxException extends MSExMessageExpt
	{
		public UserNotContainMailboxException(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when the logon user is in a group that is denied access to mailboxes.
	 */
	public static class UserPermissionGroupException extends MSExMessageExpt
	{
		public UserPermissionGroupException(String sMsg)
		{
			super(sMsg);
		}
	}
}
