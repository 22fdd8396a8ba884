package unnamed;

/**
 * The state of an analysis at a node.
 */
public interface AnalysisContext {
}
