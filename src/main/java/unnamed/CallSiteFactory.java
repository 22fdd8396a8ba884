package unnamed;

/**
 * Creates the constraints of parameters and of metadata objects.
 */
public final class CallSiteFactory {

    private final AnalysisScope scope;
    private final ClassHierarchy classHierarchy;

    public CallSiteFactory(AnalysisScope scope, ClassHierarchy classHierarchy) {
        this.scope = scope;
        this.classHierarchy = classHierarchy;
    }

    /**
     * @return the declared (thrown) type as one constraint; null when the type is unknown
     */
    public Constraint createParameterConstraint(CGNode n, ParameterContext context, TypeReference declaredTarget) {
        JavaClass klass = classHierarchy.lookupClass(declaredTarget);
        return klass == null ? null : new TypeConstraint(klass);
    }

    /**
     * @return the object itself when the scope distinguishes instances, else its type; null when
     * the type is unknown
     */
    public Constraint createMetadataConstraint(Object method, TypeReference declaredTarget) {
        JavaClass klass = classHierarchy.lookupClass(declaredTarget);
        if (klass == null) {
            return null;
        }
        return scope.distinguishInstances ? new ObjectConstraint<>(method, klass) : new TypeConstraint(klass);
    }
}
