/*
 * Holds the update server's protocol, host and port, plus an optional proxy's type, host, port,
 * user name and password, all as strings that start out empty. load reads them from server and
 * proxy child elements and checks their values. It throws TargetId on invalid input, and
 * sneakyThrow rethrows that unchanged.
 */
package com.alrero.backup;

import org.jdom.Element;

/**
 * Update server and proxy settings.
 */
public final class ConnectionSettings {
  private String proxyType;
  private String proxyHost;
  private String proxyPort;
  private String proxyUsername;
  private String proxyPassword;
  private String serverProtocol;
  private String serverHost;
  private String serverPort;

  /**
   * Only the server host is set here; every other field stays empty.
   */
  public ConnectionSettings(String paramString) {
    this.proxyType = "";
    this.proxyHost = "";
    this.proxyPort = "";
    this.proxyUsername = "";
    this.proxyPassword = "";
    this.serverProtocol = "";
    this.serverHost = "";
    this.serverPort = "";
    this.serverHost = paramString;
  }

  public ConnectionSettings() {
    this.proxyType = "";
    this.proxyHost = "";
    this.proxyPort = "";
    this.proxyUsername = "";
    this.proxyPassword = "";
    this.serverProtocol = "";
    this.serverHost = "";
    this.serverPort = "";
  }

  public final String getServerHost() {
    return this.serverHost;
  }

  /**
   * A missing server element blanks all server fields. A present one needs protocol http or https,
   * a non-empty host and a port attribute, which may be empty but otherwise must parse as an int.
   */
  public final void load(Element paramElement) {
    try {
      Element localElement = paramElement.getChild("server");
      if (localElement == null) {
        this.serverProtocol = "";
        this.serverHost = "";
        this.serverPort = "";
      }
      else {
        this.serverProtocol = localElement.getAttributeValue("protocol");
        if (this.serverProtocol == null) {
          throw new TargetId("<server protocol> not set");
        }
        if ((!("http".equals(this.serverProtocol))) && (!("https".equals(this.serverProtocol)))) {
          throw new TargetId("<server protocol> not correct, use either http or https");
        }
        this.serverHost = localElement.getAttributeValue("host");
        if (this.serverHost == null) {
          throw new TargetId("<serverhost> not set");
        }
        if ("".equals(this.serverHost)) {
          throw new TargetId("<serverhost> not set");
        }
        this.serverPort = localElement.getAttributeValue("port");
        if (this.serverPort == null) {
          throw new TargetId("<serverport> not set");
        }
        if (!("".equals(this.serverPort))) {
          try {
            // Parsing only validates; the port stays stored as text.
            Integer.parseInt(this.serverPort);
          } catch (NumberFormatException localNumberFormatException1) {
            throw new TargetId("<server port> not correct, value should be numeric");
          }
        }
      }
      Element localElement1 = paramElement.getChild("proxy");
      if (localElement1 == null) {
        this.proxyType = "";
        this.proxyHost = "";
        this.proxyPort = "";
        this.proxyUsername = "";
        this.proxyPassword = "";
      } else {
        this.proxyType = localElement1.getAttributeValue("type");
        // A proxy element without a type returns early, leaving the proxy fields as they were
        // before this call.
        if (this.proxyType == null)
          return;
        // Lowercasing lets "HTTP" or "SOCK5" pass the type checks below.
        this.proxyType = this.proxyType.toLowerCase();
        this.proxyHost = localElement1.getAttributeValue("host");
        this.proxyPort = localElement1.getAttributeValue("port");
        this.proxyUsername = localElement1.getAttributeValue("username");
        this.proxyPassword = localElement1.getAttributeValue("password");
        // An empty type means no proxy, so host, port, username and password must each be present
        // and empty. An absent one is null, fails the equality test, and also throws.
        if ("".equals(this.proxyType)) {
          if ((!("".equals(this.proxyHost))) || (!("".equals(this.proxyPort))) || (!("".equals(this.proxyUsername))) || (!("".equals(this.proxyPassword))))
          {
            throw new TargetId("<proxy> setting not correct, check if proxy server is required");
          }
        } else {
          if ((!("http".equals(this.proxyType))) && (!("https".equals(this.proxyType))) && (!("sock4".equals(this.proxyType))) && (!("sock5".equals(this.proxyType))))
          {
            throw new TargetId("<proxy type> not correct, use http or https or sock4 or sock5");
          }
          // The proxy host must be present but may be empty; port, username and password default
          // to empty when absent.
          if (this.proxyHost == null) {
            throw new TargetId("<proxy host> not set");
          }
          if (this.proxyPort == null) {
            this.proxyPort = "";
          } else if (!("".equals(this.proxyPort))) {
            try {
              Integer.parseInt(this.proxyPort);
            } catch (NumberFormatException localNumberFormatException2) {
              throw new TargetId("<proxy port> not correct, value should be numeric");
            }
          }
          if (this.proxyUsername == null) {
            this.proxyUsername = "";
          }
          if (this.proxyPassword == null)
            this.proxyPassword = "";
        }
      }
    } catch (Throwable localThrowable) {
      throw sneakyThrow(localThrowable);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramThrowable) throws T {
    // The cast is erased at run time, so the original throwable propagates unwrapped; the
    // RuntimeException return type only lets callers write throw sneakyThrow(...).
    throw (T) paramThrowable;
  }
}
