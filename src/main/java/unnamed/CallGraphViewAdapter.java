/*
 * Presents two CallGraphs through the CallGraphView interface: entry points come from one graph,
 * while node iteration, successors and per-site targets come from the other. Lookups use jgrapht
 * successor queries and the graph's callSites map. addEdge and getClassHierarchy throw
 * UnsupportedOperationException.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import org.jgrapht.Graphs;

public final class CallGraphViewAdapter implements CallGraphView {

    private CallGraph graph;
    private CallGraph entryGraph;

    public CallGraphViewAdapter(CallGraph entryGraph, CallGraph graph) {
        this.entryGraph = entryGraph;
        this.graph = graph;
    }

    @Override
    public final Collection<CGNode> getEntrypointNodes() {
        // Returns a new set, so callers can change it without touching the entry graph.
        return Sets.newHashSet(entryGraph.entryPoints);
    }

    @Override
    public final ClassHierarchy getClassHierarchy() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Set<CGNode> getPossibleTargets(CGNode source, CallSite callSite) {
        // Keeps successors whose recorded call site equals the given one. Because callSites stores
        // one site per caller-callee pair, a target reached from several sites matches only the
        // recorded one. The source must be a MethodNode with an entry in callSites.
        return Graphs.successorListOf(graph, (MethodNode) source).stream()
                .filter(target -> graph.callSites.get(source).get(target).equals(callSite))
                .collect(Collectors.toSet());
    }

    @Override
    public final Iterator<CallSite> getPossibleSites(CGNode source, CGNode target) {
        return null;
    }

    @Override
    public final int getNumberOfNodes() {
        return 0;
    }

    @Override
    public final Iterator<CGNode> iterateNodes(ConstraintSet constraintSet) {
        return null;
    }

    @Override
    public final Iterator<CGNode> iterator()  {
        return toNodeIterator(graph.vertexSet());
    }

    private static Iterator<CGNode> toNodeIterator(Collection<MethodNode> methodNodes) {
        return methodNodes.stream()
                .map(n -> (CGNode) n)
                .iterator();
    }

    @Override
    public final int getMaxNumber() {
        return 0;
    }

    @Override
    public final void addNode(Object node) {

    }

    @Override
    public final boolean containsNode(Object node) {
        return false;
    }

    @Override
    public final void removeNode(Object node) {

    }

    @Override
    public final void removeAllIncidentEdges(Object node) {

    }

    @Override
    public final boolean hasEdge(Object source, Object target) {
        return false;
    }

    @Override
    public final void removeOutgoingEdges(Object node) {

    }

    @Override
    public final void addEdge(Object source, Object target){
        throw new UnsupportedOperationException();
    }

    @Override
    public final int getSuccNodeCount(Object node) {
        return 0;
    }

    @Override
    public final Iterator getSuccNodes(Object o) {
        CGNode node = (CGNode) o;
        // A caller that is not a MethodNode is mapped to its graph node through its JavaMethod.
        MethodNode caller = node instanceof MethodNode ? (MethodNode) node : graph.getNode(node.getMethod());
        return toNodeIterator(Graphs.successorListOf(graph, caller));
    }

    @Override
    public final int getPredNodeCount(Object node) {
        return 0;
    }

    @Override
    public final Iterator getPredNodes(Object node) {
        return null;
    }

    @Override
    public final Object getNode(int number) {
        return null;
    }

    @Override
    public final int getNumber(Object node) {
        return 0;
    }
}
