package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * Request block for updated-file uploads; the stub URI is the file stub prefix plus "UpdatedFile."
 * and the edition name, then the server host.
 */
public class UpdatedFile extends BackupBlock
{	
	public UpdatedFile(String osName, String oArch, String user, String type, int queuePriority, ProjectInfo info)
	{
		super(osName, oArch, user, type, queuePriority, info);
	}
	public String getStubURI()
	{
		return (projectInfo.getConstant().getFilePath() + "UpdatedFile." + Edition.obcName) + getServerHost();
	}

	/**
	 * Updated-file block that targets the "CdpUpdatedFile." stub under the file stub prefix instead of
	 * "UpdatedFile.".
	 */
	public static class CDPFile extends com.ixdaria.obc.core.bset.rpc.UpdatedFile
	{	
		public CDPFile(String osName, String oArch, String user, String type, int queuePriority,
									ProjectInfo info)
		{
			super(osName, oArch, user, type, queuePriority, info);
		}
	
		public String getStubURI()
		{
			return (projectInfo.getConstant().getFilePath() + "CdpUpdatedFile." + Edition.obcName) + getServerHost();
		}		
	
	}

	/**
	 * Updated-file block whose stub URI uses the Domino stub prefix in place of the file stub prefix.
	 */
	public static class Domino extends com.ixdaria.obc.core.bset.rpc.UpdatedFile
	{	
		public Domino(String osName, String oArch, String user, String type, int queuePriority,
									ProjectInfo info)
		{
			super(osName, oArch, user, type, queuePriority, info);
		}
	
		public String getStubURI()
		{
			return (projectInfo.getConstant().getDominoPath() + "UpdatedFile." + Edition.obcName) + getServerHost();
		}
	
	}

	/**
	 * Updated-file block whose stub URI uses the MAPI mail stub prefix in place of the file stub
	 * prefix.
	 */
	public static class MAPIMail extends com.ixdaria.obc.core.bset.rpc.UpdatedFile
	{	
		public MAPIMail(String osName, String oArch, String user, String type, int queuePriority,
									ProjectInfo info)
		{
			super(osName, oArch, user, type, queuePriority, info);
		}

		public String getStubURI()
		{
			return (projectInfo.getConstant().getMapiMailPath() + "UpdatedFile." + Edition.obcName) + getServerHost();
		}		
	
	}

	/**
	 * Updated-file block whose stub URI uses the Exchange stub prefix in place of the file stub
	 * prefix.
	 */
	public static class MSExchange extends com.ixdaria.obc.core.bset.rpc.UpdatedFile
	{	
		public MSExchange(String osName, String oArch, String user, String type, int queuePriority,
									ProjectInfo info)
		{
			super(osName, oArch, user, type, queuePriority, info);
		}
	
		public String getStubURI()
		{
			return (projectInfo.getConstant().getMsExchangePath() + "UpdatedFile." + Edition.obcName) + getServerHost();
		}
	
	}

	/**
	 * Updated-file block whose stub URI uses the SQL Server stub prefix in place of the file stub
	 * prefix.
	 */
	public static class MSSQL extends com.ixdaria.obc.core.bset.rpc.UpdatedFile
	{	
		public MSSQL(String osName, String oArch, String user, String type, int queuePriority,
									ProjectInfo info)
		{
			super(osName, oArch, user, type, queuePriority, info);
		}
	
		public String getStubURI()
		{
			return (projectInfo.getConstant().getMssqlPath() + "UpdatedFile." + Edition.obcName) + getServerHost();
		}
		
	}

	/**
	 * Updated-file block whose stub URI uses the MSSvr08 stub prefix in place of the file stub prefix.
	 */
	public static class MSSvr08 extends com.ixdaria.obc.core.bset.rpc.UpdatedFile
	{	
		public MSSvr08(String osName, String oArch, String user, String type, int queuePriority,
									ProjectInfo info)
		{
			super(osName, oArch, user, type, queuePriority, info);
		}
	
		public String getStubURI()
		{
			return (projectInfo.getConstant().getWinServer2008Path() + "UpdatedFile." + Edition.obcName) + getServerHost();
		}
	
	}

