/*
 * Holds a shared ConstraintSet with no positions, so its contains is false for every position.
 */
package unnamed;

/**
 * Shared parameter sets.
 */
public final class ConstraintSets {

    public static final ConstraintSet EMPTY = new ConstraintSet();

    private ConstraintSets() {
    }
}
