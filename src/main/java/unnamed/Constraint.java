package unnamed;

/**
 * An abstract object that the analysis tracks.
 */
public interface Constraint {
}
