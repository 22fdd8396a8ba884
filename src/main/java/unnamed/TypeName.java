package unnamed;

/**
 * A dotted class name such as "a.b.C$D"; array types start with "[".
 */
public final class TypeName {

    private final String name;

    private TypeName(String name) {
        this.name = name;
    }

    public static TypeName of(String name) {
        return new TypeName(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypeName && name.equals(((TypeName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
