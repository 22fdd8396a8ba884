/*
 * Builds call graphs by breadth-first traversal from entry methods, resolving each call site
 * against a class hierarchy, and keeps up to twenty built graphs keyed by a caller-supplied
 * string. getCallGraph is the public entry. buildGraph expands entry points through
 * MethodResolver, seeds a CallGraph, then drains a queue of nodes, adding edges to resolved
 * targets and enqueueing those outside the primordial loader. failedClasses and
 * lastLoggedVisitedCount belong to the builder, so they carry over between builds made by one
 * instance.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jgrapht.alg.util.Pair;

import lorlerix.analysis.utils.ViaLogger;

/**
 * CallGraphBuilder generates CallGraphs from a ClassHierarchy and caches them by key.
 */
public final class CallGraphBuilder {

    private final static ViaLogger logger = ViaLogger.getInstance();
    private final Map<String, CallGraph> graphCache = new LruCache();
    private BiPredicate<MethodNode, JavaMethod> edgeFilter;
    private int lastLoggedVisitedCount = 0;
    /**
     * Owners whose target lookup failed; later call sites on these owners resolve to no targets
     * without trying the lookup again.
     */
    private Set<ClassName> failedClasses = new HashSet<>();
    /**
     * Tested with the current TraversalState before each node is polled; the default never stops
     * the build.
     */
    public Predicate<TraversalState<MethodNode>> terminationPredicate = (cg) -> false;


    public CallGraphBuilder() {
        this.edgeFilter = (m, target) -> true;
    }

    /**
     * Splits at the last dot and cuts everything after the first closing parenthesis, so
     * "com.a.B.foo(I)V" gives owner "com.a.B" and method "foo(I)". A name without a parenthesis is
     * kept whole.
     */
    private static MethodNode parseMethodNode(String methodIdentifier) {
        int lastDot = methodIdentifier.lastIndexOf(".");
        String className = methodIdentifier.substring(0, lastDot);
        String methodName = methodIdentifier.substring(lastDot + 1);
        if (methodName.contains(")")) {
            int indexOf = methodName.indexOf(")");
            methodName = methodName.substring(0, indexOf + 1);
        }

        return new MethodNode(new ClassName(className), methodName);
    }

    public final CallGraph getCallGraph(String key, Set<MethodNode> entryPoints, ClassHierarchy classHierarchy) {
        // computeIfAbsent stores nothing when the builder returns null, so a failed build is not
        // cached and the next call with that key tries again. A cache hit refreshes the entry's
        // recency.
        graphCache.computeIfAbsent(key, k -> {
            try {
                return buildGraph(entryPoints, classHierarchy);
            } catch (InvalidClassFileException e) {
                logger.error("InvalidClassFileException in CG build.", e);
                return null;
            }
        });
        return graphCache.get(key);
    }

