package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.LineCommandUtil;

import java.io.IOException;
import java.util.ArrayList;
import lombok.SneakyThrows;

/**
 * This Class contents Tag, TagGUID and array list of values of this MAPIProperties. <br>
 * Implements MAPIConstants to check if the current runtime is in debug mode.<br>
 * Property: <br>
 * Tag(long)<br>
 * TagGUID(String)<br>
 * ValueType(String)<br>
 * Values(String array)<br>
 * Note: <br>
 * Instance of this class can be written into or read from specified byte array.
 */
public class MAPIProperty implements MAPIConstants
{
	private long tag = 0;
	
	private String tagGUID = "";
	
	private long propertiesSize = 0;
	
	private ArrayList<String> values = new ArrayList();
	
	private String valueType = "";
	
	public MAPIProperty(long aTag, String aTagGUID, String aValueType)
	{
		tag = aTag;
		tagGUID = aTagGUID;
		valueType = aValueType;
	}
	
	public MAPIProperty()
	{
	}
	
	public long getTag()
	{
		return tag;
	}
	
	public String getValueType()
	{
		return valueType;
	}
	
	public ArrayList<String> getValues()
	{
		return values;
	}
	
	public String getTagGUID()
	{
		return tagGUID;
	}
	
	public long getPropertiesSize()
	{
		return propertiesSize;
	}
	
	public void setPropertiesSize(long properitesSize)
	{
		propertiesSize = properitesSize;
	}
	
	public void addProperty(String aValue)
	{
		values.add(aValue);
	}
	
	public void addBinaryProperty(byte[] aValue)
	{
		// Binary values are kept as strings.
		String strValue = LineCommandUtil.bytesToString(aValue);
		if (DEBUG) System.out.println("Java: add Binary Property:" + strValue);
		values.add(strValue);
	}
	
	/**
	 * Only the first value is converted; throws if there are no values.
	 */
	public byte[] getBinaryProperty()
	{
		// The stored string is converted back into bytes.
		return LineCommandUtil.stringToBytes(values.get(0));
	}
	
	/**
	 * Layout: tag (8), GUID, value type, value count (4), values, propertiesSize (8); iLength is
	 * not checked here.
	 */
	@SneakyThrows
	public int write(byte[] bBuffer, int iOffset, int iLength)
	{
		int iIdx = iOffset;
		
		iIdx = NumberUtil.writeLong(tag, bBuffer, iIdx, true);
		iIdx = StringUtil.writeString(tagGUID, "UTF8", bBuffer, iIdx, true);
		iIdx = StringUtil.writeString(valueType, "UTF8", bBuffer, iIdx, true);
		
		iIdx = NumberUtil.writeInt(values.size(), bBuffer, iIdx, true);
		for (int i = 0; i < values.size(); i++)
		{
			String value = values.get(i);
			iIdx = StringUtil.writeString(value, "UTF8", bBuffer, iIdx, true);
		}
		
		iIdx = NumberUtil.writeLong(propertiesSize, bBuffer, iIdx, true);
		
		return iIdx;
	}
	
	public int parseBytes(byte[] bBuffer, int iOffset, int iLength) throws IOException
	{
		StringBuffer strBuff = new StringBuffer(1024);
		int iIdx = iOffset;
		tag = NumberUtil.readLong(bBuffer, iIdx, true);
		iIdx += 8;
		// strBuff is reused for each string read.
		iIdx = StringUtil.readString(bBuffer, iIdx, true, "UTF8", strBuff);
		tagGUID = strBuff.toString();
		iIdx = StringUtil.readString(bBuffer, iIdx, true, "UTF8", strBuff);
		valueType = strBuff.toString();
		
		int iNoValues = NumberUtil.readInt(bBuffer, iIdx, true);
		iIdx += 4;
		values = new ArrayList(iNoValues);
		for (int i = 0; i < iNoValues; i++)
		{
			iIdx = StringUtil.readString(bBuffer, iIdx, true, "UTF8", strBuff);
			String value = strBuff.toString();
			values.add(value);
		}
		
		// properties size
		propertiesSize = NumberUtil.readLong(bBuffer, iIdx, true);
		iIdx += 8;
		
		// The bound is checked only after the whole property has been read.
		if (iIdx > iLength + iOffset)
			throw new IOException("[MAPIProperty.parse] iIdx=" + iIdx + " > iLength+iOffset=" + (iLength + iOffset));
		
		return iIdx;
	}
}
