/*
 * Wraps a native pointer value and tracks outstanding reservations as random integer tickets. The
 * object counts as in use while any ticket is outstanding. reserve and release are synchronized on
 * the instance.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.LogUtil;

import java.util.ArrayList;
import java.util.Random;

class MAPIExMessageBackupManager$PtrObject
{
	private long ptr;
	
	private Random random = new Random(System.currentTimeMillis());
	
	private ArrayList ticketList = new ArrayList();
	
	public MAPIExMessageBackupManager$PtrObject(MAPIExMessageBackupManager manager, long ptr)
	{
		this.ptr = ptr;
	}
	
	public long getPtr()
	{
		return this.ptr;
	}
	
	public boolean isInUse()
	{
		if (!ticketList.isEmpty())
			return true;
		return false;
	}
	
	public synchronized int reserve()
	{
		int ticketId;
		// Random IDs are redrawn until unused, so every outstanding ticket ID is unique.
		do
		{
			ticketId = random.nextInt();
		} while (ticketList.contains(ticketId));
		ticketList.add(ticketId);
		
		if (MAPIConstants.DEBUG) System.out.println(LogUtil.getLogPrefix() + "[PtrObject][reserve] Reserved Ticket ID (Ptr: " + ptr + "): " + ticketId + "; Ticket List Size: " + ticketList.size());
		
		return ticketId;
	}
	
	public synchronized void release(int ticketId)
	{
		// indexOf finds the ticket by value, and remove(int) then removes by position. Passing
		// ticketId straight to remove would treat it as an index.
		int idx = ticketList.indexOf(ticketId);
		if (idx != -1)
		{
			ticketList.remove(idx);
			
			if (MAPIConstants.DEBUG) System.out.println(LogUtil.getLogPrefix() + "[PtrObject][release] Released Ticket ID (Ptr: " + ptr + "): " + ticketId + "; Index: " + idx + "; Ticket List Size: " + ticketList.size());
		}
		else
		{
			// An unknown ticket is ignored and only logged when DEBUG is set.
			if (MAPIConstants.DEBUG) System.out.println(LogUtil.getLogPrefix() + "[PtrObject][release] Not found Ticket ID (Ptr: " + ptr + "): " + ticketId + "; Ticket List Size: " + ticketList.size());
		}
	}
}
