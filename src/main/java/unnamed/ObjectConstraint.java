package unnamed;

/**
 * One constant object of a class.
 */
public final class ObjectConstraint<T> implements Constraint {

    public final T object;
    public final JavaClass klass;

    public ObjectConstraint(T object, JavaClass klass) {
        this.object = object;
        this.klass = klass;
    }
}
