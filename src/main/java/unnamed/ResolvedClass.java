package unnamed;

import java.util.List;

import org.objectweb.asm.Opcodes;

/**
 * An array class: it has no methods and belongs to the Primordial loader.
 */
public final class ResolvedClass extends JavaClass {

    public ResolvedClass(ClassHierarchy classHierarchy, String name) {
        super(classHierarchy, ClassLoaderReference.PRIMORDIAL, name, Opcodes.ACC_PUBLIC, "java.lang.Object", List.of());
    }
}
