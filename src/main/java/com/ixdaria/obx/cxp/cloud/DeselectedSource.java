/*
 * A source path marked as deselected, with no state of its own beyond the path held by the base
 * source class. Validation checks only the key namespace, and equality needs the base match plus
 * this type. Copies are made by writing the base values into a target of the same class.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException;

public class DeselectedSource extends AbstractSource
	{
		public DeselectedSource()
		{
			// The default has an empty path.
			this("");
		}

		public DeselectedSource(String path)
			{
				// The namespace string is the key name that validate requires.
				super("com.ixdaria.obx.cxp.cloud.DeselectedSource", path);
			}

		public void validate() throws SettingException
			{
				String namespace = getKeyName();
				if (!namespace.equals("com.ixdaria.obx.cxp.cloud.DeselectedSource"))
					{
						throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.DeselectedSource");
					}		
			}

		public boolean equals(Object obj)
			{
				if (!super.equals(obj))
					{
						return false;
					}
		
				// The base comparison runs first; the type test keeps other source kinds with the
				// same path apart.
				if (!(obj instanceof DeselectedSource))
					{
						return false;
					}
		
				return true;
			}
		
		public String toString()
			{
				StringBuffer buffer = new StringBuffer();
		
				buffer.append("Deselected Source: ");
				buffer.append("Path = ").append(this.path);
		
				return buffer.toString();
			}
		
		private DeselectedSource newCopy()
			{
				return copyFrom(new DeselectedSource());
			}
		
		private DeselectedSource copyFrom(AbstractSource src)
			{
				if (src == null)
					{
						// A null target produces a new instance holding this path.
						return newCopy();
					}
		
				if (!(src instanceof DeselectedSource))
					{
						// Any other source class is rejected with a RuntimeException.
						throw new RuntimeException("Incompatible type for cloning, DeselectedSource object is required.");
					}
		
				// clone the rest
				super.copyTo(src);
				
				// clone the remaining attributes
				// Nothing to clone
		
				return (DeselectedSource)src;
			}
	
		public final AbstractSource copyTo(AbstractSource dest)
			{
				return copyFrom(dest);
			}
		
		public final AbstractSource newInstance()
			{
				// Returns a copy with this object's path, not an empty source.
				return newCopy();
			}
	
		public Object clone()
			{
				return newCopy();
			}
	}
