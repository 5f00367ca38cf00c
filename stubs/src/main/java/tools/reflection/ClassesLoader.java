// Stand-in for the maker's tools library: loads, without initializing them, the application's classes.
package tools.reflection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class ClassesLoader {
    @NotNull
    private static final Logger log = Logger.getLogger(ClassesLoader.class);
    @NotNull
    private static volatile List<Class<?>> loaded = Collections.emptyList();
    private static volatile boolean isLoaded = false;

    private ClassesLoader() {
    }

    /** The class-path folders: the application's own classes, not the libraries' jars. */
    @NotNull
    public static List<String> getDefauldClassesPaths() {
        List<String> paths = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (new File(entry).isDirectory()) {
                paths.add(entry);
            }
        }
        return paths;
    }

    public static synchronized void loadClasses(@NotNull List<String> paths) {
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader loader = ClassesLoader.class.getClassLoader();
        for (String path : paths) {
            Path root = new File(path).toPath();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(file).toString();
                    if (!name.endsWith(".class") || name.endsWith("module-info.class")) {
                        continue;
                    }
                    String className = name.substring(0, name.length() - ".class".length())
                            .replace(File.separatorChar, '.');
                    try {
                        classes.add(Class.forName(className, false, loader));
                    } catch (ClassNotFoundException | LinkageError e) {
                        log.warn("can't load class " + className + ": " + e);
                    }
                }
            } catch (IOException e) {
                log.warn("can't read classes from " + path + ": " + e);
            }
        }
        classes.sort(Comparator.comparing(Class::getName));
        loaded = Collections.unmodifiableList(classes);
        isLoaded = true;
        log.info(classes.size() + " classes loaded");
    }

    /** The classes loaded last, loading the default paths when nothing was loaded yet. */
    @NotNull
    public static List<Class<?>> getLoadedClasses() {
        if (!isLoaded) {
            loadClasses(getDefauldClassesPaths());
        }
        return loaded;
    }
}