    /**
     * Builds a call graph from the entry methods by iteratively resolving call sites against the class hierarchy.
     *
     * @param entryPoints entry point methods
     * @param classHierarchy class hierarchy used to resolve call targets
     * @return the generated call graph
     */
    private CallGraph buildGraph(Set<MethodNode> entryPoints, ClassHierarchy classHierarchy) throws InvalidClassFileException {

        TraversalState<MethodNode> state = new TraversalState<>();
        // One entry point can expand to several matching overloads, each paired with its
        // JavaMethod; equal pairs collapse in the set.
        Set<Pair<MethodNode, JavaMethod>> expandedEntryPoints = entryPoints.stream()
                .flatMap(n -> MethodResolver.expandMethods(n, classHierarchy).stream())
                .collect(Collectors.toSet());

        Set<MethodNode> entryNodes = expandedEntryPoints.stream().map(p -> p.getFirst()).collect(Collectors.toSet());
        CallGraph callGraph = new CallGraph(entryNodes);

        for (Pair<MethodNode, JavaMethod> entry : expandedEntryPoints) {
            callGraph.addNode(entry.getFirst(), entry.getSecond());
            entry.getFirst().target = entry.getSecond();
        }

        Queue<MethodNode> queue = new LinkedList<>(callGraph.entryPoints);
        // visited starts with the entry nodes and grows whenever a node is enqueued, so each node
        // enters the queue at most once.
        Queue<MethodNode> visited = new LinkedList<>(callGraph.entryPoints);
        logger.log(String.format("CHA number of classes = %s", classHierarchy.getNumberOfClasses()));
        while (!queue.isEmpty()) {
            if (terminationPredicate.test(state)) {
                logger.log("Stopping call graph construction due to termination predicate.");
                break;
            } else if (Thread.currentThread().isInterrupted()) {
                logger.log("Stopping due to interrupt.");
                throw new RuntimeException("Java Type Solver was interrupted");
            }
            // logs every 500 methods
            if (visited.size() % 500 == 0 && visited.size() != lastLoggedVisitedCount) {
                lastLoggedVisitedCount = visited.size();
                logger.log(String.format("visited %s methods so far. queue size: %s", visited.size(), queue.size()));
            }

            MethodNode currentNode = queue.poll();
            // findMethod also stores the match in currentNode.target.
            JavaMethod currentMethod = MethodResolver.findMethod(currentNode, classHierarchy);

            Collection<CallSite> callSites;
            try {
                callSites = currentMethod.getCallSites();
            } catch (NoCallSitesException e) {
                logger.log(String.format("failed to get callsites for %s", currentNode));
                continue;
            }

            for (CallSite site : callSites) {

                MethodNode callSiteNode = parseMethodNode(site.declaredTarget.getSignature());
                Set<JavaMethod> targetMethods;
                if (failedClasses.contains(callSiteNode.owner)) {
                    targetMethods = new HashSet<>();
                } else {
                    // Direct calls resolve to one declared target. Other calls take every
                    // name-matching method of the concrete subtypes. A null from that lookup means
                    // the owner class was not found.
                    if (site.isDirectCall()) {
                        JavaMethod resolvedMethod = classHierarchy.resolveMethod(site.declaredTarget);
                        targetMethods = resolvedMethod == null ? Collections.emptySet() : Collections.singleton(resolvedMethod);
                    } else {
                        targetMethods = MethodResolver.findTargetMethods(callSiteNode, classHierarchy);
                        if (targetMethods == null) {
                            failedClasses.add(callSiteNode.owner);
                            ClassName className = callSiteNode.owner;

                            // Logs the outer class name by cutting at the first '$'.
                            logger.log("failed to load class - " + ((className.className.contains("$")) ? className.className.substring(0, className.className.indexOf("$")) : className.className));
                            targetMethods = new HashSet<>();
                        }
                    }
                }


                currentNode.callSites.add(site);

                for (JavaMethod tgtMethod : targetMethods) {
                    // Reuses the node already mapped to this method; otherwise a node is built
                    // from the method's signature and registered with it.
                    MethodNode tgtNode = callGraph.getNode(tgtMethod);
                    if (tgtNode == null) {
                        tgtNode = parseMethodNode(tgtMethod.getSignature());
                        tgtNode.target = tgtMethod;
                        callGraph.addNode(tgtNode, tgtMethod);
                    }

                    // DefaultDirectedGraph allows no parallel edges, so a repeated caller-callee
                    // pair adds nothing.
                    callGraph.addEdge(currentNode, tgtNode);

                    callGraph.callSites.putIfAbsent(currentNode, new HashMap<>());
                    // Only the first site per caller-callee pair is recorded, so when two sites
                    // call the same target, the earlier one wins.
                    callGraph.callSites.get(currentNode).putIfAbsent(tgtNode, site);

                    MethodReference methodReference = tgtMethod.getReference();
                    boolean isInPrimordialClassLoader = MethodResolver.isInClassLoader(methodReference, ClassLoaderReference.PRIMORDIAL);

                    // Methods from the primordial loader get edges but are not expanded further,
                    // and edgeFilter, which accepts everything by default, can prune more.
                    if (!isInPrimordialClassLoader && edgeFilter.test(tgtNode, tgtMethod)) {
                        if (!visited.contains(tgtNode) && !queue.contains(tgtNode)) {
                            queue.add(tgtNode);
                            // state receives a separate node made from the owner and the target's
                            // name, and this is what terminationPredicate sees.
                            MethodNode nodeWithTarget = new MethodNode(tgtNode.owner, tgtNode.target.getName());
                            state.visited.add(nodeWithTarget);
                            state.current = nodeWithTarget;
                            visited.add(tgtNode);
                        }
                    }

                }
            }
        }

        return callGraph;
    }


}
