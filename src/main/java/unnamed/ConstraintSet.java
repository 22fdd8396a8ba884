package unnamed;

import java.util.Arrays;

/**
 * Parameter positions of a call, 0 being the receiver.
 */
public final class ConstraintSet {

    private final int[] positions;

    public ConstraintSet(int... positions) {
        this.positions = positions.clone();
    }

    public boolean contains(int position) {
        return Arrays.stream(positions).anyMatch(p -> p == position);
    }
}
