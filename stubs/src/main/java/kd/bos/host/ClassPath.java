/*
 * Part of the host stand-in: lists the resources under a classpath folder, from class folders and
 * jars alike, as the host does to find its schema scripts and API controllers.
 */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

public class ClassPath {

    private ClassPath() {
    }

    /** The names ("folder/.../name.suffix") of the resources under the folder with the suffix, sorted. */
    public static Set<String> list(String folder, String suffix) throws IOException, URISyntaxException {
        Set<String> names = new TreeSet<>();
        for (URL url : Collections.list(ClassPath.class.getClassLoader().getResources(folder))) {
            if ("jar".equals(url.getProtocol())) {
                for (JarEntry entry : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                    if (entry.getName().startsWith(folder + "/") && entry.getName().endsWith(suffix)) {
                        names.add(entry.getName());
                    }
                }
            } else {
                Path root = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(f -> f.toString().endsWith(suffix))
                        .forEach(f -> names.add(folder + "/" + root.relativize(f).toString().replace(File.separatorChar, '/')));
                }
            }
        }
        return names;
    }
}
