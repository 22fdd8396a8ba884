/*
 * Holds one class as read from a class file: a loader-qualified TypeReference, the raw access
 * flags, the super and interface names, and the methods it declares. declaredMethods starts empty
 * and is package-private and mutable, so methods are added from inside the package.
 * getDeclaredMethods hands out that same list rather than a copy.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.Opcodes;

/**
 * A class of the hierarchy, as read from its class file.
 */
public class JavaClass {

    private final ClassHierarchy classHierarchy;
    private final TypeReference reference;
    private final int access;
    final String superName;
    final List<String> interfaces;
    final List<JavaMethod> declaredMethods = new ArrayList<>();

    JavaClass(ClassHierarchy classHierarchy, ClassLoaderReference loader, String name, int access, String superName, List<String> interfaces) {
        this.classHierarchy = classHierarchy;
        // The loader given here fixes the reference for good; for example, ResolvedClass always
        // passes Primordial.
        this.reference = TypeReference.of(loader, TypeName.of(name));
        this.access = access;
        this.superName = superName;
        this.interfaces = interfaces;
    }

    public ClassLoaderReference getClassLoader() {
        return reference.classLoader;
    }

    public ClassHierarchy getClassHierarchy() {
        return classHierarchy;
    }

    public TypeReference getReference() {
        return reference;
    }

    public String getName() {
        return reference.name.toString();
    }

    public Collection<JavaMethod> getDeclaredMethods() {
        return declaredMethods;
    }

    public boolean isInterface() {
        // Class files mark interfaces with ACC_ABSTRACT as well, so isAbstract is also true for
        // every interface.
        return (access & Opcodes.ACC_INTERFACE) != 0;
    }

    public boolean isAbstract() {
        return (access & Opcodes.ACC_ABSTRACT) != 0;
    }

    @Override
    public String toString() {
        return reference.toString();
    }
}
