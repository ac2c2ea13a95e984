import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_4 extends Script {

  /**
   * True on every platform except HP-UX, Linux and Solaris, the exact opposite of the
   * home-directory platform check.
   */
  private boolean eval(InstallerContext __i4j_context, InstallAction __i4j_ia) throws Exception {
    return !Util.isHpux() && !Util.isLinux() && !Util.isSolaris();
  }

  protected Object evaluate(Object[] __i4j_params) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext)__i4j_params[0], (InstallAction)__i4j_params[1]));
  }
}
