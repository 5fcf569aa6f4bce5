package se.zenlemex.pulsar.launcher.exported;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryUtil 
{
    private static final Logger logger = LoggerFactory.getLogger(RepositoryUtil.class);
    
    /**
     * Evaluates/processes a repository reference and returns it as URL, relative to the supplied repository directory
     * if it is not already a URL.
     * 
     * Tests if the reference is a URL (i.e. starts with a lowercase scheme followed by ':') or an already absolute path.
     * If not absolute then it is resolved against the repository directory.
     * 
     * @param l_repositoryDir Directory of repository, to be root for relative adresses
     * @param i_repositoryReference reference to be processed ('~' is replaced by the user's home directory)
     * @return processed URL, or null if it could not be created
     */
    public static URL processRepositoryURL(File l_repositoryDir, String i_repositoryReference)
    {
        /*
         * A lowercase scheme prefix followed by ':' means this already is an absolute URL.
         */
        try
        {
            // Only lowercase schemes count, so a Windows path such as "C:\repo" takes the file
            // branch instead of becoming a URL with scheme "c".
            if (i_repositoryReference.matches("^[a-z]+:.*"))
            {
                return new URL(i_repositoryReference);
            }
            else
            {
                // Every '~' is replaced, not only a leading one, and backslashes become slashes
                // before the path is built, so "~\repo" becomes "<home>/repo".
                String l_processedReference = i_repositoryReference.replace("~", System.getProperty("user.home")).replace('\\', '/');
                File l_repositoryFile = new File(l_processedReference);
                if (!l_repositoryFile.isAbsolute())
                {
                    // Relative references resolve against the repository directory, not the
                    // working directory.
                    l_repositoryFile = new File(l_repositoryDir, l_processedReference);
                }
                // normalize() folds "." and ".." segments, so "a/../b.jar" becomes ".../b.jar".
                return l_repositoryFile.toURI().normalize().toURL();
            }
        }
        catch (MalformedURLException mue)
        {
            // A null return makes the caller skip this link instead of failing the scan.
            logger.warn("[processRepositoryURL] failed to process repository file URL: {} ({})", i_repositoryReference, mue);
            return null;
        }
    }
    
    /**
     * Returns, for the configured Pulsar/repository directory, the list of repository URIs created from files ending in .pulsarlink or .pulsar
     */
    public static List<String> scanForPulsarPackRepositoriesAndLinks(File l_repositoryDir)
    {
        List<String> l_foundRepositoryURIs = new ArrayList<String>();
        File[] l_packages = l_repositoryDir.listFiles((dir, name) -> name.endsWith(Constants.PULSAR_EXT));
        // listFiles returns null if the directory is missing or unreadable: nothing is found there
        if (l_packages == null)
        {
            return l_foundRepositoryURIs;
        }
        for (File p : l_packages)
        {
            // Gives "pulsarpack:/name.pulsar!/"; the empty entry after "!/" makes the connection
            // serve the pack's default resource.
            l_foundRepositoryURIs.add(Constants.PULSARPACK_URLPROTOCOL + ":/" + p.getName() + "!/");
        }
        File[] l_links = l_repositoryDir.listFiles((dir, name) -> name.endsWith(Constants.PULSARLINK_EXT));
        for (File l : l_links)
        {
            BufferedReader l_reader = null;
            try
            {
                l_reader = new BufferedReader(new FileReader(l));
                // Only the first line of a link file is read; an empty or blank first line adds
                // nothing.
                String l_line = l_reader.readLine();
                if (l_line != null)
                {
                    l_line = l_line.trim();
                    if (l_line.length() > 0)
                    {
                        URL l_repositoryURL = processRepositoryURL(l_repositoryDir, l_line);
                        if (l_repositoryURL != null)
                        {
                            l_foundRepositoryURIs.add(l_repositoryURL.toExternalForm());
                        }
                    }
                }
            }
            catch (Exception e) 
            {
                logger.warn("[updateRepositoryPacksAndLinks] failed to parse pulsarlink file: {}, {}", l, e);
            }
            finally 
            {
                if (l_reader != null) 
                {
                    try 
                    {
                        l_reader.close();
                    } catch (IOException ignoreme) { }
                }
            }        
        }
        return l_foundRepositoryURIs;
    }

    /**
     * Tests if repository URL is available/readable.
     * 
     * @param i_repositoryURI
     * @return true if repository URI/URL is readable, false if not
     */
    public static boolean isAvailable(String i_repositoryURI)
    {
        try
        {
            URL l_url = new URL(i_repositoryURI);
            // Opening and closing a stream is the whole check; no content is read.
            try(InputStream l_stream = l_url.openStream())
            {
                logger.trace("[isAvailable] AVAILABLE {}", i_repositoryURI);
                return true;
            }
            catch (Throwable t)
            {
                logger.debug("[isAvailable] currently can't read from {}: {}", l_url.toString(), t);
            }            
        } 
        catch (MalformedURLException e1) 
        {
            logger.warn("[isAvailable] repository URI/URL is malformed: {}, {}", i_repositoryURI, e1.toString());
        }
        logger.trace("[isAvailable] UNAVAILABLE {}", i_repositoryURI);
        return false;
    }
}
