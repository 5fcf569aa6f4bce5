package se.zenlemex.pulsar.module.boot;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;

/**
 * Test helper: an embedded Felix framework, manifest-only bundles and OBR repository files.
 */
public final class OsgiTestSupport {

    private OsgiTestSupport() {
    }

    /** Starts a Felix framework with its storage under the given folder and the given properties (key, value...). */
    public static Framework startFramework(Path i_storage, String... i_properties) throws BundleException {
        Map<String, String> l_properties = new HashMap<>();
        l_properties.put("org.osgi.framework.storage", i_storage.toString());
        // Clears the storage on first init, so a reused folder brings back no bundles from an
        // earlier run.
        l_properties.put("org.osgi.framework.storage.clean", "onFirstInit");
        // Pairs are read two at a time; an odd count throws at the last key. Pairs are put last,
        // so they can override the storage keys.
        for (int i = 0; i < i_properties.length; i += 2) {
            l_properties.put(i_properties[i], i_properties[i + 1]);
        }
        Framework l_framework = new FrameworkFactory().newFramework(l_properties);
        l_framework.start();
        return l_framework;
    }

    /** Writes a bundle jar holding only a manifest; headers are given as name, value pairs. */
    public static File bundle(Path i_file, String i_symbolicName, String i_version, String... i_headers) throws IOException {
        Manifest l_manifest = new Manifest();
        Attributes l_attributes = l_manifest.getMainAttributes();
        // Without Manifest-Version, java.util.jar writes none of the main attributes and the jar
        // carries no bundle headers.
        l_attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Marks an R4 manifest; without it the framework reads the headers under the older rules.
        l_attributes.putValue("Bundle-ManifestVersion", "2");
        l_attributes.putValue("Bundle-SymbolicName", i_symbolicName);
        l_attributes.putValue("Bundle-Version", i_version);
        for (int i = 0; i < i_headers.length; i += 2) {
            // Later pairs replace earlier ones with the same header name.
            l_attributes.putValue(i_headers[i], i_headers[i + 1]);
        }
        Files.createDirectories(i_file.getParent());
        // JarOutputStream writes the manifest in its constructor; closing the stream finishes the
        // jar.
        try (OutputStream l_out = new JarOutputStream(Files.newOutputStream(i_file), l_manifest)) {
            // the manifest is all there is
        }
        return i_file.toFile();
    }

    /**
     * Writes the bundle of a module into {@code bundles/} of a repository folder and returns its
     * repository.xml resource; the module exports a package of its own name and may import one. It
     * carries a Pulsar-ModuleVersion header so the boot logs its lifecycle; more headers are given
     * as name, value pairs.
     */
    public static String module(Path i_repositoryDir, String i_name, String i_version, String i_importPackage,
                                String... i_headers) throws IOException {
        // Relative to repository.xml; the repository admin resolves it against the repository URL.
        // Example: b 1.0.0 gives bundles/b-1.0.0.jar.
        String l_uri = "bundles/" + i_name + "-" + i_version + ".jar";
        List<String> l_headers = new ArrayList<>(Arrays.asList(i_headers));
        // Added after the extra headers, so an extra Export-Package or Pulsar-ModuleVersion is
        // overwritten.
        l_headers.addAll(Arrays.asList("Export-Package", i_name + ";version=" + i_version, "Pulsar-ModuleVersion", i_version));
        if (i_importPackage != null) {
            l_headers.addAll(Arrays.asList("Import-Package", i_importPackage));
        }
        bundle(i_repositoryDir.resolve(l_uri), i_name, i_version, l_headers.toArray(new String[0]));
        // The XML has to match the manifest, since the resolver reads only the XML and the
        // framework only the jar. Values are not escaped, so names must hold no quotes or '<'.
        return "<resource id=\"" + i_name + "/" + i_version + "\" symbolicname=\"" + i_name + "\" version=\"" + i_version
               + "\" uri=\"" + l_uri + "\">"
               + "<capability name=\"bundle\"><p n=\"symbolicname\" v=\"" + i_name + "\"/><p n=\"version\" t=\"version\" v=\""
               + i_version + "\"/><p n=\"manifestversion\" v=\"2\"/></capability>"
               + "<capability name=\"package\"><p n=\"package\" v=\"" + i_name + "\"/><p n=\"version\" t=\"version\" v=\""
               + i_version + "\"/></capability>"
               + (i_importPackage == null ? "" : "<require name=\"package\" filter=\"(package=" + i_importPackage
                       + ")\" extend=\"false\" multiple=\"false\" optional=\"false\">Import package " + i_importPackage + "</require>")
               + "</resource>";
    }

    /** Writes repository.xml with the given resources and returns its URL. */
    public static String repository(Path i_repositoryDir, String... i_resources) throws IOException {
        // Overwrites any earlier repository.xml, which is how a test adds a version and packs
        // again.
        Path l_file = i_repositoryDir.resolve("repository.xml");
        Files.createDirectories(i_repositoryDir);
        Files.write(l_file, ("<repository name=\"test\">" + String.join("", i_resources) + "</repository>")
                .getBytes(StandardCharsets.UTF_8));
        // A file: URI, as addRepository and obr.repository.url take it.
        return l_file.toUri().toString();
    }
}
