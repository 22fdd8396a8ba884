package unnamed;

/**
 * Settings of an analysis run.
 */
public class AnalysisOptions {
    public boolean exportDotGraphs;
    public String outputDir;
}
