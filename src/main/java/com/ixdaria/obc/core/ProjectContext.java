/*
 * Static holder for the current ProjectInfo. hasNoProfile stays true until setProjectInfo receives
 * info whose profile is non-null, and kiosk mode is always off.
 */
package com.ixdaria.obc.core;

import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.RdrObc;

public final class ProjectContext
{
  private static RdrObc rdrObc = null;
  
  private static ProjectInfo projectInfo = null;
  
  public static void setProjectInfo(ProjectInfo coreProjectInfo)
  {
    projectInfo = coreProjectInfo;
  }
  






  public static boolean hasNoProfile()
  {
    UserProfile profile = null;
    // A null ProjectInfo and a null profile both count as having no profile.
    if (projectInfo != null) profile = projectInfo.getProfile();
    if (profile != null) return false;
    return true;
  }
  
  public static boolean isKioskMode() { return false; }
}
