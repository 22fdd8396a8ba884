/*
 * Declares how an analysis builds its Constraint objects: one per allocation in a node and
 * context, one per array dimension, one per constant instance, one per parameter, and one from
 * method metadata.
 */
package unnamed;

/**
 * Creates the constraints that an analysis tracks.
 */
public interface ConstraintFactory {
    Constraint createConstraint(CGNode n, CallContext context);

    Constraint createIndexedConstraint(CGNode n, CallContext context, int index);

    <T> Constraint createConstantConstraint(TypeReference key, T instance);

    Constraint createParameterConstraint(CGNode n, ParameterContext context, TypeReference declaredTarget);

    Constraint createMetadataConstraint(Object method, TypeReference declaredTarget);
}
