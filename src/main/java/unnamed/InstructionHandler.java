package unnamed;

/**
 * Chooses contexts for the calls that it handles.
 */
public interface InstructionHandler {
    ConstraintResult selectContext(CGNode node, CallSite callSite, JavaMethod method, Constraint[] constraints);

    ConstraintSet getRelevantParameters(CGNode node, CallSite callSite);
}
