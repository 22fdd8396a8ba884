package unnamed;

/**
 * What an analysis chose for a call: a context or a rewritten target.
 */
public interface ConstraintResult {
}
