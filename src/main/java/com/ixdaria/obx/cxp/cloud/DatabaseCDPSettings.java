/*
 * Continuous-data-protection settings for a database backup. They add a backup type string to the
 * computer name and interval kept by the base settings class. The type is stored under
 * "backup-type" after the base values in preWrite, and read back after them in postRead. Copies
 * are made by writing this object's values into a target of the same class.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.util.StringUtil;

public class DatabaseCDPSettings extends AbstractCDPSettings
	{
		private String backupType;

		public DatabaseCDPSettings()
		{
			// Defaults: empty computer name, interval 30, empty backup type.
			this("", 30, "");
		}

		public DatabaseCDPSettings(String computerName, int backupInterval, String backupType)
		{
			super("com.ixdaria.obx.cxp.cloud.DatabaseCDPSettings", computerName, backupInterval);
			this.backupType = backupType;
		}

		public final String getBackupType()
			{
				return this.backupType;
			}

		public final void setBackupType(String backupType)
			{
				this.backupType = backupType;
			}

		protected void preWrite()
			{
				super.preWrite();

				// Staged after the base values so they share one key.
				updateValue("backup-type", this.backupType);
			}

		protected void postRead() throws InvalidValueTypeExpt
			{
				super.postRead();

				this.backupType = getStringValue("backup-type");
			}
		
		/**
		 * Does nothing, so no namespace or value check applies to this type.
		 */
		public void validate() {}
		
		public boolean equals(Object obj)
			{
				// The type is checked before the base comparison, so null or another class returns
				// false at once.
				if (!(obj instanceof DatabaseCDPSettings))
					{
						return false;
					}
		
				if (!super.equals(obj))
					{
						return false;
					}
		
				DatabaseCDPSettings anotherObject = (DatabaseCDPSettings)obj;
				// Backup types are compared with StringUtil.isEqual once the base fields match.
				if (!StringUtil.isEqual(this.backupType, anotherObject.backupType))
					{
						return false;
					}
		
				return true;
			}
		
		public String toString()
			{
				StringBuffer buffer = new StringBuffer();

				buffer.append("Database CDP Settings: ");
				buffer.append("ComputerName = ").append(getComputerName());
				buffer.append(", Backup Interval = ").append(getBackupInterval());
				buffer.append(", Backup Type = ").append(backupType);

				return buffer.toString();
			}
		
		private DatabaseCDPSettings newCopy()
			{
				// A default instance receives this object's values, giving an independent copy.
				return copyFrom(new DatabaseCDPSettings());
			}
		
		private DatabaseCDPSettings copyFrom(AbstractCDPSettings src)
			{
				if (src == null)
					{
						return newCopy();
					}
		
				if (!(src instanceof DatabaseCDPSettings))
					{
						// A target of any other settings class is rejected with a
						// RuntimeException.
						throw new RuntimeException("Incompatible type for cloning, DatabaseCDPSettings object is required.");
					}
		
				DatabaseCDPSettings dest = (DatabaseCDPSettings)src;
		
				// clone the rest of the super's attributes
				super.copyTo(dest);
		
				// clone the remaining attributes
				dest.backupType = this.backupType;
		
				return dest;
			}

		public final AbstractCDPSettings copyTo(AbstractCDPSettings src)
			{
				return copyFrom(src);
			}
	
		public final AbstractCDPSettings createDefault()
			{
				// Returns a copy carrying this object's current values, not a blank default.
				return newCopy();
			}
		
		public Object clone()
			{
				return newCopy();
			}
	}
