// Stand-in for the IDE plugin class that PatchPlugin rewrites: isConnected is a plain read of a
// field, so unpatched it answers false.
package com.fuhrer.idea.glassfish.server;

public class GlassfishServer {

    private boolean connected;

    public boolean isConnected() {
        return connected;
    }
}
