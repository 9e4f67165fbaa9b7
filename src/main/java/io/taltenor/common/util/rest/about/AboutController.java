/*
 * Serves GET /about with the running application's name, version and build timestamp, plus
 * manifest main attributes from every META-INF/MANIFEST.MF the context class loader can see. The
 * application values are read from Spring environment properties once, at construction. The
 * constructor also reads each manifest through scanResource and keeps the raw attributes keyed by
 * URL; a manifest that fails to load is logged and left out. Each request passes that map through
 * getCleanManifests. It keeps only resources whose short name is in ALLOWED_RESOURCES and, within
 * those, only attributes named in ALLOWED_ATTRIBUTES.
 */
package io.taltenor.common.util.rest.about;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Slf4j
public class AboutController {
    /**
     * Entries are lowercased here and cleanResourceUrl lowercases the candidate before the lookup,
     * so matching ignores case; a resource's short name must equal the single stored text for its
     * manifest to be reported.
     */
    private static final Set<String> ALLOWED_RESOURCES = // note: case ignore!
            new HashSet<>(Arrays.asList(
                    "no resources allowed at the moment."
            )).stream().map(String::toLowerCase).collect(Collectors.toSet());

    /**
     * Whitelist of main-attribute names copied into the response; any other attribute stays in
     * memory but cleanAttributes never returns it.
     */
    private static final Set<String> ALLOWED_ATTRIBUTES = // note: case ignore!
            new HashSet<>(Arrays.asList(
                    // Title, version, and vendor specifications
                    "Implementation-Title",
                    "Implementation-Vendor",
                    "Implementation-Vendor-Id",
                    "Implementation-Version",
                    "Manifest-Version",
                    "Specification-Title",
                    "Specification-Vendor",
                    "Specification-Version")
            ).stream().map(String::toLowerCase).collect(Collectors.toSet());


    private final String applicationName;
    private final String buildVersion;
    private final String buildTimestamp;
    /**
     * Filled once in the constructor and only read afterwards; it holds every attribute, and
     * filtering is deferred to each request.
     */
    private final Map<URL, Attributes> manifestsByResource;


    @Autowired
    public AboutController(ApplicationContext context) throws IOException {
        manifestsByResource = new HashMap<>();

        // load all MANIFEST.MF files on the classpath
        Enumeration<URL> resourceUrls = Thread.currentThread().getContextClassLoader()
                .getResources("META-INF/MANIFEST.MF");
        while (resourceUrls.hasMoreElements()) {
            URL resourceUrl = resourceUrls.nextElement();
            try {
                // Any exception from scanResource lands in the catch below, so one bad entry does
                // not stop construction. That covers an unsupported protocol and a jar whose
                // getManifest returns null.
                manifestsByResource.put(resourceUrl, scanResource(resourceUrl));
            } catch (Exception e) {
                log.warn("Unable to load manifest information from resource {}  " +
                        "This will not affect client requests, but this resource will not be enumerated by " +
                        "the /about endpoint.", resourceUrl, e);
            }
        }


        // just pluck out the current application's info
        Environment environment = context.getEnvironment();
        // getProperty returns null when a key is unset, and that null goes into the response
        // unchanged.
        this.applicationName = environment.getProperty("spring.application.name");
        this.buildVersion = environment.getProperty("build.project.version");
        this.buildTimestamp = environment.getProperty("build.timestamp");
    }

    /**
     * Reads the main attributes either through the jar's connection for a jar entry or from a
     * plain file stream for a classpath directory; both branches close their handle before
     * returning.
     */
    private static Attributes scanResource(URL resourceUrl) throws IOException {
        switch (resourceUrl.getProtocol()) {
            case "jar": {
                JarURLConnection jarURLConnection = (JarURLConnection) resourceUrl.openConnection();
                try (JarFile jarFile = jarURLConnection.getJarFile()) {
                    return jarFile.getManifest().getMainAttributes();
                }
            }
            case "file": {
                try (InputStream is = resourceUrl.openConnection().getInputStream()) {
                    return new Manifest(is).getMainAttributes();
                }
            }
            default:
                throw new IllegalArgumentException("Unsupported resource protocol: " + resourceUrl.getProtocol());
        }
    }

    @Value
    private static class ServerAboutResult {
        String applicationName;
        String buildVersion;
        String buildTimestamp;
        Map<?, ?> manifestsByResource;
    }


    /**
     * Builds a fresh result on every call, so the filtering is reapplied to the stored raw
     * attributes each time.
     */
    @GetMapping("/about")
    public ServerAboutResult getAbout() {
        return new ServerAboutResult(applicationName, buildVersion, buildTimestamp, getCleanManifests(manifestsByResource));
    }

    private Map<?, ?> getCleanManifests(Map<URL, Attributes> manifestsByResource) {
        Map<String, Map<String, String>> resourceManifestEntries = new HashMap<>();

        for (Map.Entry<URL, Attributes> entry : manifestsByResource.entrySet()) {
            // first, filter and format the resource
            String resource = cleanResourceUrl(entry.getKey());
            if (resource == null) {
                continue;
            }

            // next, filter and copy the attributes
            Map<String, String> manifestEntries = cleanAttributes(entry.getValue());

            // finally, stash the clean key/value pairs
            resourceManifestEntries.put(resource, manifestEntries);
        }

        return resourceManifestEntries;
    }

    /**
     * Reduces a manifest URL to its last path element. For example, jar path
     * 'file:/app/lib/foo.jar!/META-INF/MANIFEST.MF' is cut to 'file:/app/lib/foo.jar!/', loses '/'
     * and then '!', and ends as 'foo.jar'. A directory path '/app/classes/META-INF/MANIFEST.MF'
     * ends as 'classes'. Returns null unless that name is allowed.
     */
    private String cleanResourceUrl(URL key) {
        String name = key.getPath();

        // strip the META-INF portion
        int index = name.indexOf( "META-INF/MANIFEST.MF" );
        if( index != -1) {
            name = name.substring(0, index);
        }

        // strip up to two trailing markers
        if( name.endsWith("!") || name.endsWith("/") || name.endsWith( "#")){
            name = name.substring(0, name.length()-1);
        }
        if( name.endsWith("!") || name.endsWith("/") || name.endsWith( "#")){
            name = name.substring(0, name.length()-1);
        }

        // chop everything but the specific file/jar name
        index = name.lastIndexOf('/');
        if( index != -1){
            name = name.substring(index+1);
        }

        if( ALLOWED_RESOURCES.contains(name.toLowerCase())) {
            return name;
        }

        return null;
    }

    private Map<String, String> cleanAttributes(Attributes attributes) {
        Map<String, String> results = new HashMap<>();

        for (Object key : attributes.keySet()) {

            // Attributes keys are Attributes.Name objects, so toString gives the header name; the
            // lookup is lowercased while the output key keeps the manifest's original case.
            if (ALLOWED_ATTRIBUTES.contains(key.toString().toLowerCase())) {
                // String concatenation turns the stored value into a String for the response map.
                results.put(key.toString(), "" + attributes.get(key));
            }
        }

        return results;
    }

}
