package sun.net.www.protocol.pulsarpack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import se.zenlemex.pulsar.launcher.Launcher;

public class PulsarPackConnection extends URLConnection 
{
	
	private static final String DEFAULT_RESOURCE = "repository.xml";
	
	private final File  pack;
    private final String entry;

    /**
     * Constructs a URL connection to an entry inside a pack in the repository directory.
     *
     * @param i_url the URL to fetch, in the form pack!/entry.
     */
    protected PulsarPackConnection(URL i_url) throws IOException 
    {
    	super(i_url);
    	// "/app.pulsar!/lib/x.jar" splits into the pack "/app.pulsar" and the entry "lib/x.jar";
    	// with no "!/" there is one part.
    	String[] l_parts = url.getPath().split("!/");
    	
        File basePath = Launcher.getPulsarRepositoryDir(); 

        assert basePath != null;
        // An unusable path leaves all fields null, so getInputStream fails later instead of the
        // constructor failing now.
        if (l_parts.length == 0 || l_parts.length > 2)
        {
        	pack = null;
        	entry = null;
        }
        else 
        {
        	pack = new File(basePath, l_parts[0]);
        	entry = (l_parts.length > 1) ? l_parts[1] : DEFAULT_RESOURCE; 
        }
	}
    
    @Override
	public void connect() throws IOException 
	{
    }
    
    @Override
    public InputStream getInputStream() throws IOException 
    {
    	if (pack == null || entry == null)
    	{
    		throw new MalformedURLException();
    	}
    	
        // The jar is opened here, so a missing pack fails now, and it stays open until the
        // returned stream is closed.
        JarFile jarFile = new JarFile(pack);
        JarEntry l_entry = jarFile.getJarEntry(entry);
        if (l_entry == null)
        {
            jarFile.close();
            throw new FileNotFoundException(url.toString());
        }
        return new WrappedJarInputStream(jarFile.getInputStream(l_entry), jarFile);
    }
    
    @Override
    public long getLastModified() 
    {
        // 0 signals an unknown modification time, as URLConnection does.
        return pack != null ? pack.lastModified() : 0;
    }
    
    
    /**
     * Wrapper class to make sure jar file is closed when the underlying .jar input stream is closed.
     */
    private static class WrappedJarInputStream extends InputStream
    {
    	private final InputStream wrappedStream;
    	private final JarFile     jarFile;

    	private WrappedJarInputStream(InputStream i_wrappedStream, JarFile i_jarFile)
    	{
    		this.jarFile = i_jarFile;
    		this.wrappedStream = i_wrappedStream;
    	}

    	@Override
    	public int read() throws IOException 
    	{
    		return wrappedStream.read();
    	}

    	@Override
    	public void close() throws IOException 
    	{
    		try
    		{
    			wrappedStream.close();
    		}
    		finally
    		{
    			// In finally, so the jar is closed even if closing the entry stream throws.
    			jarFile.close();
    		}
    	}

    	@Override
    	public int available() throws IOException
    	{
    		return wrappedStream.available();
    	}

    	@Override
    	public synchronized void mark(int i_readlimit) 
    	{
    		wrappedStream.mark(i_readlimit);
    	}

    	@Override
    	public synchronized void reset() throws IOException 
    	{
    		wrappedStream.reset();
    	}

    	@Override
    	public boolean markSupported() 
    	{
    		return wrappedStream.markSupported();
    	}
    }
}
