package unnamed;

/**
 * Replaces a reflective creation by a call of the created class's constructor.
 */
public final class ReflectionRewriter {

    private static final String CONSTRUCTOR = "<init>";

    private ReflectionRewriter() {
    }

    /**
     * @return a node for the no-argument constructor of the context's class, or null when the
     * context is not a ReflectiveKey or the class has no such constructor
     */
    public static CGNode rewrite(JavaMethod method, ConstraintResult context) {
        if (context instanceof ReflectiveKey) {
            JavaClass klass = ((ReflectiveKey) context).klass;
            for (JavaMethod constructor : klass.getDeclaredMethods()) {
                if (constructor.getName().equals(CONSTRUCTOR) && constructor.getReference().getDescriptor().equals("()V")) {
                    MethodNode node = new MethodNode(new ClassName(klass.getName()), CONSTRUCTOR + "()");
                    node.target = constructor;
                    return node;
                }
            }
        }
        return null;
    }
}
