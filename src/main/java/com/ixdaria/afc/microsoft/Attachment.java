/*
 * Serializes an attachment as an int index, an int property count, and then each MAPIProperty in
 * list order. Both size methods sum the sizes stored on the properties.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.NumberUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Mail attachment, stored as a list of MAPI properties.
 */
public class Attachment
{
	private int index = 0;
	
	private ArrayList<MAPIProperty> properties = new ArrayList();
	
	public Attachment()
	{
	}
	
	public Attachment(int iIndex)
	{
		index = iIndex;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public long getSize()
	{
		long lTotalSize = 0;
		for (int i = 0; i < properties.size(); i++)
		{
			lTotalSize += properties.get(i).getPropertiesSize();
		}
		return lTotalSize;
	}
	
	public void addProperty(MAPIProperty aPro)
	{
		properties.add(aPro);
	}
	
	public ArrayList<MAPIProperty> getProperties()
	{
		return properties;
	}
	
	public long getPropertiesSize()
	{
		long lSize = 0;
		for (MAPIProperty property : properties)
		{
			lSize += property.getPropertiesSize();
		}
		return lSize;
	}
	
	public int write(byte[] bBuffer, int iOffset, int iLength)
	{
		// Each write returns the next free offset, which chains into the next field.
		int iIdx = NumberUtil.writeInt(index, bBuffer, iOffset, true);
		
		iIdx = NumberUtil.writeInt(properties.size(), bBuffer, iIdx, true);
		
		for (int i = 0; i < properties.size(); i++)
			iIdx = properties.get(i).write(bBuffer, iIdx, iLength);
		return iIdx;
	}
	
	public int parseBytes(byte[] bBuffer, int iOffset, int iLength) throws IOException
	{
		int iIdx = iOffset;
		index = NumberUtil.readInt(bBuffer, iIdx, true);
		iIdx += 4;
		
		// property count
		int iCntProperty = NumberUtil.readInt(bBuffer, iIdx, true);
		iIdx += 4;
		
		// Parsed properties are appended to the existing list, so parsing into a used instance
		// accumulates properties.
		for (int i = 0; i < iCntProperty; i++)
		{
			MAPIProperty property = new MAPIProperty();
			iIdx = property.parseBytes(bBuffer, iIdx, iLength);
			properties.add(property);
		}
		
		// The range check runs only after all properties are read. With two properties, iIdx must
		// end within iOffset + iLength after the 8 header bytes plus both properties.
		if (iIdx > iLength + iOffset)
			throw new IOException("[Attachment.parse] iIdx=" + iIdx + " > iLength+iOffset=" + (iLength + iOffset));
		return iIdx;
	}
}
