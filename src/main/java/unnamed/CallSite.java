package unnamed;

/**
 * One invoke instruction of a method body.
 */
public final class CallSite {

    public final MethodReference declaredTarget;
    private final boolean directCall;

    public CallSite(MethodReference declaredTarget, boolean directCall) {
        this.declaredTarget = declaredTarget;
        this.directCall = directCall;
    }

    /**
     * @return true for invokestatic and invokespecial, whose target needs no dispatch
     */
    public boolean isDirectCall() {
        return directCall;
    }
}
