/*
 * Locates launcher resources first on the file system, relative to a base directory, and then in
 * the classpath or the launcher's own jar. getResource returns a single URL, trying a readable
 * file first and then the class loader. listResources walks a directory tree and then the entries
 * of the jar holding this class, collecting every path that the URLFilter accepts.
 */
package se.zenlemex.pulsar.launcher;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceUtil {

    private final static Logger logger = LoggerFactory.getLogger(ResourceUtil.class);

    public static URL getResource(File i_baseDir, String i_resourcePath) throws MalformedURLException {

        // If canonicalization fails, the base stays null and the path is resolved against the
        // working directory instead.
        File l_canonicalBaseDir = null;
        try {
            if (i_baseDir != null) {
                l_canonicalBaseDir = i_baseDir.getCanonicalFile();
            }
        } catch (IOException e) {
            logger.warn("[getResource] unable to convert directory to canonical path {}", i_baseDir);
        }

        File l_file = l_canonicalBaseDir != null ? new File(l_canonicalBaseDir, i_resourcePath) : new File(i_resourcePath);

        // first, try to load as file directly
        URL l_url;
        if (l_file.exists() && l_file.canRead()) {
            l_url = l_file.toURI().toURL();
        } else {
            // if not found, load from classpath/jar with class loader
            l_url = ResourceUtil.class.getClassLoader().getResource(i_resourcePath);
        }

        if (l_url != null) {
            logger.debug("[getResource] {} -> {} ", i_resourcePath, l_url);
        } else {
            logger.warn("[getResource] {} NOT FOUND", i_resourcePath);
        }

        return l_url;
    }

    /**
     * File-system matches, under the base directory, come before matches found in the launcher's
     * own jar.
     */
    public static URL[] listResources(File i_baseDir, String i_resourcePath, URLFilter i_filter) {
        final List<URL> l_urls = new ArrayList<>();

        // from file system
        addFileResources(new File(i_baseDir, i_resourcePath), i_filter, l_urls);

        // from jar file
        addJarResources(i_resourcePath, i_filter, l_urls);

        return l_urls.toArray(new URL[l_urls.size()]);
    }

    private static void addFileResources(File i_filePath, URLFilter i_filter, List<URL> o_urls) {
        if (i_filePath.exists() && i_filePath.isDirectory()) {
            final File[] l_files = i_filePath.listFiles(new FileFilter() {

                @Override
                public boolean accept(File i_pathName) {
                    // Directories always pass so the walk can descend into them. Only files are
                    // tested against the filter, using their full path string.
                    return i_pathName.isDirectory() || i_filter.accept(i_pathName.getPath());
                }
            });

            for (File f : l_files) {
                try {
                    if (f.isDirectory()) {
                        addFileResources(f, i_filter, o_urls);
                    } else {
                        logger.debug("[addFileResources] file: " + f.getAbsolutePath());
                        o_urls.add(f.toURI().toURL());
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Reads the code-source location of this class as a zip archive. Each entry whose name starts
     * with the path and passes the filter becomes a URL such as
     * "jar:file:/d/launcher.jar!/conf/a.properties". A read failure is logged at debug level and
     * the URLs collected so far are kept.
     */
    private static void addJarResources(String i_resourcePath, URLFilter i_filter, List<URL> o_urls) {

        final CodeSource l_currentSource = ResourceUtil.class.getProtectionDomain().getCodeSource();
        if (l_currentSource != null) {
            final URL l_currentJar = l_currentSource.getLocation();
            logger.debug("[addJarResources] jar url: " + l_currentJar.toString());

            ZipInputStream l_jarStream = null;
            try {
                l_jarStream = new ZipInputStream(l_currentJar.openStream());
                ZipEntry entry;
                while ((entry = l_jarStream.getNextEntry()) != null) {
                    // The prefix check is on the raw entry name, so "conf" also matches entries
                    // under "config/".
                    if (entry.getName().startsWith(i_resourcePath)) {
                        if (i_filter.accept(entry.getName())) {
                            final URL entryUrl = new URL("jar:" + l_currentJar.toString() + "!/" + entry.getName());

                            logger.debug("[addJarResources] " + i_resourcePath + " -> " + entryUrl.toString());
                            o_urls.add(entryUrl);
                        }
                    }

                    l_jarStream.closeEntry();
                }
            } catch (IOException e) {
                logger.debug("[addJarResources]", e);
            } finally {
                if (l_jarStream != null) {
                    try {
                        l_jarStream.close();
                    } catch (IOException e) {
                        logger.debug("[addJarResources]", e);
                    }
                }
            }
        }
    }

}
