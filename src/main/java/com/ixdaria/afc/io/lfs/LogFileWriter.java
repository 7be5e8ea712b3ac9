package com.ixdaria.afc.io.lfs;

import java.io.File;
import java.io.IOException;

import com.ixdaria.afc.io.BufferedRandomAccessFile;

/**
 * Writes the operation records of a Logged File System into numbered log files in the log
 * directory. A record that does not fit into the current file starts the next one; the number
 * of the current file is kept in the configuration.
 */
public final class LogFileWriter implements LfsDebug
{
	/** Largest size of one log file. */
	private static final int MAX_LOG_FILE_SIZE = 16 << 20;

	// record types besides those of PlainRecord (2), BooleanRecord (20) and ByteLongRecord (23)
	private static final byte TYPE_DELETE = 3;
	private static final byte TYPE_MKDIR = 4;
	private static final byte TYPE_MKDIRS = 5;
	private static final byte TYPE_OPEN = 21;
	private static final byte TYPE_SEEK = 22;
	private static final byte TYPE_BYTES = 24;
	private static final byte TYPE_SEEK_WRITE = 25;
	private static final byte TYPE_LAST_MODIFIED = 26;
	private static final byte TYPE_RENAME = 27;

	private final LfsFileAttributes config;

	private LogFile current = null;

	LogFileWriter(LfsFileAttributes config)
	{
		this.config = config;
	}

	/**
	 * Opens the current log file for appending.
	 */
	synchronized void start() throws IOException
	{
		if (current == null)
		{
			current = new LogFile(logFile(config.getFlags()), MAX_LOG_FILE_SIZE, config, config.getFlags());
		}
	}

	synchronized void stop()
	{
		if (current != null)
		{
			current.close();
			current = null;
		}
	}

	synchronized boolean isStarted()
	{
		return current != null;
	}

	/**
	 * Closes the current log file and continues in the next one.
	 */
	synchronized void rotateLogFile() throws IOException
	{
		boolean started = isStarted();
		stop();
		config.setFlags((short) (config.getFlags() + 1));
		config.commit();
		if (started)
		{
			start();
		}
	}

	/**
	 * Deletes the log files; the writer must be stopped.
	 */
	synchronized void deleteLogDir()
	{
		File dir = config.getBackupFile();
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isFile())
			{
				files[i].delete();
			}
		}
	}

	// ///////////////////////////////////////////////////
	// records

	void logRemove(long seq, long time, String path) throws LfsException
	{
		append(new PlainRecord(seq, time, path));
	}

	void logEmpty(long seq, long time, String path) throws LfsException
	{
		append(new TypedRecord(TYPE_DELETE, seq, time, path));
	}

	void logFlag(long seq, long time, String path) throws LfsException
	{
		append(new TypedRecord(TYPE_MKDIR, seq, time, path));
	}

	void logTyped(long seq, long time, String path) throws LfsException
	{
		append(new TypedRecord(TYPE_MKDIRS, seq, time, path));
	}

	void logBoolean(long seq, long time, String path, boolean value) throws LfsException
	{
		append(new BooleanRecord(seq, time, path, value));
	}

	void logByteLong(long seq, long time, String path, long value, byte flag, long value2) throws LfsException
	{
		append(new ByteLongRecord(seq, time, path, value, flag, value2));
	}

	void logString(long seq, long time, String path, String value) throws LfsException
	{
		append(new StringRecord(TYPE_OPEN, seq, time, path, value));
	}

	void logNamedString(long seq, long time, String path, String value) throws LfsException
	{
		append(new StringRecord(TYPE_RENAME, seq, time, path, value));
	}

	void logLongValue(long seq, long time, String path, long value) throws LfsException
	{
		append(new LongRecord(TYPE_SEEK, seq, time, path, value));
	}

	void logLong(long seq, long time, String path, long value) throws LfsException
	{
		append(new LongRecord(TYPE_LAST_MODIFIED, seq, time, path, value));
	}

	void logBytesAt(long seq, long time, String path, long position, byte[] data, int off, int len) throws LfsException
	{
		append(new BytesRecord(TYPE_SEEK_WRITE, seq, time, path, position, (byte) 0, data, off, len));
	}

	void logByteArray(long seq, long time, String path, byte[] data, int off, int len, byte flag) throws LfsException
	{
		append(new BytesRecord(TYPE_BYTES, seq, time, path, -1L, flag, data, off, len));
	}

	private synchronized void append(LogRecord r) throws LfsException
	{
		try
		{
			if (current == null)
			{
				start();
			}
			if (!current.append2(r))
			{
				rotateLogFile();
				if (!current.append2(r))
				{
					throw new LfsException("[LogFileWriter.append] Record of " + r.getName() + " is larger than a log file");
				}
			}
		}
		catch (LfsException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			LfsException ex = new LfsException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	private File logFile(short seq)
	{
		return new File(config.getBackupFile(), String.format("%04x.log", seq & 0xFFFF));
	}

	// ///////////////////////////////////////////////////

	private static final class TypedRecord extends LogRecord
	{
		private final byte type;

		TypedRecord(byte type, long seq, long time, String path)
		{
			super(seq, time, path);
			this.type = type;
		}

		byte getType()
		{
			return type;
		}
	}

	private static final class StringRecord extends LogRecord
	{
		private final byte type;
		private final String value;

		StringRecord(byte type, long seq, long time, String path, String value)
		{
			super(seq, time, path);
			this.type = type;
			this.value = value == null ? "" : value;
		}

		byte getType()
		{
			return type;
		}

		int getSize()
		{
			try
			{
				return super.getSize() + 2 + value.getBytes("UTF8").length;
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				return super.getSize() + 2 + value.getBytes().length;
			}
		}

		void writeTo(BufferedRandomAccessFile out) throws IOException
		{
			super.writeTo(out);
			out.writeUTF(value);
		}
	}

	private static final class LongRecord extends LogRecord
	{
		private final byte type;
		private final long value;

		LongRecord(byte type, long seq, long time, String path, long value)
		{
			super(seq, time, path);
			this.type = type;
			this.value = value;
		}

		byte getType()
		{
			return type;
		}

		int getSize()
		{
			return super.getSize() + 8;
		}

		void writeTo(BufferedRandomAccessFile out) throws IOException
		{
			super.writeTo(out);
			out.writeLong(value);
		}
	}

	/**
	 * Bytes with the file position they were written at (-1 when not positioned) and a flag.
	 */
	private static final class BytesRecord extends LogRecord
	{
		private final byte type;
		private final long position;
		private final byte flag;
		private final byte[] data;
		private final int off;
		private final int len;

		BytesRecord(byte type, long seq, long time, String path, long position, byte flag, byte[] data, int off, int len)
		{
			super(seq, time, path);
			this.type = type;
			this.position = position;
			this.flag = flag;
			this.data = data;
			this.off = off;
			this.len = len;
		}

		byte getType()
		{
			return type;
		}

		int getSize()
		{
			return super.getSize() + 8 + 1 + 4 + len;
		}

		void writeTo(BufferedRandomAccessFile out) throws IOException
		{
			super.writeTo(out);
			out.writeLong(position);
			out.writeByte(flag);
			out.writeInt(len);
			out.write(data, off, len);
		}
	}
}
