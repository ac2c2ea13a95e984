/*
 * URI prefixes that select the version increase and decrease commands.
 */
package com.vallevo.projectutil.versiontracking;

public class CommandPaths {
    public static final String INCREASE = "/increase";
    protected static final String DECREASE = "/decrease";
}
