import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_3 extends Script {

  /**
   * Always returns true. Its only effect is to move the installation directory under the home
   * folder for non-admin users on HP-UX, Linux or Solaris.
   */
  private boolean eval(InstallerContext __i4j_context, InstallAction __i4j_ia) throws Exception {
    if (Util.isAdminUser()) {
        return true;
    }
    // Non-admin users on Unix-like systems install into their home directory
    if (Util.isHpux() || Util.isLinux() || Util.isSolaris()) {
        String userHome = System.getProperty("user.home");
        // Without a user.home property the default installation directory stays unchanged.
        if (userHome != null) {
            __i4j_context.setInstallationDirectory(new File(userHome, "mobileinteractionsuite"));
        }
    }
    return true;
  }

  protected Object evaluate(Object[] __i4j_params) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext)__i4j_params[0], (InstallAction)__i4j_params[1]));
  }
}
