/*
 * Groups several destinations under one key and records the id of a destination given at
 * construction (prePoolableDestId, read back as -1 when absent). A pool has no access info of its
 * own: createAccessInfo always throws and setAccessInfo does nothing. preWrite writes the members
 * as sub-keys and postRead rebuilds the member list from them. The constructor, copyInto and
 * postRead each pass every member through its newDefaultDestination instead of storing the given
 * object.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class PooledDestination
    extends AbstractDestination
{
  private long prePoolableDestId;
  private ArrayList<AbstractDestination> destinations;

  public PooledDestination()
  {
    // The id is the current time in milliseconds, and the pool starts with no members.
    this(Long.toString(System.currentTimeMillis()), "", null, -1);
  }

  public PooledDestination(String id, String name, ArrayList<AbstractDestination> dests, long prePoolableDestID)
  {
    // Passes null access info to the superclass, since a pool has none.
    super("com.ixdaria.obx.cxp.cloud.PooledDestination", id, name, null);

    if (dests == null)
    {
      // With no list given, the pool starts with an empty list of initial capacity 16.
      destinations = new ArrayList<AbstractDestination>(16);
    }
    else
    {
      destinations = new ArrayList<AbstractDestination>(dests.size());
      for (int i = 0; i < dests.size(); i++)
      {
        AbstractDestination adest = dests.get(i);
        // Each member is stored as the result of its newDefaultDestination, not as the caller's
        // object.
        destinations.add(adest.newDefaultDestination());
      }

      this.prePoolableDestId = prePoolableDestID;
    }
  }

  public final String getTypeName()
  {
    return CloudType.Pooled.name();
  }

  public final long getPrePoolableDestId()
  {
    return prePoolableDestId;
  }

  public final IAccessInfo createAccessInfo(String logPath, ProxySettings settings)
  {
    // Always throws; callers must reach the member destinations for access info.
    throw new RuntimeException("[PooledDestination.getAccessInfo] There is no IAccessInfo for PooledDestination");
  }

  public final void setAccessInfo(IAccessInfo accessInfo)
  {}

  private PooledDestination copyDestination()
  {
    // Builds the copy through the constructor, so members are duplicated there through
    // newDefaultDestination.
    return new PooledDestination(getId(), getName(), destinations, prePoolableDestId);
  }

  public final ArrayList<AbstractDestination> getDestinations()
  {
    // Returns the live list. setDestinations stores the given list as it is, with no copy.
    return destinations;
  }

  public final void setDestinations(ArrayList<AbstractDestination> destinations)
  {
    this.destinations = destinations;
  }

  public final void addDestination(AbstractDestination dest)
  {
    // The list is created on demand, because setDestinations may have stored null.
    if (destinations == null) destinations = new ArrayList<AbstractDestination>();
    DestinationSettings.putDestination(destinations, dest);
  }

  protected void preWrite()
  {
    // The key is cleared before the superclass writes, so sub-keys from an earlier write do not
    // remain.
    this.clear();

    super.preWrite();

    // Destination specific configuration is written into sub-keys
    if (destinations != null)
    {
      Iterator<AbstractDestination> it = destinations.iterator();
      while (it.hasNext())
      {
        AbstractDestination dest = it.next();
        // Each member becomes a sub-key of this key, in list order.
        this.addSubKey(dest);
      }
    }
    updateValue("pre-poolable-dest-id", prePoolableDestId);
  }

  protected void postRead()
      throws SettingException.InvalidValueTypeExpt
  {
    super.postRead();

    // Destination specific configuration is read from sub-keys
    if (destinations != null)
    {
      // The existing list is reused, so a reference taken from getDestinations sees the rebuilt
      // members.
      destinations.clear();
    }
    else
    {
      destinations = new ArrayList<AbstractDestination>();
    }
    Collection<Key> subKeys = this.getSubKeys();
    if (subKeys != null && subKeys.size() > 0)
    {
      Iterator<Key> it = subKeys.iterator();
      while (it.hasNext())
      {
        Key key = it.next();
        // Only sub-keys that are destinations become members; any other key is skipped.
        if (key instanceof AbstractDestination)
        {
          AbstractDestination dest = (AbstractDestination) key;
          // Goes through newDefaultDestination, so the list holds copies of the sub-keys rather
          // than the sub-keys themselves.
          addDestination(dest.newDefaultDestination());
        }
        else
        {
          // Ignore unknown key
        }
      }
    }
    prePoolableDestId = this.getLongValue("pre-poolable-dest-id", -1L);
  }

  public void validate()
      throws SettingException
  {
    String namespace = this.getKeyName();
    if (!namespace.equals("com.ixdaria.obx.cxp.cloud.PooledDestination"))
      throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.PooledDestination");
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof PooledDestination)) return false;

    PooledDestination aftpdest = (PooledDestination) obj;

    // The id is compared first. The lists are then compared in order through each member's equals,
    // and the superclass comparison runs last.
    if (prePoolableDestId != aftpdest.prePoolableDestId) return false;

    if (!this.destinations.equals(aftpdest.destinations)) return false;

    return super.equals(obj);
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer("PooledDestination: ").append("ID = ").append(getId()).append(", Name = ").append(getName()).append(", Destinations = {").append(StringUtil.join(destinations.toArray(), ",")).append("}, lPrePoolableDestID = ").append(prePoolableDestId);

    return sb.toString();
  }

  private AbstractDestination copyInto(AbstractDestination dest)
  {
    // A null target makes a new copy. A non-pool target raises RuntimeException once the
    // superclass state has been copied.
    if (dest == null) return copyDestination();

    if (!(dest instanceof PooledDestination))
      throw new RuntimeException("[PooledDestination.clone] Incompatible type, PooledDestination object is required.");

    super.copyTo(dest);

    PooledDestination aftpdest = (PooledDestination) dest;

    aftpdest.destinations = new ArrayList<AbstractDestination>(destinations.size());

    for (int i = 0; i < destinations.size(); i++)
    {
      AbstractDestination adest = destinations.get(i);
      aftpdest.destinations.add(adest.newDefaultDestination());
    }

    aftpdest.prePoolableDestId = this.prePoolableDestId;

    return aftpdest;
  }

  public final AbstractDestination copyTo(AbstractDestination dest)
  {
    return copyInto(dest);
  }

  public final AbstractDestination newDefaultDestination()
  {
    // Like clone, this returns a copy built through the constructor, not a blank pool.
    return copyDestination();
  }

  public Object clone()
  {
    return copyDestination();
  }
}