	/**
	 * Updated-file block whose stub URI uses the MSVM stub prefix in place of the file stub prefix.
	 */
	public static class MSVM extends com.ixdaria.obc.core.bset.rpc.UpdatedFile
	{	
		public MSVM(String osName, String oArch, String user, String type, int queuePriority,
									ProjectInfo info)
		{
			super(osName, oArch, user, type, queuePriority, info);
		}
	
		public String getStubURI()
		{
			return (projectInfo.getConstant().getHyperVPath() + "UpdatedFile." + Edition.obcName) + getServerHost();
		}
	
	}

	/**
	 * Updated-file block whose stub URI uses the MySQL stub prefix in place of the file stub prefix.
	 */
	public static class MySQL extends com.ixdaria.obc.core.bset.rpc.UpdatedFile
	{	
		public MySQL(String osName, String oArch, String user, String type, int queuePriority,
									ProjectInfo info)
		{
			super(osName, oArch, user, type, queuePriority, info);
		}
	
		public String getStubURI()
		{
			return (projectInfo.getConstant().getMysqlPath() + "UpdatedFile." + Edition.obcName) + getServerHost();
		}

	}

	/**
	 * Updated-file block whose stub URI uses the Notes stub prefix in place of the file stub prefix.
	 */
	public static class Notes extends com.ixdaria.obc.core.bset.rpc.UpdatedFile
	{	
		public Notes(String osName, String oArch, String user, String type, int queuePriority,
									ProjectInfo info)
		{
			super(osName, oArch, user, type, queuePriority, info);
		}
	
		public String getStubURI()
		{
			return (projectInfo.getConstant().getNotesPath() + "UpdatedFile." + Edition.obcName) + getServerHost();
		}
	
	}

	/**
	 * Updated-file block whose stub URI uses the Oracle database stub prefix in place of the file stub
	 * prefix.
	 */
	public static class OracleDB extends com.ixdaria.obc.core.bset.rpc.UpdatedFile
	{	
		public OracleDB(String osName, String oArch, String user, String type, int queuePriority,
									ProjectInfo info)
		{
			super(osName, oArch, user, type, queuePriority, info);
		}

		public String getStubURI()
		{
			return (projectInfo.getConstant().getOracleDbPath() + "UpdatedFile." + Edition.obcName) + getServerHost();
		}
	
	}

	/**
	 * Updated-file block whose stub URI uses the ShadowProtect stub prefix in place of the file stub
	 * prefix, same suffix.
	 */
	public static class ShadowProtect extends com.ixdaria.obc.core.bset.rpc.UpdatedFile
	{	
		public ShadowProtect(String osName, String oArch, String user, String type, int queuePriority,
									ProjectInfo info)
		{
			super(osName, oArch, user, type, queuePriority, info);
		}
	
		public String getStubURI()
		{
			return (projectInfo.getConstant().getShadowProtectPath() + "UpdatedFile." + Edition.obcName) + getServerHost();
		}		
	
	}

	/**
	 * Updated-file block whose stub URI uses the system state stub prefix in place of the file stub
	 * prefix.
	 */
	public static class SystemState extends com.ixdaria.obc.core.bset.rpc.UpdatedFile
	{	
		public SystemState(String osName, String oArch, String user, String type, int queuePriority,
									ProjectInfo info)
		{
			super(osName, oArch, user, type, queuePriority, info);
		}

		public String getStubURI()
		{
			return (projectInfo.getConstant().getSystemStatePath() + "UpdatedFile." + Edition.obcName) + getServerHost();
		}		
	
	}

	/**
	 * Updated-file block whose stub URI uses the VMware stub prefix in place of the file stub prefix.
	 */
	public static class VMware extends com.ixdaria.obc.core.bset.rpc.UpdatedFile
	{	
		public VMware(String osName, String oArch, String user, String type, int queuePriority,
									ProjectInfo info)
		{
			super(osName, oArch, user, type, queuePriority, info);
		}
	
		public String getStubURI()
		{
			return (projectInfo.getConstant().getVmwarePath() + "UpdatedFile." + Edition.obcName) + getServerHost();
		}		
	
	}
}
