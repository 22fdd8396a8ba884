/*
 * Command-line driver that resolves a Go project's dependencies with one of two managers and
 * prints each one with its version or commit and its SHA-1. It then prints the settings the
 * manager recommends for the manifest it finds.
 */
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.go.GoDependencyManagerModules;
import org.lorlerix.agent.dependency.resolver.go.GoDependencyManagerVGO;

/**
 * Does the agent's part for one Go project: arguments "modules FOLDER" or "vgo FOLDER".
 */
public class GoDependenciesExample {

    public static void main(String[] args) throws Exception {
        String folder = new File(args[1]).getAbsolutePath();
        GoDependencyManagerVGO manager;
        List<DependencyInfo> dependencies;
        // Any first argument other than "modules", not just "vgo", takes the second branch.
        if (args[0].equals("modules")) {
            manager = new GoDependencyManagerModules(false, true, false);
            // A failed init is only reported; the run still goes on to look for the manifest.
            if (!manager.preStepInit(folder)) {
                System.err.println(manager.getInitErrorMessage());
            }
            File manifest = manager.getDependenciesFile(folder);
            if (manifest == null) {
                System.err.println(manager.getFileErrorMessage());
                // Without a manifest there is nothing to parse, so the process exits with status
                // 1.
                System.exit(1);
            }
            dependencies = manager.parse(manifest);
        } else {
            manager = new GoDependencyManagerVGO(false, true, false);
            dependencies = manager.collectDependencies(folder);
        }
        for (DependencyInfo dependency : dependencies) {
            // createDependencyInfo sets either a version or a commit, so a null version means the
            // commit is printed.
            String version = dependency.getVersion() != null ? dependency.getVersion() : "commit " + dependency.getCommit();
            System.out.println(dependency.getGroupId() + " " + dependency.getArtifactId() + " " + version + " sha1 " + dependency.getSha1());
        }
        // The manifest is looked up again so that both modes reach the recommendation step; that
        // step is skipped when no manifest is found.
        File manifest = manager.getDependenciesFile(folder);
        if (manifest != null) {
            // A TreeMap makes the printed params appear sorted by key.
            Map<String, Object> params = new TreeMap<>();
            manager.recommendationHandler(Set.of(manifest.getAbsolutePath()), params);
            System.out.println("recommended settings: " + params);
        }
    }
}
