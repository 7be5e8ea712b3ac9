package com.alrero.backup;

import org.jdom.Element;

/**
 * The network section of the update configuration: the name this computer is known by to the
 * update index's host lists.
 */
public final class ServerConfig {
  private String serverHost = "";

  public ServerConfig() {
  }

  public ServerConfig(String serverHost) {
    this.serverHost = serverHost;
  }

  public final String getServerHost() {
    return serverHost;
  }

  /** Reads the host attribute of the network element; a missing one leaves the host empty. */
  public final void load(Element element) {
    String host = element.getAttributeValue("host");
    this.serverHost = host != null ? host.trim() : "";
  }
}
