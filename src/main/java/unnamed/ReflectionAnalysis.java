package unnamed;

/**
 * Models Class.newInstance(): the receiver tells which class is created.
 */
public final class ReflectionAnalysis {

    public ConstraintSet getRelevantParameters(CGNode node, CallSite callSite) {
        return new ConstraintSet(0);
    }

    /**
     * @return the class of a receiver that is a known class constant, else null
     */
    public ConstraintResult selectContext(CGNode node, CallSite callSite, JavaMethod method, Constraint[] constraints) {
        if (constraints.length > 0 && constraints[0] instanceof ObjectConstraint
                && ((ObjectConstraint<?>) constraints[0]).object instanceof JavaClass) {
            return new ReflectiveKey((JavaClass) ((ObjectConstraint<?>) constraints[0]).object);
        }
        return null;
    }
}
