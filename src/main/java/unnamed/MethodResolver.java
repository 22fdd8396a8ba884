package unnamed;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jgrapht.alg.util.Pair;

import lorlerix.analysis.utils.ViaLogger;

/**
 * MethodResolver is a utility class to resolve MethodNodes against a ClassHierarchy.
 */
public class MethodResolver {

    private static final ViaLogger logger = ViaLogger.getInstance();

    /**
     * @param methodRef methodReference
     * @return a methodNode of the given methodReference
     */
    public static MethodNode toMethodNode(MethodReference methodRef) {
        // Drops the parameters and return type; "a.b.C.foo(I)V" gives owner "a.b.C" and name
        // "foo". The signature must contain "(".
        String methodSignature = methodRef.getSignature();
        String signatureWithoutParams = methodSignature.substring(0, methodSignature.indexOf("("));
        int lastDot = signatureWithoutParams.lastIndexOf(".");
        String className = signatureWithoutParams.substring(0, lastDot);
        String methodName = signatureWithoutParams.substring(lastDot + 1);
        return new MethodNode(new ClassName(className), methodName);
    }

    /**
     * checks if 'methodRef' is located in the 'loader' class loader
     *
     * @param methodRef method reference whose class loader we want to resolve
     * @param loader    class loader to verify the location of 'methodRef'
     * @return true if 'methodRef' is defined by 'loader'
     */
    public static boolean isInClassLoader(MethodReference methodRef, ClassLoaderReference loader) {
        return methodRef.getDeclaringClass().classLoader.equals(loader);
    }

    /**
     * Returns null when the owner class is not found, which callers treat as a failed class.
     * Returns an empty set when nothing matches.
     */
    public static Set<JavaMethod> findTargetMethods(MethodNode methodNode, ClassHierarchy classHierarchy) {
        Set<JavaMethod> res = new HashSet<>();
        JavaClass methodClass = findClass(methodNode, classHierarchy);
        if (methodClass == null) {
            return null;
        }

        if(methodClass == null || methodClass.getClassLoader() == null || methodClass.getClassLoader().getName() == null) {
            logger.error("methodClass " + methodClass);
            logger.error(" classLoader: " + methodClass.getClassLoader());
            logger.error(" loader name " + methodClass.getClassLoader().getName());
        }

        // Primordial classes are searched alone. For others, only their concrete subtypes are
        // searched.
        Set<JavaClass> concreteSubtypes = methodClass.getClassLoader().getName().equals(ClassLoaderReference.PRIMORDIAL.name)
                ? Sets.newHashSet(methodClass)
                : getConcreteSubtypes(methodClass.getClassHierarchy(), methodClass.getReference());

        // find all methods with the same name as the target method signature
        // the result may be over-inclusive since we don't verify arguments here
        // A bare name such as "foo" matches every "foo(...)" overload but not "fooBar(J)".
        String target = methodNode.methodName.contains("(") ? methodNode.methodName : methodNode.methodName + "(";
        concreteSubtypes.forEach(klass -> {
            for (JavaMethod m : klass.getDeclaredMethods()) {
                if ((m.getName() + getParameterList(m)).startsWith(target)) {
                    res.add(m);
                }
            }
        });

        return res;
    }


    /**
     * Lookups always use the APPLICATION loader. A name starting with "L" is retried once with
     * that letter dropped.
     */
    private static JavaClass findClass(MethodNode methodNode, ClassHierarchy classHierarchy) {
        String methodClassName = methodNode.owner.className;
        JavaClass methodClass = lookupClass(methodClassName, classHierarchy);

        if (methodClass == null && methodClassName.startsWith("L")) {
            methodClass = lookupClass(methodClassName.substring(1), classHierarchy);
        }
        return methodClass;
    }

    private static JavaClass lookupClass(String methodClassName, ClassHierarchy classHierarchy) {
        return classHierarchy.lookupClass(TypeReference.of(ClassLoaderReference.APPLICATION, TypeName.of(methodClassName)));
    }

    /**
     * The class must be found. Each matching overload gets its own node, named "owner::name" plus
     * its parameter list.
     */
    public static Set<Pair<MethodNode, JavaMethod>> expandMethods(MethodNode methodNode, ClassHierarchy classHierarchy) {
        Set<Pair<MethodNode, JavaMethod>> res = new HashSet<>();
        JavaClass methodClass = findClass(methodNode, classHierarchy);

        for (JavaMethod m : methodClass.getDeclaredMethods()) {
            if (methodNode.matches(m)) {
                String parameterList = getParameterList(m);
                MethodNode node = new MethodNode(methodNode.getFullName() + parameterList);
                res.add(new Pair<>(node, m));
            }
        }
        return res;
    }

    /**
     * Extracts the parenthesized parameter list, e.g. `(Ljava/lang/Object;)`, from the method's signature.
     */
    private static String getParameterList(JavaMethod m) {
        // The signature must contain "(" and ")". The assert checks the result holds exactly one
        // "(" at the start.
        String methodSignature = m.getSignature();
        int i = methodSignature.indexOf("(");
        methodSignature = methodSignature.substring(i, methodSignature.lastIndexOf(")") + 1);
        assert methodSignature.lastIndexOf("(") == 0 && methodSignature.indexOf(")") == methodSignature.length() - 1;

        return methodSignature;
    }

    /**
     * finds the JavaMethod object of the given methodNode.
     *
     * @param methodNode method node with information
     * @param classHierarchy current class hierarchy context
     * @return JavaMethod, null if no method was found.
     */
    public static JavaMethod findMethod(MethodNode methodNode, ClassHierarchy classHierarchy) {

        JavaClass methodClass = findClass(methodNode, classHierarchy);
        if(methodClass == null) {
            logger.log(String.format("Can't find class in CHA for method %s", methodNode));
            return null;
        }
        for (JavaMethod m : methodClass.getDeclaredMethods()) {
            if (methodNode.matches(m)) {
                methodNode.target = m;
                return m;
            }
        }
        return null;
    }


    /**
     * Collects the concrete (non-abstract, non-interface) implementors or subclasses of the given type.
     */
    private static Set<JavaClass> getConcreteSubtypes(ClassHierarchy classHierarchy, TypeReference ref) {
        // Throws when the type is missing from the hierarchy.
        JavaClass javaClass = classHierarchy.lookupClass(ref);
        if (javaClass == null) {
            throw new IllegalStateException("Could not resolve in cha: " + ref);
        }
        // Interfaces use implementors and classes use subclasses; abstract types and interfaces
        // are then dropped.
        Collection<JavaClass> klasses = javaClass.isInterface() ? classHierarchy.getImplementors(ref) : classHierarchy.getSubclasses(ref);
        Set<JavaClass> result = new HashSet<>();
        for (JavaClass klass : klasses) {
            if (!klass.isAbstract() && !klass.isInterface()) {
                result.add(klass);
            }
        }
        return result;
    }


}
