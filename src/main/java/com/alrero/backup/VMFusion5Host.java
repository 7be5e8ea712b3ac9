/*
 * Desktop host variant that reports itself as Fusion and supplies a shell command for listing VM
 * configuration paths; construction is passed unchanged to the parent class.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;

final class VMFusion5Host extends VmFusionHost  
{
    
	VMFusion5Host(String host, String username, String password, String port, String sshPort, BackupSetEvent event, VMHostType hostType)
    {
        super(host,username,password,port,sshPort,event,hostType);    
    }

    @Override
    protected final boolean isFusion()
    {
        return true;
    }

    @Override
    protected final String getVmFavoritesCommand()
    {
        String temp = "/Library/Application\\ Support/Vmware\\ Fusion/vmInventory | grep \".config\" | sed \"s/[^\\\"]*\\\"//\" | sed \"s/\\\"[ ]*$//\"";
        
        // With no username the path starts at "~", which the shell expands to the running user's
        // home; otherwise it is rooted at /Users/<username>. The pipeline keeps inventory lines
        // containing ".config" and uses the two sed steps to strip text up to the first quote and
        // a trailing quote.
        if ((username == null || "".equals(username)))
            temp = "~" + temp;
        else
            temp = "/Users/" + username + temp; 
        
        return "cat " + temp;
    }
    
}
