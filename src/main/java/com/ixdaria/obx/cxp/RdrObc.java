/*
 * Keeps a server's ID, version, protocol, host name and port, together with license data, as a
 * stored settings key. The fields reach storage through preWrite and come back through postRead,
 * both using the same rsv- value names, and validate checks them before use. Equality, hash code
 * and ordering depend only on the server ID, so two instances with the same ID but different hosts
 * or licenses count as equal.
 */
package com.ixdaria.obx.cxp;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;

public class RdrObc
   extends Key
   implements Comparable
{
   private String serverId;
   private String serverVersion;
   private String serverProtocol;
   private String serverHostname;
   private long serverPort;
   private long licenseType;
   private String licenseKey;
   private String licenseeName;
   // -------------------------------------------------------------------------
   // Constructors
   // -------------------------------------------------------------------------
   public RdrObc()
   {
      this("com.ixdaria.obx.cxp.RdrObc");
   }// End of public RdrObc()

   /**
    * Subclasses may pass their own key name, but validate rejects any name that does not begin
    * with this class's full name, so the name used by the public constructor always passes that
    * check.
    */
   protected RdrObc(String name)
   {
      super(name);
   }// End of protected RdrObc(String)

   // -------------------------------------------------------------------------
   // Key
   // -------------------------------------------------------------------------
   protected void preWrite()
   {
      // Clears the stored values, then writes each field under its rsv- name; postRead must read
      // the same names, so adding a field means changing both methods.
      this.clearValues();
      updateValue("rsv-id", this.serverId);
      updateValue("rsv-version", this.serverVersion);
      updateValue("rsv-hostname", this.serverHostname);
      updateValue("rsv-port", this.serverPort);
      updateValue("rsv-protocol", this.serverProtocol);
      updateValue("rsv-licensee-name", this.licenseeName);
      updateValue("rsv-license-key", this.licenseKey);
      updateValue("rsv-license-type", this.licenseType);
   }// End of protected void preWrite()

   protected void postRead()
      throws SettingException.InvalidValueTypeExpt
   {
      // Fields are assigned one by one, so if a value has the wrong type and a read throws, the
      // fields assigned before it already hold the newly read values.
      this.serverId = getStringValue("rsv-id");
      this.serverVersion = getStringValue("rsv-version");
      this.serverHostname = getStringValue("rsv-hostname");
      this.serverPort = getLongValue("rsv-port");
      this.serverProtocol = getStringValue("rsv-protocol");
      this.licenseeName = getStringValue("rsv-licensee-name");
      this.licenseKey = getStringValue("rsv-license-key");
      this.licenseType = getLongValue("rsv-license-type");
   }// End of protected void postRead()

   //--------------------------------------------------------------------------
   // public boolean equals(Ojbect)
   // public int hashCode()
   // public int compareTo(Object)
   //--------------------------------------------------------------------------
   public boolean equals(Object obj)
   {
      return (compareTo(obj) == 0);
   }

   public int hashCode()
   {
      // A null ID gives -1; since equals holds only when both IDs are equal or both null, equal
      // instances share a hash code.
      return (this.serverId == null) ? -1 : this.serverId.hashCode();
   }

   public int compareTo(Object obj)
   {
      // obj must be a non-null RdrObc, or the cast or field access throws. A null ID sorts before
      // any set ID: null against "a" gives -1, "a" against null gives 1, two nulls give 0, and two
      // set IDs use String ordering.
      RdrObc that = (RdrObc)obj;

      if(this.serverId == null)
      {
         return (that.serverId == null ? 0 : -1);
      }
      else if(that.serverId == null)
      {
         return 1;
      }
      else
      {
         return this.serverId.compareTo(that.serverId);
      }
   }// End of public int compareTo(Object)

   public void validate()
      throws SettingException
   {
      String myName = getKeyName();
      if(!myName.startsWith("com.ixdaria.obx.cxp.RdrObc"))
      {
         throw new SettingException("Namespace must start with com.ixdaria.obx.cxp.RdrObc");
      }

      // Checks run in this order and only the first failure is reported; a port or license type of
      // 0 passes, while -1 is rejected.
      if (this.serverId == null) {
         throw new SettingException("sID cannot be null");
      } else if (this.serverVersion == null) {
         throw new SettingException("sVersion cannot be null");
      } else if (serverHostname == null) {
         throw new SettingException("sHostname cannot be null");
      } else if (serverPort < 0) {
         throw new SettingException("lPort cannot be smaller than 0");
      } else if (serverProtocol == null) {
         throw new SettingException("sProtocol cannot be null");
      } else if (licenseeName == null) {
         throw new SettingException("sLicenseeName cannot be null");
      } else if (licenseKey == null) {
         throw new SettingException("sLicenseKey cannot be null");
      } else if (licenseType < 0) {
         throw new SettingException("lLicenseType cannot be smaller than 0");
      }

   }

   static
   {
      boolean isDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obx.cxp.RdrObc.debug"));
   }
}// End of public class RdrObc extends Key implements Comparable
