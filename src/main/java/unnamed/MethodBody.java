package unnamed;

import java.util.Collection;

/**
 * The code of a method, as far as the call graph needs it.
 */
public interface MethodBody {
    Collection<CallSite> getCallSites() throws NoCallSitesException;
}
