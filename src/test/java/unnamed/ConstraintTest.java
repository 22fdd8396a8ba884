/*
 * Drives CallGraphExporter's constraint factories and ReflectionCallHandler directly, as an engine
 * would, on a hierarchy built once from a fresh compile of CallGraphTest.SOURCE loaded as a class
 * folder. ContextNode pairs a method with an optional context; a ReflectiveKey context makes an
 * allocation constraint point at a constructor node. The tests check which factories return null
 * for the unloadable demo.Gone, how the distinguishInstances flag switches between object and type
 * constraints, and when the handler picks a context.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls CallGraphExporter and ReflectionCallHandler the way an analysis engine would.
 */
class ConstraintTest {

    static ClassHierarchy cha;
    static JavaMethod create;
    static JavaClass circle;

    /** An engine's node: a method under a context. */
    static final class ContextNode implements CGNode {
        final JavaMethod method;
        final ConstraintResult context;

        ContextNode(JavaMethod method, ConstraintResult context) {
            this.method = method;
            this.context = context;
        }

        public JavaMethod getMethod() { return method; }
        public ConstraintResult getContext() { return context; }
        public boolean addTarget(CallSite callSite, CGNode target) { return false; }
        public AnalysisContext getAnalysisContext() { return null; }
        public SymbolTable getSymbolTable() { return null; }
        public Iterator<CallSite> iterateCallSites() { return null; }
        public ClassHierarchy getClassHierarchy() { return cha; }
        public int getGraphNodeId() { return 0; }
        public void setGraphNodeId(int id) { }
    }

    @BeforeAll
    static void load(@TempDir Path dir) throws Exception {
        String classes = CallGraphTest.compile(dir).toString();
        String model = dir.resolve("model.txt").toString();
        // The class folder is both class path and application path, so the model lists it as
        // binaryDir.
        CallGraphExporter.writeModelFile(classes, classes, model, Set.of());
        cha = ClassHierarchy.make(ModuleContainer.read(model));
        // create is the method whose only call is Class.newInstance.
        create = MethodResolver.findMethod(CallGraphTest.node("demo.App", "create"), cha);
        circle = cha.lookupClass(type("demo.Circle"));
    }

    static TypeReference type(String name) {
        return TypeReference.of(ClassLoaderReference.APPLICATION, TypeName.of(name));
    }

    static CallGraphExporter exporter(boolean distinguishInstances) {
        // The flag decides whether constants and metadata become ObjectConstraint (true) or
        // TypeConstraint (false).
        return new CallGraphExporter(new AnalysisScope(cha, distinguishInstances), cha);
    }

    @Test
    void allocationsGiveClassConstraintsRewrittenUnderAReflectiveKey() {
        ContextNode node = new ContextNode(create, null);
        // With no context the constraint keeps the given node and the allocated class.
        ClassConstraint plain = (ClassConstraint) exporter(true).createConstraint(node, new CallContext(type("demo.Circle")));
        assertSame(node, plain.node);
        assertSame(circle, plain.klass);
        // A type that cannot be loaded gives null instead of a constraint.
        assertNull(exporter(true).createConstraint(node, new CallContext(type("demo.Gone"))));

        // With a ReflectiveKey context the node is replaced by the key class's no-argument
        // constructor.
        ContextNode reflective = new ContextNode(create, new ReflectiveKey(circle));
        CGNode constructor = ((ClassConstraint) exporter(true).createConstraint(reflective, new CallContext(type("demo.Circle")))).node;
        assertEquals(CallGraphTest.node("demo.Circle", "<init>()"), constructor);
        assertEquals("demo.Circle.<init>()V", constructor.getMethod().getSignature());

        // java.lang.Integer has no constructor without arguments: the node stays as it is.
        ContextNode noConstructor = new ContextNode(create, new ReflectiveKey(cha.lookupClass(type("java.lang.Integer"))));
        assertSame(noConstructor, ((ClassConstraint) exporter(true).createConstraint(noConstructor, new CallContext(type("demo.Circle")))).node);
    }

