/*
 * Loads an auto-update configuration from an XML file whose root holds product, agent and optional
 * network child elements, parsing each into its own settings object for the getters to expose. The
 * section getters return null until loadConfig or the matching setter has run. JDOM parse, I/O and
 * missing-root failures are wrapped in ConfigParseException. Every throwable then leaves
 * loadConfig through rethrowUnchecked, so checked types surface without a throws clause.
 */
package com.alrero.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public final class AutoUpdateConfig
{
  /**
   * Set by loadConfig and reset to null when the requested path does not exist.
   */
  private File configFile;

  private ProductInfo productDetail;
  private LiveUpdateSettings agentDetail;
  private ServerConfig networkDetail;
  /**
   * loadConfig never assigns this, so getServerUrl throws NullPointerException until setServerUrl
   * has been called.
   */
  private VersionId serverUrl;

  public final ProductInfo getProductDetail() {
    return this.productDetail;
  }

   public final LiveUpdateSettings getAgentDetail() {
    return this.agentDetail;
   }

   public final ServerConfig getNetworkDetail() {
    return this.networkDetail;
   }

   public final String getServerUrl() {
    return this.serverUrl.dotted();
   }

   public final void setServerUrl(String serverUrl) {
    this.serverUrl = new VersionId(serverUrl);
   }

   public final void setProductDetail(ProductInfo productDetail) {
    this.productDetail = productDetail;
   }

   public final void setAgentDetail(LiveUpdateSettings agentDetail) {
    this.agentDetail = agentDetail;
   }

   public final void setNetworkDetail(ServerConfig networkDetail) {
    this.networkDetail = networkDetail;
   }

  public final void loadConfig(String filePath)
  {
    try
    {
      this.configFile = new File(filePath);
      // A missing file surfaces as FileNotFoundException rather than a parse error, and because it
      // is thrown outside the inner try it reaches the caller unwrapped.
      if (!this.configFile.exists()) {
        this.configFile = null;
        throw new FileNotFoundException(filePath + " not found");
      }

      Document doc = null;
      org.jdom.Element productElement = null;
      org.jdom.Element agentElement = null;
      org.jdom.Element networkElement = null;
      try
      {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        doc = builder.build(new FileInputStream(this.configFile.getAbsoluteFile()));

        org.jdom.Element autoUpdate = doc.getRootElement();
        productElement = autoUpdate.getChild("product");
        agentElement = autoUpdate.getChild("agent");
        networkElement = autoUpdate.getChild("network");

        if (productElement == null) {
          throw new MissingSectionException("Product Detail not found in " + this.configFile.getAbsolutePath());
        }

        // Fields are replaced section by section, so a missing agent section leaves the new
        // product detail in place while agentDetail keeps its previous value.
        this.productDetail = new ProductInfo();
        this.productDetail.loadFromElement(productElement);

        if (agentElement == null) {
          throw new MissingSectionException("Agent Detail not found in " + this.configFile.getAbsolutePath());
        }

        this.agentDetail = new LiveUpdateSettings();
        this.agentDetail.load(agentElement);

        // The network section is optional; when it is absent networkDetail becomes null, which
        // callers of getNetworkDetail must handle.
        if (networkElement == null) {
          this.networkDetail = null;
        }
        else {
          this.networkDetail = new ServerConfig();
          this.networkDetail.load(networkElement);
        }

      }
      catch (JDOMException ex) {
        String message = "Xml parse error:\n" + ex.getLocalizedMessage();
        throw new ConfigParseException(message);
      } catch (IOException e) {
        throw new ConfigParseException(e.getMessage());
      } catch (IllegalStateException ise) {
        String message = "Root element has not been set in " + this.configFile.getAbsolutePath() + "\nPlease check if root-tag is <" + "auotupdate>";
        throw new ConfigParseException(message);
      }
    }
    catch (Throwable t)
    {
      throw rethrowUnchecked(t);
    }
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    // Type erasure makes the cast unchecked, so checked throwables pass without a throws clause;
    // the RuntimeException return type lets callers write throw rethrowUnchecked(t) so the
    // compiler sees the method end there.
    throw (T) thrown;
  }
}
