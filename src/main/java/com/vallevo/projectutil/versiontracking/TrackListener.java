/*
 * Starts the version tracking web server from four command-line arguments: the target properties
 * file name, the search root, the search depth and the port. The one finder handler has two roles.
 * It is the backend that renders the listing after each increase or decrease, and it is the linked
 * page on the root index. All wiring is done before await.
 */
package com.vallevo.projectutil.versiontracking;

import com.vallevo.projectutil.http.HttpServer;
import com.vallevo.projectutil.http.RequestHandler;

public class TrackListener {

    public static void main(String[] args) {
        // A wrong argument count exits with status 1. A non-numeric depth or port prints the stack
        // trace and returns without starting the server.
        if ( args.length != 4 ) {
            System.err.print("Usage: java com.vallevo.projectutil.versiontracking.TrackListener <target file name> <serach root> <search levels> <listener port>");
            System.exit(1);
        }
        String targetFilename;
        String rootPath;
        int maxLevel;
        int port;
        try {
            targetFilename = args[0];
            rootPath = args[1];
            maxLevel = Integer.parseInt(args[2]);
            port = Integer.parseInt(args[3]);
        }
        catch ( NumberFormatException e ) {
            e.printStackTrace();
            return;
        }

        HttpServer server = new HttpServer( port );
        
        VersionChangeHandler changeHandler = new VersionChangeHandler( targetFilename, rootPath );
        server.addRequestHandler( changeHandler );

        RootRequestHandler rootHandler = new RootRequestHandler();
        server.addRequestHandler( rootHandler );
        
        RequestHandler versionFileFinderHandler = new VersionFileFinderHandler( rootPath, maxLevel, targetFilename );
        server.addRequestHandler( versionFileFinderHandler );
        
        changeHandler.addBackendHandler( versionFileFinderHandler );
        rootHandler.addSubHandler( versionFileFinderHandler );
        
        server.await();
    }

}
