/*
 * Wraps a class-name string with value equality and hashing so it can key maps and sets, such as
 * the builder's failed-class set; toString returns the raw name.
 */
package unnamed;

import java.util.Objects;

/**
 * ClassName is a wrapper class to encapsulate the className type.
 */
public class ClassName {
    public final String className;

    public ClassName(String className) {
        this.className = className;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            ClassName other = (ClassName) o;
            return className.equals(other.className);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(className);
    }

    @Override
    public String toString() {
        return className;
    }
}
