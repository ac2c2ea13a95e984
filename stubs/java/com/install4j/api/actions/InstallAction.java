// Stand-in for the install4j runtime: the action that the installer hands to a script.
package com.install4j.api.actions;

public interface InstallAction {
}
