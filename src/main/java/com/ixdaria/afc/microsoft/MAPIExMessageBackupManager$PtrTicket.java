/*
 * One reservation on a PtrObject, taken at construction and returned by release. With a null
 * PtrObject, getPtr returns -1 and release does nothing.
 */
package com.ixdaria.afc.microsoft;

class MAPIExMessageBackupManager$PtrTicket
{
	private MAPIExMessageBackupManager$PtrObject ptrObject = null;
	
	protected int ticketId;
	
	public MAPIExMessageBackupManager$PtrTicket(MAPIExMessageBackupManager manager, MAPIExMessageBackupManager$PtrObject ptrObject)
	{
		if (ptrObject != null)
		{
			this.ptrObject = ptrObject;
			ticketId = ptrObject.reserve();
		}
	}
	
	public long getPtr()
	{
		if (ptrObject != null)
		{
			return ptrObject.getPtr();
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * A second release finds no ticket unless the same ID was reserved again meanwhile.
	 */
	public void release()
	{
		if (ptrObject != null)
		{
			ptrObject.release(ticketId);
		}
	}
}
