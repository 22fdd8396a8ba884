package unnamed;

/**
 * The context of a Class.newInstance() call: the class that it creates.
 */
public final class ReflectiveKey implements ConstraintResult {

    public final JavaClass klass;

    public ReflectiveKey(JavaClass klass) {
        this.klass = klass;
    }
}
