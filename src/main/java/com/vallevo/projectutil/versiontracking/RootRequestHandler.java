/*
 * Serves the exact root URI as an index page of links to the registered handlers. Handlers are
 * recorded through addSubHandler before requests arrive, and each root request writes one link per
 * recorded link path and then flushes the response.
 */
package com.vallevo.projectutil.versiontracking;

import com.vallevo.projectutil.http.Request;
import com.vallevo.projectutil.http.RequestHandler;
import com.vallevo.projectutil.http.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class RootRequestHandler implements RequestHandler {

    /**
     * Keyed by link path, so a second handler with the same path replaces the first label. HashMap
     * gives the links no fixed order.
     */
    Map<String,String> subHandlers = new HashMap<String, String>();

    @Override
    public boolean handlesRequest(Request request) {
        if ( request.getUri().equals("/") )
            return true;
        return false; 
    }

    @Override
    public void handle(Request request, Response response) throws IOException {
        for ( Entry<String, String> entry : subHandlers.entrySet() )
            response.addLink( entry.getValue(), entry.getKey() );
        response.flushInternalContents();
    }

    @Override
    public String getLinkPath() {
        return null;
    }

    @Override
    public String getLabel() {
        return null;
    }

    public void addSubHandler(RequestHandler requestHandler) {
        String label = requestHandler.getLabel();
        String linkPath = requestHandler.getLinkPath();
        // Handlers with no label or link path, this class among them, are left off the index.
        if ( label == null || linkPath == null )
            return;
        subHandlers.put( linkPath, label );
    }
}
