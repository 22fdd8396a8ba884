/*
 * Identifies a method by owner class and a method name that may carry a parameter list, and serves
 * as a call-graph node. Equality and hashing use only the name and owner, so nodes built
 * separately for the same method merge in sets and graphs. target and callSites are extra state
 * filled in during traversal. matches compares the node with a resolved method's signature, either
 * with or without parameters.
 */
package unnamed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MethodNode implements CGNode {
    public final String methodName;   // e.g. 'addLast', 'main'
    public final ClassName owner;

    public JavaMethod target;

    public final Set<CallSite> callSites = new HashSet<>();

    /**
     * Splits at the last "::", so "com.a.B::foo(I)" gives owner "com.a.B" and name "foo(I)".
     * Without "::", the whole string becomes the owner and the name is empty.
     */
    public MethodNode(String methodFullName) {
        if (methodFullName.contains("::")) {
            String className = methodFullName.substring(0, methodFullName.lastIndexOf("::"));
            this.owner = new ClassName(className);
            this.methodName = methodFullName.substring(methodFullName.lastIndexOf("::") + 2);
        } else {
            this.owner = new ClassName(methodFullName);
            this.methodName = "";
        }
    }

    public MethodNode(ClassName owner, String methodName) {
        this.owner = owner;
        this.methodName = methodName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            MethodNode that = (MethodNode) o;
            if (!methodName.equals(that.methodName)) {
                return false;
            } else {
                return owner.equals(that.owner);
            }
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(methodName, owner);
    }


    /**
     * Owner "com.a.B" and name "foo" against signature "com.a.B.foo(I)V" take the key
     * "com.a.B.foo(I)", strip it to "com.a.B.foo" and match. A name of "foo(J)" keeps its
     * parameters and does not match.
     */
    public final boolean matches(JavaMethod other) {
        String methodFullSignature = owner.className + "." + methodName;
        String methodSignatureKey = getSignatureKey(other);
        if (!hasParams()) {
            methodSignatureKey = stripParams(methodSignatureKey);
        }
        return methodSignatureKey.equals(methodFullSignature);
    }

    private static String getSignatureKey(JavaMethod m) {
        // Cuts at the first ')', which drops the return type.
        return m.getSignature().substring(0, m.getSignature().indexOf(")") + 1);
    }

    private static String stripParams(String methodSignatureKey) {
        return methodSignatureKey.substring(0, methodSignatureKey.indexOf("("));
    }


    private boolean hasParams() {
        return methodName.contains("(");
    }


    @Override
    public String toString() {
        return getFullName();
    }

    public final String getFullName() {
        // A blank name yields just the class name, the form that the single-argument constructor
        // parses back with an empty name.
        String suffix = StringUtils.isNotBlank(methodName) ? "::" + methodName : "";
        return owner.className + suffix;
    }

    @Override
    public final JavaMethod getMethod() {
        return this.target;
    }

    @Override
    public final ConstraintResult getContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addTarget(CallSite callSite, CGNode target) {
        return false;
    }

    @Override
    public final AnalysisContext getAnalysisContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final SymbolTable getSymbolTable() {
        throw new UnsupportedOperationException();
    }


    @Override
    public final Iterator<CallSite> iterateCallSites() {
        return callSites.iterator();
    }

    @Override
    public final ClassHierarchy getClassHierarchy() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int getGraphNodeId() {
        return 0;
    }

    @Override
    public final void setGraphNodeId(int id) {

    }
}
