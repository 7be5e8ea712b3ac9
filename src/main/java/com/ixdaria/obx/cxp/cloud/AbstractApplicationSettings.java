package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

/**
 * Base for single-instance application settings that persist only a version string.
 */
public abstract class AbstractApplicationSettings
   extends Key
{
   protected String version;
   protected AbstractApplicationSettings(String name)
   {
      super(name);
      // Only one instance of this key is kept in its parent.
      setAllowMultiple(false);
   }// End of protected AbstractApplicationSettings(String)

   public final String getVersion()
   {
      return this.version;
   }// End of public final String getVersion()

   public final void setVersion(String version)
   {
      this.version = version;
   }// End of public final void setVersion(String)

   protected void preWrite()
   {
      clearValues();
      updateValue("version", this.version);
   }// End of protected void preWrite()

   protected void postRead()
      throws SettingException.InvalidValueTypeExpt
   {
      this.version = getStringValue("version");
   }// End of protected void postRead()

   /**
    * Compares version only, so settings of different subclasses with the same version are equal.
    */
   public boolean equals(Object obj)
   {
      if(obj != null && obj instanceof AbstractApplicationSettings)
      {
         AbstractApplicationSettings that = (AbstractApplicationSettings)obj;
         if (!StringUtil.isEqual(this.version, that.version))
         {
            return false;
         }// End of if (!StringUtil.isEqual(this.version, that.version))

         return true;
      }
      else
      {
         return false;
      }
   }// End of public boolean equals(Object)

   public abstract AbstractApplicationSettings createDefault();

   /**
    * A null target yields createDefault; otherwise the target is updated in place and returned.
    */
   public AbstractApplicationSettings copyTo(final AbstractApplicationSettings AApplicationSettings)
   {
      if(AApplicationSettings == null)
      {
         return createDefault();
      }// End of if(AApplicationSettings == null)
      else
      {
         AApplicationSettings.setAllowMultiple(isAllowMultiple());
         AApplicationSettings.version = this.version;
         return AApplicationSettings;
      }// End of else if(AApplicationSettings == null)
   }// End of public AbstractApplicationSettings copyTo(AbstractApplicationSettings)

   /**
    * Returns whatever the subclass's createDefault gives, not a copy of this object's version.
    */
   public Object clone()
   {
      return createDefault();
   }// End of public Object clone()
}// End of public abstract class AbstractApplicationSettings extends Key
