/*
 * Lists the matching version properties files under a search root as a web page, with increase and
 * decrease links for each property. Each request rescans the directory tree. The page therefore
 * shows the files' current contents, including values just written by the change handler that
 * delegates here.
 */
package com.vallevo.projectutil.versiontracking;

import com.vallevo.projectutil.http.Request;
import com.vallevo.projectutil.http.RequestHandler;
import com.vallevo.projectutil.http.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

public class VersionFileFinderHandler implements RequestHandler {

    /**
     * Cleared and refilled on every request. HashMap gives the file sections no fixed order.
     */
    private Map<File,Properties> propertyFileMap = new HashMap<File, Properties>();

    private final String rootPath;

    private final int maxLevel;

    private final String targetFileName;

    public VersionFileFinderHandler(String rootPath, int maxLevel, String targetFilename) {
        this.rootPath = rootPath;
        this.maxLevel = maxLevel;
        this.targetFileName = targetFilename;
    }

    @Override
    public boolean handlesRequest(Request request) {
        return request.getUri().startsWith( getLinkPath() );
    }

    @Override
    public void handle(Request request, Response response) 
            throws IOException {
        findVersionPropertyFiles();
        for ( Entry<File, Properties> entry : propertyFileMap.entrySet() ) {
            String linkPath = entry.getKey().getPath();
            // Drops a drive prefix, so "C:\proj\version.properties" becomes
            // "/proj/version.properties" after the slash replacement. The first colon left in the
            // link is then the one separating the property name.
            if ( linkPath.length() > 2 && linkPath.charAt(1) == ':' )
                linkPath = linkPath.substring(2);
            response.addSection( linkPath.replace('\\', '/') );
            Properties properties = entry.getValue();
            Set<Object> keys = properties.keySet();
            for ( Object o : keys ) {
                String value = properties.getProperty((String)o);
                response.addLine( o.toString() + " = " + value );
                // Path and key are encoded together so that slashes and the colon travel as one
                // URI segment, which the change handler decodes.
                response.addLink("Increase", CommandPaths.INCREASE + URLEncoder.encode(linkPath + ":" + o.toString(), "UTF-8") );
                response.addLink("Decrease", CommandPaths.DECREASE + URLEncoder.encode(linkPath + ":" + o.toString(), "UTF-8"));
            }
        }
        response.flushInternalContents();
    }

    private void findVersionPropertyFiles() throws IOException {
        propertyFileMap.clear();
        File searchRoot = new File( rootPath );
        findVersionPropertyFiles( searchRoot, 0 );
    }

    private void findVersionPropertyFiles(File file, int level) throws IOException {
        // The root is level 0, and a directory is entered only while its level is below maxLevel.
        // With maxLevel 2, matching files directly in the root, in its children and in its
        // grandchildren are found, but a directory at level 2 is neither entered nor matched.
        if  ( file.isDirectory() && level < maxLevel ) {
            File[] files = file.listFiles();
            // listFiles returns null for a directory it cannot read, and the null check then skips
            // it.
            for ( int i = 0; files != null && i < files.length; i++ )
                findVersionPropertyFiles( files[i], level+1 );
        }
        else if ( file.isFile() && file.getName().equals(targetFileName) ) {
            Properties properties = new Properties();
            InputStream inputStream = new FileInputStream( file );
            properties.load( inputStream );
            inputStream.close();
            propertyFileMap.put( file, properties );
        }
    }

    @Override
    public String getLinkPath() {
        return "/editVersions";
    }

    @Override
    public String getLabel() {
        return "Edit versions";
    }
}
