package unnamed;

/**
 * A method by declaring type, name and JVM descriptor. Two references are equal when their
 * signatures are, whatever their loaders.
 */
public final class MethodReference {

    private final TypeReference declaringClass;
    private final String name;
    private final String descriptor;

    public MethodReference(TypeReference declaringClass, String name, String descriptor) {
        this.declaringClass = declaringClass;
        this.name = name;
        this.descriptor = descriptor;
    }

    public TypeReference getDeclaringClass() {
        return declaringClass;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    /**
     * @return e.g. "a.b.C.foo(I)V"
     */
    public String getSignature() {
        return declaringClass.name + "." + name + descriptor;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MethodReference && getSignature().equals(((MethodReference) o).getSignature());
    }

    @Override
    public int hashCode() {
        return getSignature().hashCode();
    }

    @Override
    public String toString() {
        return getSignature();
    }
}
