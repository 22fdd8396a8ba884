package unnamed;

/**
 * What an analysis resolves classes against, and whether it tells constant objects apart.
 */
public final class AnalysisScope {

    public final ClassResolver classResolver;
    public final boolean distinguishInstances;

    public AnalysisScope(ClassHierarchy classHierarchy, boolean distinguishInstances) {
        this.classResolver = new ClassResolver(classHierarchy);
        this.distinguishInstances = distinguishInstances;
    }
}
