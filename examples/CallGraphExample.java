/*
 * Command-line driver that writes a model file for the application into the output folder and
 * reads it back as a ModuleContainer. From that container it builds a ClassHierarchy and a call
 * graph rooted at one entry method, then prints each caller-to-callee edge. It then asks the
 * exporter for dot graphs and lists the output files whose names start with call_graph_ plus the
 * vulnerability id. The finally block closes the container's jars even when a step fails.
 */
import java.io.File;
import java.util.Iterator;
import java.util.Set;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import unnamed.AnalysisOptions;
import unnamed.CGNode;
import unnamed.CallGraph;
import unnamed.CallGraphBuilder;
import unnamed.CallGraphExporter;
import unnamed.CallGraphView;
import unnamed.CallGraphViewAdapter;
import unnamed.ClassHierarchy;
import unnamed.ClassName;
import unnamed.MethodNode;
import unnamed.ModuleContainer;

/**
 * Builds the call graph of one entry method. Arguments: an application jar or classes folder, the
 * entry class, the entry method name, a vulnerability id and an output folder.
 */
public class CallGraphExample {

    /**
     * Arguments are read by position: 0 application, 1 entry class, 2 method name, 3 vulnerability
     * id, 4 output folder; with fewer than five, main throws ArrayIndexOutOfBoundsException before
     * any file is written.
     */
    public static void main(String[] args) throws Exception {
        String application = args[0];
        String entryClass = args[1];
        String entryMethod = args[2];
        File outputDir = new File(args[4]);
        // The folder must exist before the model file and the dot files are written into it; the
        // result is ignored, since it is false when the folder already exists.
        outputDir.mkdirs();

        String modelFile = new File(outputDir, "callgraph-model.txt").getPath();
        CallGraphExporter.writeModelFile(application, application, modelFile, Set.of());
        ModuleContainer container = ModuleContainer.read(modelFile);
        // The try starts only once the container exists, so the finally block always has a
        // container to close.
        try {
            ClassHierarchy classHierarchy = ClassHierarchy.make(container);
            MethodNode entryPoint = new MethodNode(new ClassName(entryClass), entryMethod);
            // The same "Class.method" string names the graph here and the export below.
            CallGraph graph = new CallGraphBuilder().getCallGraph(entryClass + "." + entryMethod, Set.of(entryPoint), classHierarchy);
            CallGraphView view = new CallGraphViewAdapter(graph, graph);
            for (CGNode caller : view) {
                // getSuccNodes returns a raw Iterator, hence the wildcard; a node with no callees
                // prints nothing.
                for (Iterator<?> callees = view.getSuccNodes(caller); callees.hasNext(); ) {
                    System.out.println(caller + " -> " + callees.next());
                }
            }

            AnalysisOptions options = new AnalysisOptions();
            options.exportDotGraphs = true;
            options.outputDir = outputDir.getPath();
            CallGraphExporter.exportCallGraph(new AnalysisLibVulnerability(args[3]), entryClass + "." + entryMethod, view, options);
            // Only files whose names start with call_graph_ followed by the id given in the
            // arguments are listed.
            for (File file : outputDir.listFiles((dir, name) -> name.startsWith("call_graph_" + args[3]))) {
                System.out.println("dot file: " + file.getPath());
            }
        } finally {
            CallGraphExporter.closeAllJars(container);
        }
    }
}
