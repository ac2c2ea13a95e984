/*
 * Handles increase and decrease commands by adding 1 or -1 to an integer property in a version
 * properties file and writing the file back. The request URI carries the URL-encoded file path and
 * property name, joined by a colon, in the form the finder's links build. Whether or not the
 * change succeeds, the request is then passed to the backend handler, so the response shows the
 * refreshed listing. For that reason addBackendHandler must be called before any request is
 * handled.
 */
package com.vallevo.projectutil.versiontracking;

import com.vallevo.projectutil.http.Request;
import com.vallevo.projectutil.http.RequestHandler;
import com.vallevo.projectutil.http.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Properties;

public class VersionChangeHandler implements RequestHandler {

    private RequestHandler backendHandler;
    private final String targetFileName;
    /**
     * Directory that every changed file must lie under, after canonical resolution.
     */
    private final String rootPath;

    public VersionChangeHandler(String targetFilename) {
        this( targetFilename, "" );
    }

    public VersionChangeHandler(String targetFilename, String rootPath) {
        targetFileName = targetFilename;
        this.rootPath = rootPath;
    }

    @Override
    public boolean handlesRequest(Request request) {
        String uri = request.getUri();
        if ( uri.startsWith(CommandPaths.INCREASE) )
            return true;
        if ( uri.startsWith(CommandPaths.DECREASE) )
            return true;
        return false;
    }

    @Override
    public void handle(Request request, Response response) throws IOException {
        String uri = request.getUri();
        if ( uri.startsWith(CommandPaths.INCREASE) ) {
            change( uri.substring( CommandPaths.INCREASE.length()), 1 );
        }
        else if ( uri.startsWith(CommandPaths.DECREASE) ) {
            change( uri.substring( CommandPaths.DECREASE.length()), -1 );
        }
        backendHandler.handle( request, response );
    }

    private void change(String filePartnonDecoded, int delta) throws IOException {
        // Example: "%2Fproj%2Fversion.properties%3Abuild" decodes to
        // "/proj/version.properties:build", which is split at the first colon into path
        // "/proj/version.properties" and property "build". The limit of 2 keeps any later colons
        // in the property name, and the finder strips drive prefixes so that the first colon is
        // the separator.
        String filepart = URLDecoder.decode(filePartnonDecoded, "UTF-8");
        String[] filenameAndPropertyName = filepart.split("\\:", 2);
        String part = filenameAndPropertyName[0];
        String property = filenameAndPropertyName[1];
        change( part, property, delta );
    }

    private void change(String path, String property, int delta) throws IOException {
        System.out.println("Change " + property + " in " + path + " with " + delta);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            File file = new File( path );
            // The file is changed only if it exists, has exactly the target name and resolves
            // inside the root. Canonical resolution removes ".." segments and follows symbolic
            // links before the root comparison.
            if ( ! file.exists() || ! file.getName().equals(targetFileName) || ! isWithinRoot(file) ) {
                System.err.println(file + ":No such file or not the target file");
                return;
            }
            Properties properties = new Properties();
            inputStream = new FileInputStream(file);
            properties.load(inputStream);
            String value = properties.getProperty(property);
            // A missing property leaves the file untouched.
            if ( value == null )
                return;
            // A non-integer value throws NumberFormatException, which is caught below before any
            // output stream exists, so the file is left unchanged.
            int intValue = Integer.parseInt(value);
            intValue += delta;
            StringBuilder builder = new StringBuilder();
            // Pads single digits to two places. For example, 8 + 1 stores "09" and 9 + 1 stores
            // "10". A negative value is stored unpadded, so 0 - 1 stores "-1".
            builder.append( intValue >= 0 && intValue < 10 ? "0" : "" );
            builder.append( String.valueOf(intValue) );
            properties.setProperty(property, builder.toString());
            // The output stream is opened only after loading, because opening it truncates the
            // file.
            outputStream = new FileOutputStream( file );
            // store rewrites the whole file from the loaded properties, so comments in the
            // original file are not kept.
            properties.store(outputStream, null);
            System.out.println("Changed value of " + property + " in file " + file + " to " + intValue);
        }
        catch (IOException e) {
            e.printStackTrace();
            return;
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        finally {
            if ( outputStream != null )
                outputStream.close();
            if ( inputStream != null )
                inputStream.close();
        }
    }

    private boolean isWithinRoot(File file) throws IOException {
        File base = new File( rootPath ).getCanonicalFile();
        // Path.startsWith compares whole name elements, so a root of /a/b accepts /a/b/c but not
        // /a/bc.
        return file.getCanonicalFile().toPath().startsWith( base.toPath() );
    }

    @Override
    public String getLinkPath() {
        return null;
    }

    @Override
    public String getLabel() {
        return null;
    }

    public void addBackendHandler(RequestHandler handler) {
        backendHandler = handler;
    }

}
