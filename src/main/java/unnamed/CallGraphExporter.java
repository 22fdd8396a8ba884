/*
 * Writes the analysis-scope model file that lists extension jars and the application jar or class
 * directory. It also closes the jar files held by a module container and exports a call graph as a
 * dot file with primordial lines removed. Instances implement ConstraintFactory: they resolve
 * classes through the scope's class resolver and build class, indexed, constant, parameter and
 * metadata constraints. The last two are delegated to a CallSiteFactory built from the same scope
 * and hierarchy.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import com.ibm.wala.classLoader.JarFileModule;

import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;

public final class CallGraphExporter implements ConstraintFactory {
    private final AnalysisScope scope;
    private final ClassHierarchy classHierarchy;
    private final CallSiteFactory factory;

    @SneakyThrows
    public static Set<Path> writeModelFile(String classPath, String rt, String callGraphModelFile, Set<String> analysisLibExtensionsName) {
        Set<Path> classPaths = new HashSet<>();
        StringBuilder model = new StringBuilder();
        model.append("Primordial,Java,stdlib,none\r\n")
                .append("Primordial,Java,jarFile,primordial.jar.model\r\n");

        // Splits on the platform path separator, ':' on Unix and ';' on Windows.
        String[] classPathArray = classPath.split(String.valueOf(File.pathSeparatorChar));

        // class path jars named in the extension set are added as extensions
        addExtensionJars(rt, analysisLibExtensionsName, model, classPathArray, classPaths);

        if (Files.isRegularFile(Paths.get(rt)) && rt.endsWith(".jar")) {
            // A regular file ending in .jar is listed as a jar, anything else as a binary
            // directory. No line break follows this entry, so it has to be the model's last line.
            appendEntry(model, "Application,Java,jarFile,", Paths.get(rt), classPaths, false);
            classPaths.add(Paths.get(rt));
        } else {
            appendEntry(model, "Application,Java,binaryDir,", Paths.get(rt), classPaths, false);
            classPaths.add(Paths.get(rt));
        }

        try(BufferedWriter writer = Files.newBufferedWriter(Paths.get(callGraphModelFile))) {

            writer.write(model.toString());
        }
        return classPaths;
    }


    public static void addExtensionJars(String rt, Set<String> analysisLibExtensionsName, StringBuilder model, String[] classPathArray, Set<Path> classPaths) {
        for (String classPathElement : classPathArray) {
            File cpFile = new File(classPathElement);

            // Matching is a substring test on the set's string form, so a jar counts when its file
            // name occurs anywhere in text such as "[a.jar, b.jar]". Directories, missing paths
            // and jars whose name appears in rt are skipped.
            if (analysisLibExtensionsName.toString().contains(cpFile.getName()) && Files.isRegularFile(Paths.get(classPathElement))) {
                Path path = Paths.get(classPathElement);
                if (!rt.contains(path.getFileName().toString())) {
                    appendEntry(model, "Extension,Java,jarFile,", path, classPaths, true);
                }
            }
        }
    }

    /**
     * Adds the path to the returned set as a side effect; newLine decides whether a CRLF ends the
     * entry.
     */
    private static void appendEntry(StringBuilder model, String prefix, Path classPathPath, Set<Path> classPaths, boolean newLine) {
        classPaths.add(classPathPath);
        model.append(prefix).append(classPathPath);
        if (newLine) {
            model.append("\r\n");
        }
    }

    /**
     * Gathers the JarFileModules of every loader and closes each one, counting successes for the
     * log. A null container is ignored.
     */
    public static void closeAllJars(ModuleContainer moduleContainer) {
        if(moduleContainer == null) {
            return;
        }
        int filesClosed = 0;
        List<JarFileModule> jarModules = moduleContainer.getLoaders().stream()
                .map(moduleContainer::getModules)
                .flatMap(Collection::stream)
                .filter(m -> m instanceof JarFileModule)
                .map(m -> (JarFileModule) m)
                .collect(Collectors.toList());

        for (JarFileModule jar : jarModules) {
            if (closeJar(jar)) filesClosed++;
        }

        ViaLogger.getInstance().log("Closed " + filesClosed + " jars out of " + jarModules.size() + " jars.");
    }

    /**
     * Any exception is logged and reported as false, so one failing jar does not stop the others
     * from closing.
     */
    private static boolean closeJar(JarFileModule jar) {
        try {
            jar.getJarFile().close();
        } catch (Exception e) {
            ViaLogger.getInstance().log("could not close jar file, Message:" + e);
            return false;
        }
        return true;
    }


    /**
     * Checks if the method's declaring class is loaded by the primordial class loader
     *
     * @param entryPoint method to check
     */
    public static boolean isPrimordial(JavaMethod entryPoint) {
        // Compares the declaring class's loader name with the primordial loader name.
        return entryPoint.getDeclaringClass().getClassLoader().getName().equals(ClassLoaderReference.PRIMORDIAL.name);
    }

    // drops every line of the dot output that mentions Primordial
    private static String toDotWithoutPrimordial(CallGraphView callGraph) {
        String dot = DotGraphWriter.toDot(callGraph, "dotGraphWithoutPrimordial");
        // Filtering works on text, so every line that contains the word is dropped, whether it is
        // a node or an edge line.
        String[] lines = dot.split("\n");
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (!line.contains("Primordial")) {
                sb.append(line).append("\n");
            }
        }

        return sb.toString();
    }

    @SneakyThrows
    public static void exportCallGraph(AnalysisLibVulnerability vulnerability, String methodSignature, CallGraphView callGraphScope, AnalysisOptions config) {
        ViaLogger.getInstance().log("done callGraph for entryClass: " + methodSignature);

        if (config.exportDotGraphs) {
            // A file is written only when dot export is enabled; its name joins the output
            // directory, the vulnerability id and the method signature.
            String dotFilePath = config.outputDir + File.separator + "call_graph_" + vulnerability.getVulnerability() + "_" + methodSignature + " .dot";
            String dot = toDotWithoutPrimordial(callGraphScope);
            try(BufferedWriter writer = Files.newBufferedWriter(Paths.get(dotFilePath))) {
                writer.write(dot);
            }
        }
    }

    public CallGraphExporter(AnalysisScope scope, ClassHierarchy classHierarchy) {
        this.scope = scope;
        this.classHierarchy = classHierarchy;
        this.factory = new CallSiteFactory(scope, classHierarchy);
    }

    @Override
    public final Constraint createConstraint(CGNode n, CallContext context) {
        // An unresolved class gives a null constraint. For reflective contexts, the rewritten node
        // replaces the original whenever the rewriter returns one.
        JavaClass klass = this.scope.classResolver.resolve(n, context);
        if (klass == null) {
            return null;
        } else {
            if (n.getContext() instanceof ReflectiveKey) {
                CGNode replacement = ReflectionRewriter.rewrite(n.getMethod(), n.getContext());
                if (replacement != null) {
                    return new ClassConstraint(replacement, klass);
                }
            }
            return new ClassConstraint(n, klass);
        }
    }

    @Override
    public final Constraint createIndexedConstraint(CGNode n, CallContext context, int index) {
        // The resolver result is cast to ResolvedClass, so any non-null result must be of that
        // type.
        ResolvedClass resolvedClass = (ResolvedClass) this.scope.classResolver.resolve(n, context);
        if (resolvedClass == null) {
            return null;
        } else {
            return new IndexedConstraint(n, context, resolvedClass, index);
        }
    }

    @Override
    public final <T> Constraint createConstantConstraint(TypeReference key, T instance) {
        // distinguishInstances chooses a constraint per object over one per looked-up type.
        if (this.scope.distinguishInstances) {
            return new ObjectConstraint<>(instance, classHierarchy.lookupClass(key));
        } else {
            return new TypeConstraint(classHierarchy.lookupClass(key));
        }
    }

    @Override
    public final Constraint createParameterConstraint(CGNode n, ParameterContext context, TypeReference declaredTarget) {
        return factory.createParameterConstraint(n, context, declaredTarget);
    }

    @Override
    public final Constraint createMetadataConstraint(Object method, TypeReference declaredTarget) {
        return factory.createMetadataConstraint(method, declaredTarget);
    }
}
