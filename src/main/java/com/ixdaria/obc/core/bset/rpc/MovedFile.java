/*
 * Builds the service address for the moved-file request of each backup set type. Unlike EndBackup
 * it has no log method and takes no backup state; getStubURI is its only behavior, and constructor
 * arguments pass unchanged to BackupBlock. The base class and CDPFile both use the file path
 * prefix and differ only in the name segment, MovedFile versus CdpMovedFile. Every other nested
 * subclass overrides getStubURI outright, putting its own path constant before the MovedFile name.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

public class MovedFile
extends BackupBlock
{
	/**
	 * Takes no backup state, so this chains to the six-argument BackupBlock constructor.
	 */
	public MovedFile(String serverHost, String id, String userName, String ownderId, int autoReconnect, ProjectInfo tmpDir)
	{
		super(serverHost, id, userName, ownderId, autoReconnect, tmpDir);
	}

	/**
	 * For host h the URI is getFilePath() + "MovedFile." + Edition.obcName + h. There is no prefix
	 * hook here, so a subclass changes the prefix only by overriding this whole method.
	 */
	public String getStubURI()
	{
		StringBuffer uri = new StringBuffer();

		uri.append(ProjectInfo.getConstant().getFilePath()).append("MovedFile.").append(Edition.obcName).append(getServerHost());

		return uri.toString();
	}

	public static class CDPFile
	extends MovedFile
	{
		public CDPFile(String serverHost, String id, String userName, String ownderId, int autoReconnect, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, tmpDir);
		}

		/**
		 * Same file path prefix as the base; only the CdpMovedFile name segment sets this address
		 * apart from the base one.
		 */
		public String getStubURI()
		{
			StringBuffer uri = new StringBuffer();

			uri.append(ProjectInfo.getConstant().getFilePath()).append("CdpMovedFile.").append(Edition.obcName).append(getServerHost());

			return uri.toString();
		}
	}
	
	public static class Domino
	extends MovedFile
	{
		public Domino(String serverHost, String id, String userName, String ownderId, int autoReconnect, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, tmpDir);
		}
		
		public String getStubURI()
		{
			StringBuffer uri = new StringBuffer();

			// The name stays MovedFile, so this address differs from the base only through the
			// Domino path constant.
			uri.append(ProjectInfo.getConstant().getDominoPath()).append("MovedFile.").append(Edition.obcName).append(getServerHost());

			return uri.toString();
		}
	}
	
	public static class Notes
	extends MovedFile
	{
		public Notes(String serverHost, String id, String userName, String ownderId, int autoReconnect, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, tmpDir);
		}
		
		public String getStubURI()
		{
			StringBuffer uri = new StringBuffer();

			uri.append(ProjectInfo.getConstant().getNotesPath()).append("MovedFile.").append(Edition.obcName).append(getServerHost());

			return uri.toString();
		}
	}

	public static class MAPIMail
	extends MovedFile
	{
		public MAPIMail(String serverHost, String id, String userName, String ownderId, int autoReconnect, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, tmpDir);
		}
		
		public String getStubURI()
		{
			StringBuffer uri = new StringBuffer();

			// Uses the MAPI mail path, the same constant EndBackup.MSExchangeMail uses, not the
			// Exchange path used by MSExchange below.
			uri.append(ProjectInfo.getConstant().getMapiMailPath()).append("MovedFile.").append(Edition.obcName).append(getServerHost());

			return uri.toString();
		}
	}
	
	public static class MSExchange
	extends MovedFile
	{
		public MSExchange(String serverHost, String id, String userName, String ownderId, int autoReconnect, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, tmpDir);
		}
		
		public String getStubURI()
		{
			StringBuffer uri = new StringBuffer();

			uri.append(ProjectInfo.getConstant().getMsExchangePath()).append("MovedFile.").append(Edition.obcName).append(getServerHost());

			return uri.toString();
		}
	}

	public static class MSSQL
	extends MovedFile
	{
		public MSSQL(String serverHost, String id, String userName, String ownderId, int autoReconnect, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, tmpDir);
		}
		
		public String getStubURI()
		{
			StringBuffer uri = new StringBuffer();

			uri.append(ProjectInfo.getConstant().getMssqlPath()).append("MovedFile.").append(Edition.obcName).append(getServerHost());

			return uri.toString();
		}
	}
	
	public static class MSSvr08
	extends MovedFile
	{
		public MSSvr08(String serverHost, String id, String userName, String ownderId, int autoReconnect, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, tmpDir);
		}

		public String getStubURI()
		{
			StringBuffer uri = new StringBuffer();

			// Takes the Windows Server 2008 path, matching EndBackup.MSBareMetal despite the
			// different class name.
			uri.append(ProjectInfo.getConstant().getWinServer2008Path()).append("MovedFile.").append(Edition.obcName).append(getServerHost());

			return uri.toString();
		}
	}

	public static class VMware
	extends MovedFile
	{
		public VMware(String serverHost, String id, String userName, String ownderId, int autoReconnect, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, tmpDir);
		}

		public String getStubURI()
		{
			StringBuffer uri = new StringBuffer();

			uri.append(ProjectInfo.getConstant().getVmwarePath()).append("MovedFile.").append(Edition.obcName).append(getServerHost());

			return uri.toString();
		}
	}
	
	public static class MSVM
	extends MovedFile
	{
		public MSVM(String serverHost, String id, String userName, String ownderId, int autoReconnect, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, tmpDir);
		}

		public String getStubURI()
		{
			StringBuffer uri = new StringBuffer();

			uri.append(ProjectInfo.getConstant().getHyperVPath()).append("MovedFile.").append(Edition.obcName).append(getServerHost());

			return uri.toString();
		}
	}
	
	public static class SystemState
	extends MovedFile
	{
		public SystemState(String serverHost, String id, String userName, String ownderId, int autoReconnect, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, tmpDir);
		}

		public String getStubURI()
		{
			StringBuffer uri = new StringBuffer();

			// The path constant is read through ProjectInfo.getConstant() on every call rather
			// than stored, so the URI reflects whatever that returns at call time.
			uri.append(ProjectInfo.getConstant().getSystemStatePath()).append("MovedFile.").append(Edition.obcName).append(getServerHost());

			return uri.toString();
		}
	}
	
	public static class MySQL
	extends MovedFile
	{
		public MySQL(String serverHost, String id, String userName, String ownderId, int autoReconnect, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, tmpDir);
		}

		public String getStubURI()
		{
			StringBuffer uri = new StringBuffer();

			uri.append(ProjectInfo.getConstant().getMysqlPath()).append("MovedFile.").append(Edition.obcName).append(getServerHost());

			return uri.toString();
		}
	}
	
	public static class OracleDB
	extends MovedFile
	{
		public OracleDB(String serverHost, String id, String userName, String ownderId, int autoReconnect, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, tmpDir);
		}

		public String getStubURI()
		{
			StringBuffer uri = new StringBuffer();

			uri.append(ProjectInfo.getConstant().getOracleDbPath()).append("MovedFile.").append(Edition.obcName).append(getServerHost());

			return uri.toString();
		}
	}

	public static class ShadowProtect
    extends MovedFile
    {
		public ShadowProtect(String serverHost, String id, String userName, String ownderId, int autoReconnect, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, tmpDir);
		}

		public String getStubURI()
		{
			StringBuffer uri = new StringBuffer();

			// Last override; like the others, it differs only in the constant placed before
			// "MovedFile.".
			uri.append(ProjectInfo.getConstant().getShadowProtectPath()).append("MovedFile.").append(Edition.obcName).append(getServerHost());

			return uri.toString();
		}
    }
}
