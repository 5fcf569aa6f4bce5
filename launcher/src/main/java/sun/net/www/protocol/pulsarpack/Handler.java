/*
 * Serves pulsarpack: URLs, opening a new PulsarPackConnection for each that reads an entry from a
 * pack in the repository directory.
 */
package sun.net.www.protocol.pulsarpack;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Custom protocol handler for pulsarpack: URLs.
 *
 */
public class Handler extends URLStreamHandler
{
    @Override
    protected URLConnection openConnection(URL i_url) throws IOException 
    {
        return new PulsarPackConnection(i_url);
    }
}
