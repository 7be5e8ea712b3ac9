/*
 * Sends the end-of-backup request for a backup set and turns the server's one-line reply into a
 * boolean result and events. log passes 500 to a fresh SignalGate's await, calls the inherited
 * send(), and reads the first reply line. It returns true only for the exact OK reply. Other
 * replies and I/O failures fire events on the given BackupSetEvent and return false. The request
 * address comes from getStubURI, which joins a per-type prefix from getKey2 with a fixed name,
 * Edition.obcName and the server host, so most nested subclasses swap only that prefix; CDPFile
 * replaces both log and the URI instead.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backup.BackupState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EndBackup
extends BackupBlock
{
	/**
	 * A null backupState reaches the superclass as an empty string; otherwise its describe() text
	 * is passed. Every nested subclass chains to this constructor.
	 */
	public EndBackup(String serverHost, String id, String userName, String ownderId, int autoReconnect, BackupState backupState, ProjectInfo tmpDir)
	{
		super(serverHost, id, userName, ownderId, autoReconnect, backupState != null ? backupState.describe() : "", tmpDir);
	}

	/**
	 * Adds the last sync status and incremental config file status strings to what the shorter
	 * constructor passes; backupState becomes text the same way. No nested subclass uses this
	 * form.
	 */
	public EndBackup(String serverHost, String id, String userName, String owner, int autoReconnect, BackupState backupState, String lastSyncStatus, String incrConfigFileStatus, ProjectInfo tmpDir)
	{
		super(serverHost, id, userName, owner, autoReconnect, backupState != null ? backupState.describe() : "", lastSyncStatus, incrConfigFileStatus, tmpDir);
	}

    /**
     * The three user error replies (not exist, locked, suspended) each fire their own stop event,
     * while any other non-OK reply fires the server-error log event. A reply stream with no line
     * gives null, which matches no literal and so takes the generic error path.
     */
    public boolean log(BackupSetEvent evt)
    {
    	// The wait runs once per call, before the first send; the retry inside the catch sends
    	// again without waiting.
    	new SignalGate().await(500L);

        // An IOException from send(), readLine() or the closing of either stream moves control to
        // the catch below and causes a second request. This happens even when the close fails
        // after an OK reply was already read.
        try (
            InputStream in = send();
            BufferedReader input = new BufferedReader(new InputStreamReader(in));
        )
        {
            // Only the first line is compared; any text after it is left unread when the streams
            // close.
            String serverReplyString = input.readLine();
            
            if (!"<Reply><OK/></Reply>".equals(serverReplyString))
            {
            	if ("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals(serverReplyString))
                {
            		// Each stop event gets an empty string and the method returns at once, so no
            		// error log event is added for these replies.
            		evt.fireStopByDeleteUserEvent("");
                    
            		return false;
                }
            	else if ("<ROOT><USER ERROR=\"USER_LOCKED\"/></ROOT>".equals(serverReplyString))
                {
                	evt.fireStopByLockUserEvent("");
                    
                	return false;
                }
            	else if ("<ROOT><USER ERROR=\"USER_SUSPENDED\"/></ROOT>".equals(serverReplyString))
                {
                	evt.fireStopByUserSuspendedEvent("");
                    
                	return false;
                }
            	else
            	{
            		ObcRes res = ProjectInfo.getResource();
            		
            		// The unmatched reply text fills the BS_LOG_SERVER_ERROR message; control then
            		// leaves the try, the streams close, and the method falls through to return
            		// false.
            		evt.fireLogErrorEvent(res.getMessage("BS_LOG_SERVER_ERROR", serverReplyString));
            	}
            }
            else
            {
            	return true;
		    }
        }
        catch (IOException e)
        {
            // retry once
            try (
                InputStream in = send();
                BufferedReader input = new BufferedReader(new InputStreamReader(in));
            )
            {
            	// The retry checks only for OK, so a user error reply on the second attempt is
            	// logged as a generic server error rather than firing a stop event.
            	String serverReplyString = input.readLine();
            	
                if (!"<Reply><OK/></Reply>".equals(serverReplyString))
                {
                	ObcRes res = ProjectInfo.getResource();
                	
                	evt.fireLogErrorEvent(res.getMessage("BS_LOG_SERVER_ERROR", serverReplyString));
                }
                else
                {
                	return true;
                }
            }
            catch (IOException ioe)
            {
            	ObcRes res = ProjectInfo.getResource();
            	
            	// A second IOException ends the attempts; its message, not a reply line, fills the
            	// error message.
            	evt.fireLogErrorEvent(res.getMessage("BS_LOG_SERVER_ERROR", ioe.getMessage()));
            }
        }
        
        // Reached after any logged error from either attempt.
        return false;
    }

	/**
	 * For host h the result is getKey2() + "EndBackup." + Edition.obcName + h, with nothing
	 * inserted between the parts, so any separator must come from the parts themselves.
	 */
	public String getStubURI()
	{
		StringBuffer uri = new StringBuffer();

		uri.append(getKey2()).append("EndBackup.").append(Edition.obcName).append(getServerHost());

		return uri.toString();
	}

	/**
	 * The base prefix is the file path constant; each nested subclass except CDPFile replaces it
	 * with a final override.
	 */
	protected String getKey2()
	{
		return ProjectInfo.getConstant().getFilePath();
	}
	
	/**
	 * Keeps the file path prefix but uses the CdpEndBackup name, and its log treats every non-OK
	 * reply, including the user error replies, as a generic server error.
	 */
	public static class CDPFile
	extends EndBackup
	{
		public CDPFile(String serverHost, String id, String userName, String ownderId, int autoReconnect, BackupState backupState, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, backupState, tmpDir);
		}

		public boolean log(BackupSetEvent evt)
        {
	    	new SignalGate().await(500L);

			try (
	            InputStream in = send();
				BufferedReader input = new BufferedReader(new InputStreamReader(in));
	        )
			{
	            String serverReplyString = input.readLine();

	            if (!"<Reply><OK/></Reply>".equals(serverReplyString))
	            {
					ObcRes res = ProjectInfo.getResource();

					// No stop events are fired here; the reply text goes straight into the error
					// message and the method returns false.
					evt.fireLogErrorEvent(res.getMessage("BS_LOG_SERVER_ERROR", serverReplyString));
	            }
	            else
	            {
	            	return true;
	            }
			}
			catch(IOException e1)
			{
				// retry once
				try (
		            InputStream in = send();
					BufferedReader input = new BufferedReader(new InputStreamReader(in));
		        )
				{
		            String serverReplyString = input.readLine();

		            if (!"<Reply><OK/></Reply>".equals(serverReplyString))
		            {
		    			ObcRes res = ProjectInfo.getResource();

		    			evt.fireLogErrorEvent(res.getMessage("BS_LOG_SERVER_ERROR", serverReplyString));
		            }
		            else
		            {
		            	return true;
		            }
				}
				catch(IOException e2)
				{
					ObcRes res = ProjectInfo.getResource();

					// After two failed sends the second exception's message is logged and false is
					// returned.
					evt.fireLogErrorEvent(res.getMessage("BS_LOG_SERVER_ERROR", e2.getMessage()));
				}
			}

			return false;
        }

		/**
		 * Builds its prefix from getFilePath() directly and ignores getKey2, so overriding getKey2 here
		 * would not change this URI.
		 */
		public String getStubURI()
		{
			StringBuffer uri = new StringBuffer();

			uri.append(ProjectInfo.getConstant().getFilePath()).append("CdpEndBackup.").append(Edition.obcName).append(getServerHost());

			return uri.toString();
		}
	}
	
	public static class LotusDomino
	extends EndBackup
	{
		public LotusDomino(String serverHost, String id, String userName, String ownderId, int autoReconnect, BackupState backupState, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, backupState, tmpDir);
		}
		
		/**
		 * This override and those below are final, so their own subclasses cannot move the prefix
		 * again; log and getStubURI are inherited unchanged and only the path constant differs.
		 */
		protected final String getKey2()
		{
			return ProjectInfo.getConstant().getDominoPath();
		}
	}
	
	public static class LotusNotes
	extends EndBackup
	{
		public LotusNotes(String serverHost, String id, String userName, String ownderId, int autoReconnect, BackupState backupState, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, backupState, tmpDir);
		}
		
		protected final String getKey2()
		{
			return ProjectInfo.getConstant().getNotesPath();
		}
	}

	public static class MSExchange
	extends EndBackup
	{
		public MSExchange(String serverHost, String id, String userName, String ownderId, int autoReconnect, BackupState backupState, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, backupState, tmpDir);
		}

		protected final String getKey2()
		{
			return ProjectInfo.getConstant().getMsExchangePath();
		}
	}
	
	public static class MSExchangeMail
	extends EndBackup
	{
		public MSExchangeMail(String serverHost, String id, String userName, String ownderId, int autoReconnect, BackupState backupState, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, backupState, tmpDir);
		}
		
		protected final String getKey2()
		{
			return ProjectInfo.getConstant().getMapiMailPath();
		}
	}
	
	public static class MSSQL
	extends EndBackup
	{
		public MSSQL(String serverHost, String id, String userName, String ownderId, int autoReconnect, BackupState backupState, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, backupState, tmpDir);
		}

		protected final String getKey2()
		{
			return ProjectInfo.getConstant().getMssqlPath();
		}
	}
	
	public static class MSBareMetal
	extends EndBackup
	{
        public MSBareMetal(String serverHost, String id, String userName, String ownderId, int autoReconnect, BackupState backupState, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, backupState, tmpDir);
		}

		protected final String getKey2()
		{
			// The bare-metal type takes the Windows Server 2008 path constant as its prefix.
			return ProjectInfo.getConstant().getWinServer2008Path();
		}
	}

	public static class VMware
	extends EndBackup
	{
		public VMware(String serverHost, String id, String userName, String ownderId, int autoReconnect, BackupState backupState, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, backupState, tmpDir);
		}

		protected final String getKey2()
		{
			return ProjectInfo.getConstant().getVmwarePath();
		}
	}
	
	public static class MSVM
	extends EndBackup
	{
        public MSVM(String serverHost, String id, String userName, String ownderId, int autoReconnect, BackupState backupState, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, backupState, tmpDir);
		}

		protected final String getKey2()
		{
			return ProjectInfo.getConstant().getHyperVPath();
		}
	}
	
	public static class SystemState
	extends EndBackup
	{
		public SystemState(String serverHost, String id, String userName, String ownderId, int autoReconnect, BackupState backupState, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, backupState, tmpDir);
		}
		
		protected final String getKey2()
		{
			return ProjectInfo.getConstant().getSystemStatePath();
		}
	}
	
	public static class MySQL
	extends EndBackup
	{
		public MySQL(String serverHost, String id, String userName, String ownderId, int autoReconnect, BackupState backupState, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, backupState, tmpDir);
		}
		
		protected final String getKey2()
		{
			return ProjectInfo.getConstant().getMysqlPath();
		}
	}
	
	public static class OracleDB
	extends EndBackup
	{
		public OracleDB(String serverHost, String id, String userName, String ownderId, int autoReconnect, BackupState backupState, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, backupState, tmpDir);
		}
		
		protected final String getKey2()
		{
			return ProjectInfo.getConstant().getOracleDbPath();
		}
	}

	public static class ShadowProtect
    extends EndBackup
    {
		public ShadowProtect(String serverHost, String id, String userName, String ownderId, int autoReconnect, BackupState backupState, ProjectInfo tmpDir)
		{
			super(serverHost, id, userName, ownderId, autoReconnect, backupState, tmpDir);
		}

		protected final String getKey2()
		{
			// For host h this type's address is getShadowProtectPath() + "EndBackup." +
			// Edition.obcName + h.
			return ProjectInfo.getConstant().getShadowProtectPath();
		}
    }
}
