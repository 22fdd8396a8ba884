/*
 * Represents one method of a JavaClass, keyed by a MethodReference built from the declaring
 * class's reference, the name and the JVM descriptor. Call sites are kept as given. A null list
 * marks a method without code, and getCallSites turns that into a NoCallSitesException instead of
 * an empty result.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

/**
 * A method declared by a JavaClass, with its call sites in code order.
 */
public class JavaMethod {

    private final JavaClass declaringClass;
    private final MethodReference reference;
    /**
     * Null for a method without code.
     */
    final List<CallSite> callSites;

    JavaMethod(JavaClass declaringClass, String name, String descriptor, List<CallSite> callSites) {
        this.declaringClass = declaringClass;
        this.reference = new MethodReference(declaringClass.getReference(), name, descriptor);
        this.callSites = callSites;
    }

    public String getName() {
        return reference.getName();
    }

    /**
     * @return e.g. "a.b.C.foo(I)V"
     */
    public String getSignature() {
        return reference.getSignature();
    }

    public MethodReference getReference() {
        return reference;
    }

    public JavaClass getDeclaringClass() {
        return declaringClass;
    }

    public Collection<CallSite> getCallSites() throws NoCallSitesException {
        // An empty list is returned as it is and only null throws, so callers can tell a method
        // with no calls from a method with no code.
        if (callSites == null) {
            throw new NoCallSitesException("No code in " + getSignature());
        }
        return callSites;
    }
}
