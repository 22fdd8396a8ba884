/*
 * Pairs a ClassLoaderReference with a TypeName and prints them as "loader:name", e.g.
 * "Application:a.b.C". It defines no equals, so two references to the same type compare by
 * identity, unlike MethodReference.
 */
package unnamed;

/**
 * A type under a class loader.
 */
public final class TypeReference {

    public final ClassLoaderReference classLoader;
    public final TypeName name;

    private TypeReference(ClassLoaderReference classLoader, TypeName name) {
        this.classLoader = classLoader;
        this.name = name;
    }

    public static TypeReference of(ClassLoaderReference classLoader, TypeName name) {
        return new TypeReference(classLoader, name);
    }

    @Override
    public String toString() {
        return classLoader + ":" + name;
    }
}
