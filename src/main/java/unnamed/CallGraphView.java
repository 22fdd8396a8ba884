/*
 * Interface over a call graph that can be iterated as CGNodes. It pairs typed queries on call
 * sites and targets with untyped graph operations that take Object nodes, and it maps nodes to and
 * from ints.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * What an analysis reads of a call graph.
 */
public interface CallGraphView extends Iterable<CGNode> {
    Collection<CGNode> getEntrypointNodes();

    ClassHierarchy getClassHierarchy();

    Set<CGNode> getPossibleTargets(CGNode source, CallSite callSite);

    Iterator<CallSite> getPossibleSites(CGNode source, CGNode target);

    int getNumberOfNodes();

    Iterator<CGNode> iterateNodes(ConstraintSet constraintSet);

    int getMaxNumber();

    void addNode(Object node);

    boolean containsNode(Object node);

    void removeNode(Object node);

    void removeAllIncidentEdges(Object node);

    boolean hasEdge(Object source, Object target);

    void removeOutgoingEdges(Object node);

    void addEdge(Object source, Object target);

    int getSuccNodeCount(Object node);

    /**
     * Raw Iterator, so callers cast the elements; the example driver walks it as Iterator<?>.
     */
    Iterator getSuccNodes(Object node);

    int getPredNodeCount(Object node);

    Iterator getPredNodes(Object node);

    Object getNode(int number);

    /**
     * Pairs with getNode to convert between a node and its int number.
     */
    int getNumber(Object node);
}
