// Stand-in for the install4j runtime: the base class of the scripts the installer loads.
package com.install4j.runtime.installer.helper;

public abstract class Script {

    /**
     * Called by the installer with the context and the action; returns the wrapped condition.
     */
    protected abstract Object evaluate(Object[] params) throws Exception;
}
