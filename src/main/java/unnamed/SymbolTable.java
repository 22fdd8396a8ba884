package unnamed;

/**
 * The values of a method body.
 */
public interface SymbolTable {
}
