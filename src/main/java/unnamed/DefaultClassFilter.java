/*
 * A class filter that excludes no class name and includes every one.
 */
package unnamed;

public final class DefaultClassFilter implements ClassFilter {
    @Override
    public final boolean isExcluded(String className) {
        return false;
    }

    @Override
    public final boolean isIncluded(String className) {
        return true;
    }
}
