package unnamed;

import java.util.Iterator;

/**
 * Writes a call graph view in the dot format. Each node is named by its class loader and its
 * text, e.g. "Application a.b.C::foo(I)", so that each line of a node names its loader.
 */
public final class DotGraphWriter {

    private DotGraphWriter() {
    }

    public static String toDot(CallGraphView view, String name) {
        // The name goes on a line of its own, so that dropping that line leaves a valid graph.
        StringBuilder dot = new StringBuilder("digraph {\n  label=\"").append(name).append("\";\n");
        for (CGNode node : view) {
            dot.append("  ").append(label(node)).append(";\n");
            for (Iterator<?> targets = view.getSuccNodes(node); targets.hasNext(); ) {
                dot.append("  ").append(label(node)).append(" -> ").append(label((CGNode) targets.next())).append(";\n");
            }
        }
        return dot.append("}\n").toString();
    }

    private static String label(CGNode node) {
        return "\"" + node.getMethod().getDeclaringClass().getClassLoader().getName() + " " + node + "\"";
    }
}
