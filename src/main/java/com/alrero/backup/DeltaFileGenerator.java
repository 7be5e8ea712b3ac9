/*
 * Writes a delta file for one updated file. openChecksumList loads the checksum records from the
 * supplied stream between start and complete events, and writeOperation receives delta units in
 * order. A header unit creates the target file and any missing parent folders, later units go to
 * that stream, and the end unit is written before the stream is closed, so the header must arrive
 * first.
 */
package com.alrero.backup;

import com.ixdaria.afc.io.RestoreOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DeltaFileGenerator
extends DeltaBuilder
{
	private String displayPath;
	private File file;
	private InputStream source;
	private DataOutputStream output;

	/**
	 * Construct a delta file generator.
	 * @throws IOException if a required path or the checksum stream is null
	 */
	public DeltaFileGenerator(DeltaSettings settings, DeltaEventSource eventSource, String sUpdatedFilePath, long lFileSize, String sDisplayFilePath, File sDeltaFilenamePrefix, InputStream isChksum, InputStream isUpdate, int iTotalDeltaNum, long lTime) throws IOException
			{
		super(settings, sUpdatedFilePath, lFileSize, eventSource, null, iTotalDeltaNum, lTime);
		// These checks run only after the superclass constructor has already taken the values.
		if (sUpdatedFilePath == null)
		{
			throw new IOException("[DeltaFileGenerator.Constructor] sUpdatedFilePath is null");
		}
		if (sDisplayFilePath == null)
		{
			throw new IOException("[DeltaFileGenerator.Constructor] sDisplayFilePath is null");
		}
		if (isChksum == null)
		{
			throw new IOException("[DeltaFileGenerator.Constructor] isChksum is null");
		}
		displayPath = sDisplayFilePath;
		file = sDeltaFilenamePrefix;
		source = isChksum;
			}

	@Override
	public final String getFileName()
	{
		return displayPath;
	}

	@Override
	public final RecordFileReader openChecksumList() throws DeltaSourceException
	{
		eventSource.fireStart(displayPath);

		RecordFileReader rfr = new RecordFileReader();
		try
		{
			// The whole checksum list is read before returning; any failure is rethrown as
			// DeltaSourceException with its message.
			rfr.readAll(source);
			return rfr;
		}
		catch (Exception ie)
		{
			throw new DeltaSourceException("[DeltaFileGenerator.getFullPairs] "+ie.getMessage());
		}
		finally
		{
			// Complete is fired on both success and failure, pairing the start event above.
			eventSource.fireComplete(displayPath);
		}
	}

	@Override
	public final void writeOperation(DeltaUnit unit) throws DeltaException
	{
		try
		{
			if( unit instanceof DeltaHeaderUnit && file != null ) // begin the delta file
			{
				File sDeltaFileCreationLocation = file.getParentFile();
				if (sDeltaFileCreationLocation != null && !sDeltaFileCreationLocation.exists()) {
					sDeltaFileCreationLocation.mkdirs(); // create the folders of the delta file path
				}

				// The stream is kept in output and receives every later unit until the end unit
				// closes it.
				OutputStream os = RestoreOutputStream.open(file.getPath(), 167772160, true);

				output = new DataOutputStream(os);
				unit.write(output); // write the header unit
				return;
			}
			else if( unit instanceof DeltaEndUnit) // end of the delta file
			{
				unit.write(output);
				output.close();
			}
			else // Commonly just write the unit
			{
				unit.write(output);
			}
		}
		catch (Throwable e)
		{
			// Any throwable, including I/O errors from the unit, surfaces as DeltaException
			// carrying the original message.
			throw new DeltaException("[DeltaFileGenerator.emitUnit] "+e.getMessage());
		}
			}
}
