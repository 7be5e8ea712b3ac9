package com.ixdaria.afc.cloud;

/**
  * Validates a path against the top dir of a cloud and returns the path to be used with the cloud.
  *
  */
public abstract class FilePathValidator
{
  
  /**
   * Reference to the cloud manager. 
   */
  private CloudManager cloudManager;
  private String cloudName;
  
  // ## subclass / outer class reference ##
  
  /**
   * Returns whether the paths of this cloud are rooted, i.e. prefixed with the top dir or the path separator.
   * @return true = the paths are rooted.
   */
  public abstract boolean isRooted();

  /**
   * Returns top dir path.
   * @return top dir path.
   */
  public abstract String getTopDir();

  // ## constructor(s) ##
  
  /**
   * @param cloudManager a reference to a CloudManager. Cannot be null.
   * @param cloudName the cloud name used in error messages.
   */
  public FilePathValidator(CloudManager cloudManager, String cloudName)
  {
    // Checked at construction so validatePath can call resolvePath without a null check.
    if (cloudManager == null)
      throw new IllegalArgumentException("[" + FilePathValidator.class.getSimpleName() + ".<init>] " +
                                         "CloudManager instance cannot be null");
    this.cloudManager = cloudManager;
    this.cloudName = cloudName;
  }

  // ## public method(s) ##
  
  /**
   * Validates path and top dir combination and returns processed path on validated path.
   * @param topDir the top directory.
   * @param path path to be validated.
   * @return if path is validated, the processed path will be returned. Path of a rooted cloud is prefixed with its top dir
   *         (or the path separator if there is no top dir). Leading path separator of a non-rooted cloud path is removed.
   * @throws CloudException if the path is invalid null or redundent.
   */
  public final String validatePath(String topDir, String path) throws CloudException
  {
    String pathSeparator = CloudManager.getPathSeparator();
    String prefix = '[' + cloudName + ".FilePathValidator.validate()] ";

    if (path == null)
      throw new CloudException(prefix + "Target name cannot be null");
    // A bare separator is rejected before trimming, because trimming would turn it into an empty
    // path.
    if (path.equals(pathSeparator))
      throw new CloudException(prefix + "Target name cannot be " + pathSeparator);
    // Only one trailing and then one leading separator are removed, e.g. with "/" the path "/a/b/"
    // becomes "a/b", while "//a" becomes "/a".
    if (path.length() > 0 && path.endsWith(pathSeparator))
      path = path.substring(0, path.length() - pathSeparator.length());
    if (path.length() > 0 && path.startsWith(pathSeparator))
      path = path.substring(pathSeparator.length());
    // A top dir that is only the separator is treated as no top dir.
    if (topDir != null && topDir.equals(pathSeparator))
      topDir = "";

    String pathResult;
    // A null result from the cloud manager is reported as an invalid path rather than returned.
    if ((pathResult = cloudManager.resolvePath(topDir, path)) != null)
    {
      String result = pathResult;

      if (isRooted())  // rooted cloud
      {
        String pathPrefix;            // top dir of the rooted cloud
        // The prefix test matches the top dir as a whole name, so with top dir "T" the path "x" becomes "T/x",
        // and "Tx" becomes "T/Tx".
        if ((pathPrefix = this.getTopDir()) != null && !pathPrefix.equals(""))
        {
          if (!result.equals(pathPrefix) && !result.startsWith(pathPrefix + pathSeparator))
            result = pathPrefix + pathSeparator + result;
        }
        else
          result = pathSeparator + result;   // no top dir: put a path separator in front of the path
      }
      else          // non-rooted cloud
      {
        // Only one leading separator is removed, so a non-rooted result "/a" becomes "a".
        if (result.startsWith(pathSeparator))
          result = result.substring(pathSeparator.length(), result.length());   // remove the leading path separator
      }

      return result;
    }
    else
      throw new CloudException(prefix + "Target path of result from getPath() cannot be null");
  }
  
}
