// Stand-in for the game's pack resource manager, which is not served here: the files under data/ (or assets/)
// of every classpath root, each root counted as a pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public class ClasspathResourceManager implements ResourceManager {
    private final Map<ResourceLocation, List<Resource>> files = new TreeMap<>();

    public ClasspathResourceManager(String type) {
        try {
            Enumeration<URL> roots = ClasspathResourceManager.class.getClassLoader().getResources(type);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    String pack = connection.getJarFileURL().getPath();
                    try (JarFile jar = connection.getJarFile()) {
                        for (var e : jar.stream().filter(e -> !e.isDirectory() && e.getName().startsWith(type + "/")).toList()) {
                            add(pack, e.getName().substring(type.length() + 1), new URL(root, "/" + e.getName()));
                        }
                    }
                } else if (root.getProtocol().equals("file")) {
                    Path dir = Path.of(root.toURI());
                    try (Stream<Path> walk = Files.walk(dir)) {
                        for (Path p : walk.filter(Files::isRegularFile).toList()) {
                            add(dir.getParent().toString(), dir.relativize(p).toString().replace('\\', '/'), p.toUri().toURL());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The classpath's packs, then the world's: each folder in packs, above them. */
    public ClasspathResourceManager(String type, Path packs) {
        this(type);
        try (Stream<Path> walk = Files.isDirectory(packs) ? Files.walk(packs) : Stream.empty()) {
            // World packs stack in the sorted order of their folder names, not in the order of the
            // game's enabled-pack list.
            for (Path p : walk.filter(Files::isRegularFile).sorted().toList()) {
                Path name = packs.relativize(p);
                // Only unzipped packs are read: a file must lie at pack/type/namespace/path, so a
                // zip directly in packs is skipped, though the game reads zipped world packs.
                if (name.getNameCount() > 3 && name.getName(1).toString().equals(type)) {
                    add(name.getName(0).toString(), name.subpath(2, name.getNameCount()).toString().replace('\\', '/'),
                            p.toUri().toURL());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void add(String pack, String name, URL url) throws MalformedURLException {
        int slash = name.indexOf('/');
        ResourceLocation id = slash < 0 ? null : ResourceLocation.tryParse(name.substring(0, slash) + ":" + name.substring(slash + 1));
        if (id != null) {
            files.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(pack, url));
        }
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation id) {
        return files.getOrDefault(id, List.of());
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        files.forEach((id, stack) -> {
            if (id.getPath().startsWith(path + "/") && filter.test(id)) {
                out.put(id, stack.getLast());
            }
        });
        return out;
    }
}