    @Test
    void arrayAllocationGivesAnIndexedConstraint() {
        // An array type gives a primordial class with no declared methods, and the index is kept
        // as given.
        IndexedConstraint array = (IndexedConstraint) exporter(true).createIndexedConstraint(new ContextNode(create, null), new CallContext(type("[Ldemo.Circle;")), 1);
        assertSame(ClassLoaderReference.PRIMORDIAL, array.klass.getClassLoader());
        assertTrue(array.klass.getDeclaredMethods().isEmpty());
        assertEquals(1, array.index);
    }

    @Test
    void constantsAndMetadataFollowDistinguishInstances() {
        // With distinguishInstances the constraint keeps the constant object itself and the
        // constant's type as its class.
        ObjectConstraint<?> constant = (ObjectConstraint<?>) exporter(true).createConstantConstraint(type("java.lang.Class"), circle);
        assertSame(circle, constant.object);
        assertEquals("java.lang.Class", constant.klass.getName());
        assertInstanceOf(TypeConstraint.class, exporter(false).createConstantConstraint(type("java.lang.Class"), circle));

        assertInstanceOf(ObjectConstraint.class, exporter(true).createMetadataConstraint(create, type("java.lang.reflect.Method")));
        assertInstanceOf(TypeConstraint.class, exporter(false).createMetadataConstraint(create, type("java.lang.reflect.Method")));
        // Null when the type cannot be loaded, as for allocations.
        assertNull(exporter(true).createMetadataConstraint(create, type("demo.Gone")));
    }

    @Test
    void parameterConstraintIsTheDeclaredType() {
        ContextNode node = new ContextNode(create, null);
        // The constraint type is the declared type passed in.
        TypeConstraint thrown = (TypeConstraint) exporter(true).createParameterConstraint(node, new ParameterContext(), type("java.lang.Exception"));
        assertEquals("java.lang.Exception", thrown.klass.getName());
        assertNull(exporter(true).createParameterConstraint(node, new ParameterContext(), type("demo.Gone")));
    }

    @Test
    void reflectionHandlerTakesTheReceiverOfNewInstanceOnly() throws Exception {
        ReflectionCallHandler handler = new ReflectionCallHandler(cha);
        ContextNode node = new ContextNode(create, null);
        CallSite newInstance = create.getCallSites().iterator().next();
        // Parameter 0 is the receiver of newInstance, the Class whose instance is created.
        assertTrue(handler.getRelevantParameters(node, newInstance).contains(0));
        CallSite recursive = MethodResolver.findMethod(CallGraphTest.node("demo.App", "countDown"), cha).getCallSites().iterator().next();
        // Sites calling anything other than newInstance get the shared EMPTY set itself.
        assertSame(ConstraintSets.EMPTY, handler.getRelevantParameters(node, recursive));
        assertFalse(ConstraintSets.EMPTY.contains(0));
    }

    @Test
    void reflectionHandlerSelectsTheClassOfAClassConstant() throws Exception {
        ReflectionCallHandler handler = new ReflectionCallHandler(cha);
        ContextNode node = new ContextNode(create, null);
        CallSite site = create.getCallSites().iterator().next();
        JavaMethod newInstance = cha.resolveMethod(site.declaredTarget);
        Constraint classConstant = exporter(true).createConstantConstraint(type("java.lang.Class"), circle);

        // A Class constant for Circle yields a ReflectiveKey on Circle.
        ReflectiveKey key = (ReflectiveKey) handler.selectContext(node, site, newInstance, new Constraint[]{classConstant});
        assertSame(circle, key.klass);
        // Null when there are no constraints, when the callee is not newInstance, or when the
        // receiver is only a type constraint.
        assertNull(handler.selectContext(node, site, newInstance, null));
        assertNull(handler.selectContext(node, site, create, new Constraint[]{classConstant}));
        assertNull(handler.selectContext(node, site, newInstance, new Constraint[]{new TypeConstraint(circle)}));
    }
}
