package unnamed;

import java.util.Iterator;

/**
 * A node of a call graph: a method, possibly under a context.
 */
public interface CGNode {
    JavaMethod getMethod();

    ConstraintResult getContext();

    boolean addTarget(CallSite callSite, CGNode target);

    AnalysisContext getAnalysisContext();

    SymbolTable getSymbolTable();

    Iterator<CallSite> iterateCallSites();

    ClassHierarchy getClassHierarchy();

    int getGraphNodeId();

    void setGraphNodeId(int id);
}
