/*
 * Reads a comma-separated model file and groups the jar and directory modules it lists under the
 * Primordial, Extension and Application loaders, in the order the loaders first appear. read is
 * the only way to build a container; getLoaders and getModules then query the resulting map.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import com.ibm.wala.classLoader.JarFileModule;

/**
 * The modules of each class loader, as named by the model file of CallGraphExporter.writeModelFile.
 */
public final class ModuleContainer {

    private static final ClassLoaderReference[] LOADERS = {ClassLoaderReference.PRIMORDIAL, ClassLoaderReference.EXTENSION, ClassLoaderReference.APPLICATION};

    private final Map<ClassLoaderReference, List<Object>> modules = new LinkedHashMap<>();

    private ModuleContainer() {
    }

    /**
     * Reads lines "Loader,Java,kind,path". A jarFile becomes a JarFileModule and a binaryDir a
     * File; stdlib lines and missing files add nothing.
     */
    public static ModuleContainer read(String callGraphModelFile) throws IOException {
        ModuleContainer container = new ModuleContainer();
        for (String line : Files.readAllLines(Paths.get(callGraphModelFile))) {
            // The limit of 4 keeps any commas of the path in the last field; e.g.
            // "Application,Java,jarFile,/x/a,b.jar" gives the path "/x/a,b.jar". Lines with fewer
            // fields match no loader and are skipped, and the second field is never checked.
            String[] fields = line.split(",", 4);
            for (ClassLoaderReference loader : LOADERS) {
                if (fields.length == 4 && loader.name.equals(fields[0])) {
                    // The loader is registered as soon as a line names it, even when its file is
                    // then skipped, so getLoaders can list a loader whose getModules is empty.
                    List<Object> loaderModules = container.modules.computeIfAbsent(loader, l -> new ArrayList<>());
                    File file = new File(fields[3]);
                    if ("jarFile".equals(fields[2]) && file.isFile()) {
                        loaderModules.add(new JarFileModule(new JarFile(file)));
                    } else if ("binaryDir".equals(fields[2]) && file.isDirectory()) {
                        loaderModules.add(file);
                    }
                }
            }
        }
        return container;
    }

    public Collection<ClassLoaderReference> getLoaders() {
        return modules.keySet();
    }

    public Collection<Object> getModules(ClassLoaderReference loader) {
        // A loader that was never registered gets a fresh empty list on each call, so adding to
        // that list stores nothing.
        return modules.getOrDefault(loader, new ArrayList<>());
    }
}
