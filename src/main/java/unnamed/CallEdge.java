package unnamed;

import org.jgrapht.graph.DefaultEdge;

/**
 * An edge of the call graph, from caller to target.
 */
public class CallEdge extends DefaultEdge {
}
