/*
 * Holds the host, port, credentials, tenant, region and SSL settings of an OpenStack destination
 * and moves them between three forms: the OpenStackAccessInfo handed to the cloud layer, the keyed
 * configuration written by preWrite and read back by postRead, and copies made by copyInto.
 * Certificates are kept here as encoded strings. createAccessInfo decodes them into
 * X509Certificate objects through CloudManager, and setAccessInfo encodes them back the same way;
 * a certificate failure in either direction is rethrown as an unchecked RuntimeException.
 * newDefault, copyTo, newDefaultDestination and clone all end in copyInto, which lets the
 * superclass copy its state before filling in the OpenStack fields.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.OpenStackAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class OpenStackDestination
    extends OffsiteDestination

{

  private String hostName;
  private int port;
  private String userName;
  private String password;
  private String tenantId;
  private String tenantName;
  private String region;

  private boolean isUsingSsl;
  // Certificates kept in encoded string form
  private ArrayList<String> sslCertificates = new ArrayList<String>();

  public OpenStackDestination()
  {
    // The id is the current time in milliseconds as a decimal string, so two instances made in the
    // same millisecond share an id. The access info has empty strings, port 0 and SSL off, and
    // proxy use is off.
    this(Long.toString(System.currentTimeMillis()), "", new OpenStackAccessInfo("",
                                                                                0,
                                                                                "",
                                                                                "",
                                                                                "",
                                                                                "",
                                                                                false,
                                                                                "",
                                                                                ""), false);
  }

  protected OpenStackDestination(String namespace, String id, String name, OpenStackAccessInfo destinationInfo, boolean isUsingProxy)
  {
    super(namespace, id, name, destinationInfo, isUsingProxy);
  }

  public OpenStackDestination(String id, String name, OpenStackAccessInfo destinationInfo, boolean isUsingProxy)
  {
    // The namespace is fixed to this class's qualified name. The protected constructor above lets
    // a subclass pass a namespace of its own.
    this("com.ixdaria.obx.cxp.cloud.OpenStackDestination", id, name, destinationInfo, isUsingProxy);
  }

  public String getTypeName()
  {
    return CloudType.OpenStack.name();
  }

  public final String getHostName()
  {
    return hostName;
  }

  public final int getPort()
  {
    return port;
  }

  public final String getUserName()
  {
    return userName;
  }

  public final String getPassword()
  {
    return password;
  }

  public final String getTenantId()
  {
    return tenantId;
  }

  public final String getTenantName()
  {
    return tenantName;
  }

  public final void setTenantName(String tenantName)
  {
    this.tenantName = tenantName;
  }

  public final String getRegion()
  {
    return region;
  }

  public final boolean isUsingSsl()
  {
    return isUsingSsl;
  }

  /**
   * Returns the live list, so a caller's edits change this destination. setAccessInfo and postRead
   * replace the list object, so a list fetched earlier stops being the one in use after either
   * call.
   */
  public final ArrayList<String> getSslCertificates()
  {
    return sslCertificates;
  }

  /**
   * preWrite and postRead both look up the password key through this method, so a subclass that
   * overrides it changes the key for writing and reading alike.
   */
  protected String getPasswordKey()
  {
    return "password";
  }

  private void setSslCertificates(ArrayList<X509Certificate> basicSslCertificates)
    throws CertificateEncodingException
  {
    // Builds a new list instead of appending, so certificates held before are dropped. The
    // argument's size() is called first, so it must be a non-null list.
    sslCertificates = new ArrayList<String>(basicSslCertificates.size());
    for (X509Certificate basicSslCertificate : basicSslCertificates)
    {
      String sslCertificate = CloudManager.encodeCertificate(basicSslCertificate);
      sslCertificates.add(sslCertificate);
    }
  }

  public IAccessInfo createAccessInfo(String logPath, ProxySettings settings)
  {
    ProxyInfo proxyInfo = proxyAccessInfo(settings);
    ArrayList<X509Certificate> certificates = null;
    try
    {
      // Each stored string is decoded in list order, so the access info receives the certificates
      // in the same order they are stored. CertificateEncodingException is a subclass of
      // CertificateException and is caught here too.
      certificates = new ArrayList<X509Certificate>(sslCertificates.size());
      for (String encodedSslCert : sslCertificates)
      {
        X509Certificate sslCert = CloudManager.decodeCertificate(encodedSslCert);
        certificates.add(sslCert);
      }
    }
    catch (CertificateException e)
    {
      throw new RuntimeException("[OpenStackDestination.getAccessInfo] CertificateEncodingException.", e);
    }

    // The top directory comes from the superclass and logPath from the caller. tenantName is not
    // passed on; it lives only in this object and in its stored configuration.
    OpenStackAccessInfo accessInfo = new OpenStackAccessInfo(hostName, port, userName, password, tenantId, region, isUsingSsl, getTopDir(), logPath, proxyInfo, certificates);

    return accessInfo;
  }

  public void setAccessInfo(IAccessInfo accessInfo)
  {
    // A null argument also fails the instanceof test, so null gets the same
    // IllegalArgumentException as a wrong type.
    if (!(accessInfo instanceof OpenStackAccessInfo))
      throw new IllegalArgumentException("[OpenStackDestination.setAccessInfo] Incompatible type, IAccessInfo.OpenStack object is required.");

    OpenStackAccessInfo aftpaccessInfo = (OpenStackAccessInfo) accessInfo;
    setTopDir(aftpaccessInfo.getTopDir());

    // tenantName is left unchanged because the access info carries no tenant name.
    hostName = aftpaccessInfo.getHost();
    port = aftpaccessInfo.getPort();
    userName = aftpaccessInfo.getUserName();
    password = aftpaccessInfo.getPassword();
    tenantId = aftpaccessInfo.getTenantId();
    region = aftpaccessInfo.getRegion();
    isUsingSsl = aftpaccessInfo.isUseSsl();

    try
    {
      setSslCertificates(aftpaccessInfo.getCertificates());
    }
    catch (CertificateEncodingException e)
    {
      throw new RuntimeException("[OpenStackDestination.setAccessInfo] CertificateEncodingException.", e);
    }
  }

  public OpenStackDestination newDefault()
  {
    // The fresh instance is filled from this one, so the result carries this destination's values
    // rather than default ones.
    return (OpenStackDestination) copyInto(new OpenStackDestination());
  }

  public OpenStackDestination copyInto(AbstractDestination dest)
  {
    // A null target makes a brand-new copy. Any non-OpenStack target is rejected with
    // IllegalArgumentException.
    if (dest == null)
      return newDefault();

    if (!(dest instanceof OpenStackDestination))
      throw new IllegalArgumentException("[OpenStackDestination.clone] Incompatible type, OpenStackDestination object is required.");

    OpenStackDestination aftpdest = (OpenStackDestination) dest;

    super.copyTo(aftpdest);

    aftpdest.hostName = hostName;
    aftpdest.port = port;
    aftpdest.userName = userName;
    aftpdest.password = password;
    aftpdest.tenantId = tenantId;
    aftpdest.tenantName = tenantName;
    aftpdest.region = region;

    aftpdest.isUsingSsl = isUsingSsl;

    // The target gets its own list, so later edits to one destination's certificates do not show
    // up in the other. Strings are immutable, so sharing the elements is harmless.
    aftpdest.sslCertificates = new ArrayList<String>(sslCertificates.size());
    aftpdest.sslCertificates.addAll(sslCertificates);

    return aftpdest;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof OpenStackDestination)) return false;
    OpenStackDestination aftpdest = (OpenStackDestination) obj;
    // The superclass comparison runs first, and then each field is compared with
    // StringUtil.isEqual.
    if (!super.equals(aftpdest)) return false;

    if (!StringUtil.isEqual(hostName, aftpdest.hostName)) return false;
    if (port != aftpdest.port) return false;

    if (!StringUtil.isEqual(userName, aftpdest.userName)) return false;
    if (!StringUtil.isEqual(password, aftpdest.password)) return false;

    if (!StringUtil.isEqual(tenantId, aftpdest.tenantId)) return false;
    if (!StringUtil.isEqual(tenantName, aftpdest.tenantName)) return false;
    if (!StringUtil.isEqual(region, aftpdest.region)) return false;

    if (isUsingSsl != aftpdest.isUsingSsl) return false;

    // Certificates are compared position by position, so the same certificates stored in a
    // different order make the destinations unequal.
    if (sslCertificates.size() != aftpdest.sslCertificates.size()) return false;
    for (int i = 0; i < sslCertificates.size(); i++)
    {
      if (!StringUtil.isEqual(sslCertificates.get(i), aftpdest.sslCertificates.get(i))) return false;
    }

    return true;
  }

  protected void preWrite()
  {
    super.preWrite();

    // Update destination specific configuration
    updateValue("host-name", hostName);
    updateValue("port", port);
    updateValue("user-name", userName);
    updateValue(getPasswordKey(), password);
    updateValue("tenant-id", tenantId);
    updateValue("tenant-name", tenantName);
    updateValue("region", region);

    updateValue("is-using-ssl", isUsingSsl);

    // Encoded certificates are joined with commas, so ["A","B"] is stored as "A,B", and postRead
    // splits on the same separator. The round trip holds only while no encoded certificate
    // contains a comma.
    updateValue("ssl-certificates", StringUtil.join(sslCertificates.toArray(), ","));
  }

  protected void postRead()
    throws SettingException.InvalidValueTypeExpt
  {
    super.postRead();

    // Set destination specific configuration
    hostName = getStringValue("host-name");
    // A stored value of the wrong type raises InvalidValueTypeExpt, which this method declares.
    port = getIntegerValue("port");
    userName = getStringValue("user-name");
    password = getStringValue(getPasswordKey());
    tenantId = getStringValue("tenant-id");
    tenantName = getStringValue("tenant-name");
    region = getStringValue("region");

    isUsingSsl = getBooleanValue("is-using-ssl");

    String certs = getStringValue("ssl-certificates");
    // A missing or empty value gives an empty list and skips the split.
    if (certs == null || "".equals(certs))
    {
      sslCertificates = new ArrayList<String>(0);
    }
    else
    {
      String[] base64strings = StringUtil.split(certs, ",");
      // This local list shadows the field. The field is swapped only once the list is fully built,
      // so it never holds a half-filled list.
      ArrayList<String> sslCertificates = new ArrayList<String>(base64strings.length);
      for (int i = 0; i < base64strings.length; i++)
      {
        sslCertificates.add(base64strings[i]);
      }
      this.sslCertificates = sslCertificates;
    }
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer("OpenStack Destination: ").append("ID = ").append(getId()).append(", Name = ").append(getName()).append(", Top Dir (Container Name) = ").append(getTopDir()).append(", Host Name = ").append(hostName).append(", Port = ").append(port).append(", User Name = ").append(userName).append(", Password = ").append(password)
          .append(", Tenant ID = ").append(tenantId).append(", Tenant Name = ").append(tenantName).append(", Region = ").append(region).append(", Is using SSL = ").append(isUsingSsl).append(", Is using proxy = ").append(isUsingProxy());

    return sb.toString();
  }

  public AbstractDestination copyTo(AbstractDestination dest)
  {
    return copyInto(dest);
  }

  public AbstractDestination newDefaultDestination()
  {
    return newDefault();
  }

  public Object clone()
  {
    // Returns a copy made through newDefault rather than Object.clone, so there is no
    // CloneNotSupportedException path.
    return newDefault();
  }
}
