// Stand-in for the installer's part: loads one script, runs it as the installer would and prints
// what it returned and where the installation would go.
package com.install4j.runtime.installer.helper;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;

import java.io.File;

public class ScriptRunner {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("Usage: ScriptRunner <script class> <installation directory>");
            System.exit(0);
        }
        InstallerContext context = new InstallerContext(new File(args[1]));
        Object condition = run(args[0], context);
        System.out.println("Condition: " + condition);
        System.out.println("Installation directory: " + context.getInstallationDirectory());
    }

    public static Object run(String scriptClassName, InstallerContext context) throws Exception {
        Script script = (Script) Class.forName(scriptClassName).getDeclaredConstructor().newInstance();
        InstallAction action = new InstallAction() {
        };
        return script.evaluate(new Object[] {context, action});
    }
}
