/*
 * Builds a map from names to classes by parsing, with ASM, the class files of every module of
 * every loader in a ModuleContainer: jar modules through their JarFile, other modules as folders
 * walked recursively. A lookup that misses the map reads the class file from the platform class
 * loader and adds it. Subclass and implementor queries scan all known classes and follow each
 * one's superclass, and optionally interface, names; method resolution walks superclasses only.
 * Each parsed method records its invoke instructions as CallSites; abstract and native methods get
 * a null list instead.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import com.ibm.wala.classLoader.JarFileModule;

/**
 * The classes of a ModuleContainer, read from their class files. A JDK class that no module holds
 * is read from the running JDK on its first lookup and belongs to the Primordial loader.
 */
public final class ClassHierarchy {

    private static final String CLASS_SUFFIX = ".class";

    /**
     * Classes by dotted name; the first class read under a name wins.
     */
    private final Map<String, JavaClass> classes = new HashMap<>();

    private ClassHierarchy() {
    }

    /**
     * Loaders and modules are read in container order, so when two modules hold a class with the
     * same name, the earlier one wins. One unreadable module stops the whole build.
     */
    public static ClassHierarchy make(ModuleContainer container) throws InvalidClassFileException {
        ClassHierarchy classHierarchy = new ClassHierarchy();
        for (ClassLoaderReference loader : container.getLoaders()) {
            for (Object module : container.getModules(loader)) {
                try {
                    // Every module that is not a JarFileModule is cast to File; any other type
                    // throws ClassCastException, which is not caught here.
                    if (module instanceof JarFileModule) {
                        JarFile jar = ((JarFileModule) module).getJarFile();
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            if (isClassFile(entry.getName())) {
                                // Each entry's stream is closed after its bytes are read.
                                try (InputStream in = jar.getInputStream(entry)) {
                                    classHierarchy.read(loader, in.readAllBytes());
                                }
                            }
                        }
                    } else {
                        // Closing the walk stream through try-with-resources releases the
                        // directory handles.
                        try (Stream<Path> paths = Files.walk(((File) module).toPath())) {
                            for (Path path : paths.filter(p -> isClassFile(p.toString())).collect(Collectors.toList())) {
                                classHierarchy.read(loader, Files.readAllBytes(path));
                            }
                        }
                    }
                } catch (IOException | IllegalArgumentException e) {
                    throw new InvalidClassFileException("Cannot read the classes of " + module, e);
                }
            }
        }
        return classHierarchy;
    }

    public JavaClass lookupClass(TypeReference type) {
        // The map keys are dotted names, so the type name must print as, for example,
        // "java.lang.String".
        return lookup(type.name.toString());
    }

    /**
     * @return the class and every class below it
     */
    public Collection<JavaClass> getSubclasses(TypeReference type) {
        // The class itself is included, because isSubtype matches on an equal name; interfaces are
        // not followed.
        return subtypes(type.name.toString(), false);
    }

    /**
     * @return every class that implements the interface, directly or through its supertypes
     */
    public Collection<JavaClass> getImplementors(TypeReference type) {
        // Interfaces themselves are left out of the result; a class counts even when it only
        // inherits the interface from a superclass.
        return subtypes(type.name.toString(), true);
    }

    /**
     * @return the method of that name and descriptor in the class or its nearest superclass, else
     * null
     */
    public JavaMethod resolveMethod(MethodReference method) {
        // The loop starts at the declaring class and climbs through superName until a name is
        // null, as with java.lang.Object, or cannot be found. Interfaces, and so default methods,
        // are not searched.
        for (JavaClass klass = lookupClass(method.getDeclaringClass()); klass != null; klass = lookup(klass.superName)) {
            for (JavaMethod candidate : klass.getDeclaredMethods()) {
                // Matching on the descriptor as well as the name tells apart overloads that differ
                // in parameter or return types.
                if (candidate.getName().equals(method.getName()) && candidate.getReference().getDescriptor().equals(method.getDescriptor())) {
                    return candidate;
                }
            }
        }
        return null;
    }

    public int getNumberOfClasses() {
        // The count grows after lookups, because JDK classes are added when first requested.
        return classes.size();
    }

    private JavaClass lookup(String name) {
        if (name == null) {
            return null;
        }
        JavaClass klass = classes.get(name);
        // Array type names start with "[" and have no class file, so they are not fetched.
        if (klass == null && !name.startsWith("[")) {
            // "java.lang.String" becomes "java/lang/String.class". Only the platform loader is
            // asked, so application classes missing from the container stay unresolved.
            try (InputStream in = ClassLoader.getPlatformClassLoader().getResourceAsStream(name.replace('.', '/') + CLASS_SUFFIX)) {
                if (in != null) {
                    klass = read(ClassLoaderReference.PRIMORDIAL, in.readAllBytes());
                }
            } catch (IOException e) {
                // An I/O error is treated the same as a class that is not found.
                return null;
            }
        }
        return klass;
    }

    private Collection<JavaClass> subtypes(String name, boolean implementors) {
        List<JavaClass> result = new ArrayList<>();
        // A copy, since walking the supertypes may read JDK classes into the map.
        for (JavaClass klass : new ArrayList<>(classes.values())) {
            // With implementors set, interfaces are excluded from the result. Without it, only
            // superclass chains are followed, so asking for an interface matches nothing but the
            // interface itself.
            if (!(implementors && klass.isInterface()) && isSubtype(klass, name, implementors)) {
                result.add(klass);
            }
        }
        return result;
    }

    private boolean isSubtype(JavaClass klass, String name, boolean throughInterfaces) {
        // A missing or unknown class ends the recursion with false.
        if (klass == null) {
            return false;
        }
        if (klass.getName().equals(name)) {
            return true;
        }
        if (throughInterfaces) {
            for (String anInterface : klass.interfaces) {
                if (isSubtype(lookup(anInterface), name, true)) {
                    return true;
                }
            }
        }
        // Every class also checks its superclass chain, passing throughInterfaces along so that
        // interfaces of superclasses are searched too.
        return isSubtype(lookup(klass.superName), name, throughInterfaces);
    }

    private static boolean isClassFile(String name) {
        return name.endsWith(CLASS_SUFFIX) && !name.endsWith("module-info" + CLASS_SUFFIX);
    }

    private static String dotted(String internalName) {
        // "java/lang/Object" becomes "java.lang.Object"; null stays null, so Object keeps a null
        // superName.
        return internalName == null ? null : internalName.replace('/', '.');
    }

    /**
     * Reads one class file with its methods and their invoke instructions.
     */
    private JavaClass read(ClassLoaderReference loader, byte[] classFile) {
        // A one-element array lets the anonymous visitor hand the class back, since it can capture
        // only effectively final locals.
        JavaClass[] result = new JavaClass[1];
        // ASM calls visit before any visitMethod, so result[0] exists before methods are added to
        // it.
        new ClassReader(classFile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                List<String> interfaceNames = Arrays.stream(interfaces).map(ClassHierarchy::dotted).collect(Collectors.toList());
                result[0] = new JavaClass(ClassHierarchy.this, loader, dotted(name), access, dotted(superName), interfaceNames);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                // A null list marks a method with no body, which is distinct from a body without
                // calls, where the list is empty.
                List<CallSite> callSites = (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 ? null : new ArrayList<>();
                result[0].declaredMethods.add(new JavaMethod(result[0], name, descriptor, callSites));
                if (callSites == null) {
                    return null;
                }
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                        // The owner's type is always tagged with the APPLICATION loader, even for
                        // JDK owners.
                        TypeReference type = TypeReference.of(ClassLoaderReference.APPLICATION, TypeName.of(dotted(owner)));
                        // invokevirtual and invokeinterface need dispatch and so are not direct.
                        // invokedynamic arrives through a different visitor method and is not
                        // recorded.
                        boolean direct = opcode == Opcodes.INVOKESTATIC || opcode == Opcodes.INVOKESPECIAL;
                        callSites.add(new CallSite(new MethodReference(type, name, descriptor), direct));
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // putIfAbsent keeps the class read first. Reading a name that is already present returns
        // the stored class and discards the new copy.
        classes.putIfAbsent(result[0].getName(), result[0]);
        return classes.get(result[0].getName());
    }
}
