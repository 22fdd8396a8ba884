package unnamed;

import java.util.function.Supplier;

/**
 * Always supplies null. It serves as the call graph's vertex supplier.
 */
final class NullSupplier implements Supplier {
    @Override
    public final Object get() {
        return null;
    }
}
