/*
 * Builds call graphs over a small program that the static setup compiles at run time: SOURCE is
 * compiled, demo/Gone.class is deleted, the remaining classes are packed into a jar, and a model
 * file for that jar is written and read into one ModuleContainer and ClassHierarchy that most
 * tests share. The tests check the model file, method resolution, graph edges, caching by key, an
 * early-stop predicate, missing-class logging, the view adapter and dot export against that shared
 * hierarchy. The container's jars are closed once, after all tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import com.ibm.wala.classLoader.JarFileModule;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds call graphs over a few classes that the test compiles into a jar.
 */
class CallGraphTest {

    /**
     * Choosing Circle or Square on args.length makes both allocations reachable from main, so
     * Shape.area has two targets; countDown calls itself to give a self-edge; create calls
     * Class.newInstance for the reflection tests in ConstraintTest; UsesMissing calls Gone.go
     * twice, which after Gone.class is deleted gives two calls into a class that cannot load.
     */
    static final String SOURCE = "package demo;\n"
            + "public class App {\n"
            + "  public static void main(String[] args) {\n"
            + "    Shape shape = args.length > 0 ? new Circle() : new Square();\n"
            + "    System.out.println(shape.area() + countDown(3));\n"
            + "  }\n"
            + "  static int countDown(int n) { return n <= 0 ? 0 : countDown(n - 1); }\n"
            + "  static Object create(Class<?> type) throws Exception { return type.newInstance(); }\n"
            + "}\n"
            + "interface Shape { double area(); }\n"
            + "abstract class Base implements Shape { public abstract double area(); }\n"
            + "class Circle extends Base { public double area() { return Math.abs(-3.14); } }\n"
            + "class Square extends Base { public double area() { return 1; } }\n"
            + "class Gone { void go() {} }\n"
            + "class UsesMissing { void run(Gone gone) { gone.go(); gone.go(); } }\n";

    @TempDir
    static Path dir;
    static Path classes;
    static Path jar;
    static ModuleContainer container;
    static ClassHierarchy cha;

    /** Compiles SOURCE into dir/classes, without the class demo.Gone. */
    static Path compile(Path dir) throws Exception {
        Path source = Files.createDirectories(dir.resolve("src")).resolve("App.java");
        Files.writeString(source, SOURCE);
        Path classes = dir.resolve("classes");
        // Null streams make the compiler use the standard streams; -d writes each class under its
        // package path, so demo/Gone.class is where the next line expects it.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.toString());
        // Without Gone.class, UsesMissing refers to a class that cannot be loaded, which is what
        // findTargetMethods returning null and the logging test rely on.
        Files.delete(classes.resolve("demo/Gone.class"));
        return classes;
    }

