package com.ixdaria.obc.core.rset.file;

/**
 * Manages the relocation of a file path by associating the backup location and file specification
 * with an alternate mapped path.
 */
public final class FileLocation {
  /** Original location of back up file. */
  private String location = "";

  /** Alternate location of restored file. */
  private String alternatePath = "";

  /** Name of the file, can be a wild card name or fully qualified name. */
  private String fileSpec = "";

  /**
   * Initializes the mapping for an associated file path.
   *
   * @param originalLocation The backup location of the matched file(s).
   * @param altPath The alternate location of the matched file(s).
   * @param name The file name or file name matching character string.
   */
  public FileLocation(String originalLocation, String altPath, String name) {
    this.location = originalLocation;
    this.alternatePath = altPath;
    this.fileSpec = name;
  }

  /**
   * Redefines the alternate path name of the restored location.
   *
   * @param newPath Restored location of the file or any file matching the backup specification.
   */
  public void setAlternatePath(String newPath) {
    this.alternatePath = newPath;
  }

  /**
   * @return Original location of back up file.
   */
  public String getLocation() {
    return location;
  }

  /**
   * @return The alternate path, or the original location if no alternate path is set.
   */
  public String getResolvedPath() {
    // An empty alternate path means the file is restored to its original location.
    return "".equals(alternatePath) ? location : alternatePath;
  }

  /**
   * @return Name of the file, can be a wild card name or fully qualified name.
   */
  public String getFileSpec() {
    return fileSpec;
  }

}
