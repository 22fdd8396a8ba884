package unnamed;

/**
 * An allocation site and the type it allocates.
 */
public class CallContext {

    public final TypeReference declaredType;

    public CallContext(TypeReference declaredType) {
        this.declaredType = declaredType;
    }
}
