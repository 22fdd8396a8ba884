package unnamed;

/**
 * The reflective methods that the analysis models.
 */
public final class ReflectionMethods {

    public static final MethodReference HANDLED_METHOD = new MethodReference(
            TypeReference.of(ClassLoaderReference.PRIMORDIAL, TypeName.of("java.lang.Class")), "newInstance", "()Ljava/lang/Object;");

    private ReflectionMethods() {
    }
}
