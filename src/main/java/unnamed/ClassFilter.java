package unnamed;

/**
 * Decides which classes an analysis takes in.
 */
public interface ClassFilter {
    boolean isExcluded(String className);

    boolean isIncluded(String className);
}
