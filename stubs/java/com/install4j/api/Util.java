// Stand-in for the install4j runtime, which no registry serves: only the members that the
// installer scripts call, computed from the running JVM.
package com.install4j.api;

public class Util {

    /**
     * The admin user on the Unix-like systems the scripts check is root.
     */
    public static boolean isAdminUser() {
        return "root".equals(System.getProperty("user.name"));
    }

    public static boolean isHpux() {
        return osName().startsWith("HP-UX");
    }

    public static boolean isLinux() {
        return osName().startsWith("Linux");
    }

    public static boolean isSolaris() {
        return osName().startsWith("SunOS") || osName().startsWith("Solaris");
    }

    private static String osName() {
        return System.getProperty("os.name", "");
    }
}
