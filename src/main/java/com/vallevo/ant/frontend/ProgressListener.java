/*
 * Callbacks invoked before a target runs, after it runs, and to refresh.
 */
package com.vallevo.ant.frontend;

public interface ProgressListener
{
    void refreshList();
    void finished();
    void begin();
}
