package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.afc.lic.LicModuleConstant;
import com.ixdaria.afc.lic.LicModuleConstant.Module;
import com.ixdaria.afc.lic.bean.ResponseModuleUsage;

import java.util.Comparator;

/**
 * Comparator to sort the license modules by name in alphabetical order.
 *
 * <p>A null first entry sorts before a non-null one. Comparison is based on the formatted module
 * description.
 */
final class JLicenseModuleList$1 implements Comparator {
  /**
   * Retrieves the module name for a given module ID.
   *
   * @param id the module ID
   * @return the formatted module description, or the string representation of the ID if module not
   *     found
   */
  private static String getModuleName(long id) {
    // The naming matches populateModuleList, so the sort order follows the names that are
    // displayed.
    LicModuleConstant.Module module = LicModuleConstant.fromId(id);
    if (module != null) {
      return module.formatDescription(ProjectHolder.getProjectName());
    }

    return Long.toString(id);
  }

  public final int compare(Object o1, Object o2) {
    ResponseModuleUsage m1 = (ResponseModuleUsage) o1;
    ResponseModuleUsage m2 = (ResponseModuleUsage) o2;

    // A null first argument sorts before any entry, and two nulls count as equal.
    if (m1 == null) {
      return (m2 == null ? 0 : -1);
    }

    String u1FullName = getModuleName(m1.getModuleId());
    String u2FullName = getModuleName(m2.getModuleId());
    
    // String.compareTo is case-sensitive. Uppercase names sort before lowercase ones.
    return u1FullName.compareTo(u2FullName);
  }
}
