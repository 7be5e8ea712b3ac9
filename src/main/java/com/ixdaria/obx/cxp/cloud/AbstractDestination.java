package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

/**
 * Base for cloud destinations; many may coexist, each identified by its destination ID.
 */
public abstract class AbstractDestination
   extends Key
{
   private String destinationId;
   private String destinationName;
   private String topDir;
   // -------------------------------------------------------------------------
   // Constructors
   // -------------------------------------------------------------------------
   protected AbstractDestination(String name,
                                 String destinationId,
                                 String destinationName,
                                 IAccessInfo accInfo)
   {
      super(name);
      // Several destinations may be stored side by side under one parent.
      setAllowMultiple(true);
      this.destinationId = destinationId;
      this.destinationName = destinationName;
      // Called from the constructor, so subclass overrides run before the subclass's own fields
      // are initialised.
      setAccessInfo(accInfo);
   }// End of protected AbstractDestination(String, String, String, IAccessInfo)

   // -------------------------------------------------------------------------
   // Abstract Methods
   // -------------------------------------------------------------------------
   public abstract IAccessInfo createAccessInfo(String password, ProxySettings proxySettings);

   public abstract void setAccessInfo(IAccessInfo accInfo);

   public abstract String getTypeName();

   /**
    * Access info of this destination for a backup set, with the backup set's encryption key and
    * the user's proxy settings (used where the destination is set to use the proxy).
    */
   public IAccessInfo getAccessInfo(String encryptKey, ProxySettings proxySettings)
   {
      return createAccessInfo(encryptKey, proxySettings);
   }

   // -------------------------------------------------------------------------
   // Public Methods
   // -------------------------------------------------------------------------
   public final String getId()
   {
      return this.destinationId;
   }// End of public final String getId()

   public final String getName()
   {
      return this.destinationName;
   }// End of public final String getName()

   public final void setName(String name)
   {
      this.destinationName = name;
   }// End of public final void setName(String name)

   public final String getTopDir()
   {
      return this.topDir;
   }// End of public final String getTopDir()

   public final void setTopDir(String path)
   {
      this.topDir = path;
   }// End of public final void setTopDir(String path)

   /**
    * -1 means no quota limit unless a subclass overrides it.
    */
   public long getQuotaLimit()
   {
      return -1L;
   }// End of public long getQuotaLimit()

   /**
    * -1 means no retention limit unless a subclass overrides it.
    */
   public long getRetentionLimit()
   {
      return -1L;
   }// End of public long getRetentionLimit()

   public boolean isDeltaSupported()
   {
      return false;
   }// End of public boolean isDeltaSupported()
   
   // -------------------------------------------------------------------------
   // Public Abstract Methods
   // -------------------------------------------------------------------------
   public abstract AbstractDestination newDefaultDestination();

   /**
    * Copies ID, name, top directory and the multiple flag into the target; a null target yields a
    * new default.
    */
   public AbstractDestination copyTo(AbstractDestination destination)
   {
      if(destination == null)
      {
         return newDefaultDestination();
      }// End of if(destination == null)
      else
      {
         destination.setAllowMultiple(isAllowMultiple());
         destination.destinationId = this.destinationId;
         destination.destinationName = this.destinationName;
         destination.topDir = this.topDir;
         return destination;
      }// End of else if(destination == null)
   }// End of public AbstractDestination copyTo(AbstractDestination)

   // -------------------------------------------------------------------------
   // Public Methods
   // -------------------------------------------------------------------------
   public boolean equals(Object obj)
   {
      // A null argument fails this check and returns false.
      if(!(obj instanceof AbstractDestination))
      {
         return false;
      }
      else
      {
         AbstractDestination that = (AbstractDestination)obj;

         if(!StringUtil.isEqual(this.destinationId, that.destinationId))
         {
            return false;
         }

         if(!StringUtil.isEqual(this.destinationName, that.destinationName))
         {
            return false;
         }

         if(!StringUtil.isEqual(this.topDir, that.topDir))
         {
            return false;
         }

         return true;
      }
   }// End of public boolean equals(Object)

   /**
    * Hash uses the ID only, consistent with equals, which also requires equal IDs.
    */
   public int hashCode()
   {
      return (this.destinationId == null) ? -1 : this.destinationId.hashCode();
   }

   // -------------------------------------------------------------------------
   // protected Methods
   // -------------------------------------------------------------------------
   protected void postRead()
      throws SettingException.InvalidValueTypeExpt
   {
      this.destinationId = getStringValue("id");
      this.destinationName = getStringValue("name");
      this.topDir = getStringValue("top-dir");
   }// End of protected void postRead()

   protected void preWrite()
   {
      // Clears values first; subclasses add their own keys after calling this.
      clearValues();
      updateValue("id", this.destinationId);
      updateValue("name", this.destinationName);
      updateValue("top-dir", this.topDir);
   }// End of protected void preWrite()

   // -------------------------------------------------------------------------
   // Public Methods
   // -------------------------------------------------------------------------
   public Object clone()
   {
      return newDefaultDestination();
   }// End of public Object clone()
}// End of public abstract class AbstractDestination
