package unnamed;

/**
 * An instruction that may throw.
 */
public class ParameterContext {
}
