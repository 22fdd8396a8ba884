package unnamed;

/**
 * All objects of a class, taken as one.
 */
public final class TypeConstraint implements Constraint {

    public final JavaClass klass;

    public TypeConstraint(JavaClass klass) {
        this.klass = klass;
    }
}
