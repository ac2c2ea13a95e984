// Stand-in for the install4j runtime: keeps the installation directory it is given.
package com.install4j.api.context;

import java.io.File;

public class InstallerContext {

    private File installationDirectory;

    public InstallerContext(File installationDirectory) {
        this.installationDirectory = installationDirectory;
    }

    public File getInstallationDirectory() {
        return installationDirectory;
    }

    public void setInstallationDirectory(File installationDirectory) {
        this.installationDirectory = installationDirectory;
    }
}
