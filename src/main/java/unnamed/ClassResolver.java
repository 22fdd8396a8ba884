package unnamed;

/**
 * Finds the class that an allocation site allocates.
 */
public final class ClassResolver {

    private final ClassHierarchy classHierarchy;

    public ClassResolver(ClassHierarchy classHierarchy) {
        this.classHierarchy = classHierarchy;
    }

    /**
     * @return a ResolvedClass for an array type, else the hierarchy's class; null when unknown
     */
    public JavaClass resolve(CGNode n, CallContext context) {
        String name = context.declaredType.name.toString();
        if (name.startsWith("[")) {
            return new ResolvedClass(classHierarchy, name);
        }
        return classHierarchy.lookupClass(context.declaredType);
    }
}
