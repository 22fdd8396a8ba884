package unnamed;

/**
 * An array allocated at a node, at one dimension.
 */
public final class IndexedConstraint implements Constraint {

    public final CGNode node;
    public final CallContext context;
    public final ResolvedClass klass;
    public final int index;

    public IndexedConstraint(CGNode node, CallContext context, ResolvedClass klass, int index) {
        this.node = node;
        this.context = context;
        this.klass = klass;
        this.index = index;
    }
}
