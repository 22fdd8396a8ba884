package unnamed;

/**
 * The objects of a class allocated at a node.
 */
public final class ClassConstraint implements Constraint {

    public final CGNode node;
    public final JavaClass klass;

    public ClassConstraint(CGNode node, JavaClass klass) {
        this.node = node;
        this.klass = klass;
    }
}