    @BeforeAll
    static void compileIntoAJar() throws Exception {
        classes = compile(dir);
        jar = dir.resolve("app.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names are relative to the classes folder, e.g. demo/App.class, so paths in
                // the jar match package names; directories get no entries because of the filter
                // above.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString()));
                Files.copy(file, out);
            }
        }
        String model = dir.resolve("model.txt").toString();
        // The jar is both the class path and the application path and no extension names are
        // given, so per the first test the file is the two Primordial lines followed by
        // Application,Java,jarFile and the jar.
        CallGraphExporter.writeModelFile(jar.toString(), jar.toString(), model, Set.of());
        container = ModuleContainer.read(model);
        cha = ClassHierarchy.make(container);
    }

    @AfterAll
    static void close() {
        // Closes the jar files the shared container opened; the test at 118 shows a closed jar
        // throws when read afterwards.
        CallGraphExporter.closeAllJars(container);
    }

    static MethodNode node(String className, String methodName) {
        return new MethodNode(new ClassName(className), methodName);
    }

    /**
     * Turns each edge into "source -> target" text from the nodes' string forms, so assertions
     * compare plain string sets.
     */
    static Set<String> edges(CallGraph graph) {
        return graph.edgeSet().stream().map(e -> graph.getEdgeSource(e) + " -> " + graph.getEdgeTarget(e)).collect(Collectors.toSet());
    }

    @Test
    void writeModelFileListsJarsFoldersAndExtensions() throws Exception {
        // An empty file; it is listed as Extension only because its file name is in the extension
        // set passed below.
        Path ext = Files.createFile(dir.resolve("ext-lib.jar"));
        Path model = dir.resolve("model-ext.txt");
        Set<Path> paths = CallGraphExporter.writeModelFile(ext + File.pathSeparator + jar, jar.toString(), model.toString(), Set.of("ext-lib.jar"));
        // Order is fixed: the two Primordial lines, then extensions, then the application.
        assertEquals(List.of("Primordial,Java,stdlib,none", "Primordial,Java,jarFile,primordial.jar.model",
                "Extension,Java,jarFile," + ext, "Application,Java,jarFile," + jar), Files.readAllLines(model));
        assertEquals(Set.of(ext, jar), paths);

        // When the application path is a directory the kind becomes binaryDir; index 2 is the
        // first line after the two Primordial ones.
        CallGraphExporter.writeModelFile(jar.toString(), classes.toString(), model.toString(), Set.of());
        assertEquals("Application,Java,binaryDir," + classes, Files.readAllLines(model).get(2));
        assertEquals(List.of(classes.toFile()), List.copyOf(ModuleContainer.read(model.toString()).getModules(ClassLoaderReference.APPLICATION)));
    }

    @Test
    void modelFileLoadsTheApplicationAndClosesItsJars() throws Exception {
        // A separate container, so closing its jars leaves the shared one open for other tests.
        ModuleContainer own = ModuleContainer.read(dir.resolve("model.txt").toString());
        JarFileModule module = (JarFileModule) own.getModules(ClassLoaderReference.APPLICATION).iterator().next();
        JavaClass app = ClassHierarchy.make(own).lookupClass(TypeReference.of(ClassLoaderReference.APPLICATION, TypeName.of("demo.App")));
        assertSame(ClassLoaderReference.APPLICATION, app.getClassLoader());
        CallGraphExporter.closeAllJars(own);
        // A closed java.util.jar.JarFile throws IllegalStateException on entries(), which proves
        // closeAllJars closed this module's jar.
        assertThrows(IllegalStateException.class, () -> module.getJarFile().entries());
    }

    @Test
    void methodResolverFindsMethodsAndTargets() {
        // A bare method name is enough for findMethod to find countDown(I)I.
        JavaMethod countDown = MethodResolver.findMethod(node("demo.App", "countDown"), cha);
        assertEquals("demo.App.countDown(I)I", countDown.getSignature());
        assertEquals(node("demo.App", "countDown"), MethodResolver.toMethodNode(countDown.getReference()));
        // expandMethods turns the bare name into one with parameter descriptors and no return
        // type, e.g. main([Ljava/lang/String;).
        assertEquals(node("demo.App", "main([Ljava/lang/String;)"),
                MethodResolver.expandMethods(node("demo.App", "main"), cha).iterator().next().getFirst());
        // The interface method resolves to the two concrete overrides; abstract Base.area is not
        // among them.
        assertEquals(Set.of("demo.Circle.area()D", "demo.Square.area()D"), MethodResolver.findTargetMethods(node("demo.Shape", "area()"), cha)
                .stream().map(JavaMethod::getSignature).collect(Collectors.toSet()));
        // An unloadable class gives null rather than an empty collection.
        assertNull(MethodResolver.findTargetMethods(node("demo.Gone", "go()"), cha));
        assertTrue(MethodResolver.isInClassLoader(countDown.getReference(), ClassLoaderReference.APPLICATION));
        assertFalse(CallGraphExporter.isPrimordial(countDown));
        assertTrue(CallGraphExporter.isPrimordial(MethodResolver.findMethod(node("java.lang.Math", "abs(D)"), cha)));
    }

    @Test
    void callGraphReachesImplementationsAndStopsAtTheJdk() {
        CallGraph graph = new CallGraphBuilder().getCallGraph("main", Set.of(node("demo.App", "main")), cha);
        String main = "demo.App::main([Ljava/lang/String;)";
        // Object.<init>, Math.abs and println appear only as targets with no outgoing edges, so
        // JDK methods are not expanded; App.<init> is absent because main never creates an App.
        assertEquals(Set.of(main + " -> demo.Circle::<init>()", main + " -> demo.Square::<init>()",
                main + " -> demo.Circle::area()", main + " -> demo.Square::area()", main + " -> demo.App::countDown(I)",
                main + " -> java.io.PrintStream::println(D)", "demo.Circle::<init>() -> demo.Base::<init>()",
                "demo.Square::<init>() -> demo.Base::<init>()", "demo.Base::<init>() -> java.lang.Object::<init>()",
                "demo.Circle::area() -> java.lang.Math::abs(D)", "demo.App::countDown(I) -> demo.App::countDown(I)"), edges(graph));
    }

    @Test
    void callGraphsAreCachedByKeyAndTheEldestIsEvicted() {
        CallGraphBuilder builder = new CallGraphBuilder();
        Set<MethodNode> entry = Set.of(node("demo.App", "countDown"));
        CallGraph first = builder.getCallGraph("first", entry, cha);
        // The key alone decides the cache hit: an empty entry set still returns the graph built
        // for "first".
        assertSame(first, builder.getCallGraph("first", Set.of(), cha));
        // After 20 more keys "first" has been dropped, so the cache holds at most 20 graphs.
        for (int i = 0; i < 20; i++) {
            builder.getCallGraph("key" + i, entry, cha);
        }
        assertNotSame(first, builder.getCallGraph("first", entry, cha));
    }

    @Test
    void terminationPredicateStopsTheBuild() {
        CallGraphBuilder builder = new CallGraphBuilder();
        // The predicate becomes true once a node is being processed; the 6 expected edges are
        // exactly main's outgoing edges in the full graph, so the build stops before any callee of
        // main is expanded.
        builder.terminationPredicate = state -> state.current != null;
        Set<String> edges = edges(builder.getCallGraph("main", Set.of(node("demo.App", "main")), cha));
        assertEquals(6, edges.size());
        assertTrue(edges.stream().allMatch(e -> e.startsWith("demo.App::main")));
    }

    @Test
    void missingClassIsLoggedOnceAndHasNoTarget() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush, so each message is in the buffer by the time it is read.
        System.setErr(new PrintStream(log, true));
        CallGraph graph;
        try {
            graph = new CallGraphBuilder().getCallGraph("missing", Set.of(node("demo.UsesMissing", "run")), cha);
        } finally {
            // Restoring in finally keeps System.err intact even if the build throws.
            System.setErr(err);
        }
        assertTrue(graph.edgeSet().isEmpty());
        // The -1 limit keeps a trailing empty piece, so pieces minus one counts the message even
        // at the very end; two calls to gone.go() yield one message.
        assertEquals(1, log.toString().split("failed to load class - demo.Gone", -1).length - 1);
    }

    @Test
    void viewAdapterReadsTheGraph() {
        CallGraph graph = new CallGraphBuilder().getCallGraph("main", Set.of(node("demo.App", "main")), cha);
        CallGraphViewAdapter view = new CallGraphViewAdapter(graph, graph);
        MethodNode main = graph.entryPoints.iterator().next();
        assertEquals(List.of(main), List.copyOf(view.getEntrypointNodes()));
        CallSite areaSite = main.callSites.stream().filter(s -> s.declaredTarget.getName().equals("area")).findFirst().get();
        // The view gives both overrides as targets of main's area call site.
        assertEquals(Set.of(node("demo.Circle", "area()"), node("demo.Square", "area()")), view.getPossibleTargets(main, areaSite));
        List<Object> successors = new ArrayList<>();
        view.getSuccNodes(main).forEachRemaining(successors::add);
        // Matches the 6 outgoing edges main has in the full graph.
        assertEquals(6, successors.size());
        List<CGNode> nodes = new ArrayList<>();
        view.forEach(nodes::add);
        assertEquals(graph.vertexSet(), Set.copyOf(nodes));
    }

    @Test
    void exportWritesADotFileWithoutTheJdk() throws Exception {
        CallGraph graph = new CallGraphBuilder().getCallGraph("main", Set.of(node("demo.App", "main")), cha);
        // exportDotGraphs starts false, so the first export writes nothing.
        AnalysisOptions options = new AnalysisOptions();
        options.outputDir = Files.createDirectories(dir.resolve("dot")).toString();
        AnalysisLibVulnerability vulnerability = new AnalysisLibVulnerability("CVE-1");
        CallGraphExporter.exportCallGraph(vulnerability, "demo.App.main", new CallGraphViewAdapter(graph, graph), options);
        assertEquals(0, dir.resolve("dot").toFile().list().length);

        options.exportDotGraphs = true;
        CallGraphExporter.exportCallGraph(vulnerability, "demo.App.main", new CallGraphViewAdapter(graph, graph), options);
        String dot = Files.readString(dir.resolve("dot").toFile().listFiles()[0].toPath());
        // Node labels are prefixed with the loader name, and countDown's self-edge is kept.
        assertTrue(dot.startsWith("digraph {") && dot.contains("\"Application demo.App::countDown(I)\" -> \"Application demo.App::countDown(I)\""));
        // Primordial nodes, including the println target, are left out of the file.
        assertFalse(dot.contains("Primordial") || dot.contains("PrintStream"));
    }

    @Test
    void defaultClassFilterIncludesEveryClass() {
        assertTrue(new DefaultClassFilter().isIncluded("demo.App"));
        assertFalse(new DefaultClassFilter().isExcluded("demo.App"));
    }
}
