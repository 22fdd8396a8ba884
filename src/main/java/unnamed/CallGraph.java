/*
 * Holds a directed call graph of MethodNode vertices with two-way maps between each node and its
 * resolved JavaMethod, plus the first call site seen for each caller-callee pair. Nodes enter
 * through addNode so the maps stay in step with the vertex set.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jgrapht.graph.DefaultDirectedGraph;

public class CallGraph extends DefaultDirectedGraph<MethodNode, CallEdge> {

    private static Supplier<CallEdge> edgeFactory = CallEdge::new;
    /**
     * The vertex supplier yields null, so the graph cannot create vertices itself and callers must
     * pass them in.
     */
    private static Supplier<MethodNode> vertexFactory = new NullSupplier();

    Set<MethodNode> entryPoints;
    private Map<MethodNode, JavaMethod> nodeToMethod = new HashMap<>();
    private Map<JavaMethod, MethodNode> methodToNode = new HashMap<>();
    Map<MethodNode, Map<MethodNode, CallSite>> callSites = new HashMap<>();

    public CallGraph(Set<MethodNode> entryPoints) {
        super(vertexFactory, edgeFactory, false);
        this.entryPoints = entryPoints;
    }

    final void addNode(MethodNode node, JavaMethod target) {
        // The maps change only when the vertex is new, so a second addNode with an equal node
        // keeps the first method mapping.
        if (super.addVertex(node)) {
            nodeToMethod.putIfAbsent(node, target);
            methodToNode.put(target, node);
        }
    }

    final MethodNode getNode(JavaMethod key) {
        return methodToNode.get(key);
    }

}
