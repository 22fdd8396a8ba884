package unnamed;

/**
 * Names the loader a class belongs to: the JDK, an extension library or the application.
 */
public final class ClassLoaderReference {

    public static final ClassLoaderReference PRIMORDIAL = new ClassLoaderReference("Primordial");
    public static final ClassLoaderReference EXTENSION = new ClassLoaderReference("Extension");
    public static final ClassLoaderReference APPLICATION = new ClassLoaderReference("Application");

    public final String name;

    private ClassLoaderReference(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
