/*
 * Mutable progress record of a call-graph build: the nodes reached so far and the node most
 * recently enqueued.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class TraversalState<N> {
    Set<N> visited = new HashSet<>();
    public N current;
}
