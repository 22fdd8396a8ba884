/*
 * Returns null for every request; CallGraph uses it as its vertex supplier.
 */
package unnamed;

import java.util.function.Supplier;

final class NullSupplier implements Supplier<MethodNode> {
    @Override
    public final MethodNode get() {
        return null;
    }
}
