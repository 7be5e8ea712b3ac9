package com.alrero.backup;

import java.util.StringTokenizer;

/**
 * A product update: product name, the version it brings (the spec) and the comma-separated
 * versions it may be applied over (the value; empty for any).
 */
public class UpdateInfo {
  private String name = "";
  private String value = "";
  private VersionId spec = new VersionId(null);

  public final String getName() {
    return name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final String getValue() {
    return value;
  }

  public final void setValue(String value) {
    this.value = value;
  }

  public final void setSpec(String version) {
    this.spec = new VersionId(version);
  }

  /** The update's version, dotted ("6.1.0.x") or compact ("610x"). */
  public final String getResolved(boolean dotted) {
    return dotted ? spec.dotted() : spec.compact();
  }

  /** True when the given current version is older than this update. */
  public final boolean matchesSpec(String currentVersion) {
    return spec.differsFrom(new VersionId(currentVersion));
  }

  /** True when the current version is one of the compatible versions, or none are listed. */
  public final boolean matchesAny(String currentVersion) {
    if (value == null || "".equals(value.trim()))
      return true;
    StringTokenizer st = new StringTokenizer(value, ",");
    while (st.hasMoreTokens()) {
      if (new VersionId(st.nextToken().trim()).matches(currentVersion))
        return true;
    }
    return false;
  }
}
