/*
 * Routes reflective calls to a ReflectionAnalysis. Context selection and relevant-parameter
 * queries are delegated only when the called method equals ReflectionMethods.HANDLED_METHOD.
 * Otherwise the handler returns null or an empty constraint set.
 */
package unnamed;

public final class ReflectionCallHandler implements InstructionHandler {
    private final ReflectionAnalysis analysis;
    private final ClassHierarchy classHierarchy;

    public ReflectionCallHandler(ClassHierarchy classHierarchy) {
        this.analysis = new ReflectionAnalysis();
        this.classHierarchy = classHierarchy;
    }

    @Override
    public final ConstraintResult selectContext(CGNode node, CallSite callSite, JavaMethod method, Constraint[] constraints) {
        // A null constraint array yields no context before the method is even checked.
        if (constraints == null) {
            return null;
        }

        if(method.getReference().equals(ReflectionMethods.HANDLED_METHOD)) {
            return analysis.selectContext(node, callSite, method, constraints);
        }

        return null;
    }

    @Override
    public final ConstraintSet getRelevantParameters(CGNode cgNode, CallSite callSite) {
        // The callee is resolved from the call site's declared target, and an unresolved callee
        // falls through to the empty set.
        JavaMethod method = classHierarchy.resolveMethod(callSite.declaredTarget);
        if(method != null) {
            if(method.getReference().equals(ReflectionMethods.HANDLED_METHOD)) {
                return this.analysis.getRelevantParameters(cgNode, callSite);
            }
        }

        return ConstraintSets.EMPTY;
    }

}
