/*
 * Tests the Go dependency managers: parsing go.mod and vendor/modules.txt, choosing which file to
 * read, collecting dependencies, the init pre-steps inside and outside GOPATH, the recommendations
 * based on file locations, and where module sources are found. goProject and inGoPath build
 * throwaway projects, and describe flattens results into comparable strings.
 */
package org.lorlerix.agent.dependency.resolver.go;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Surefire sets GOPATH to target/gopath, puts stubs/ (vgo) on PATH and keeps go off the network.
 */
class GoDependencyManagerTest {

    /**
     * Covers a one-line require, and a require block holding a comment line, an +incompatible
     * version marked indirect, a pseudo-version, a blank line and a malformed entry; only three
     * dependencies are expected from it.
     */
    static final String GO_MOD = "module example.com/app\n\ngo 1.19\n\n"
            + "require github.com/one/single v1.2.3\n"
            + "require (\n\t// a comment\n\tgithub.com/two/block v2.0.0+incompatible // indirect\n"
            + "\tgolang.org/x/text v0.0.0-20190101000000-abcdef123456\n\n\tmalformed\n)\n";

    @TempDir
    Path temp;

    /** A Go program without dependencies, in a new folder. */
    static String goProject(Path dir) throws IOException {
        // Deleting first matters because GOPATH lies under target and outlives test runs, so a
        // rerun would otherwise find an earlier go.mod.
        FileUtils.deleteDirectory(dir.toFile());
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("main.go"), "package main\n\nfunc main() {}\n");
        return dir.toString();
    }

    static Path inGoPath(String name) {
        // Places a project under GOPATH/src/example.com, where module behaviour differs from an
        // ordinary folder.
        return Paths.get(GoUtils.getEnvVariableGoPath(), "src", "example.com", name);
    }

    private static List<String> describe(List<DependencyInfo> dependencies) {
        // Joins group, artifact, version and commit into one string, so a single list comparison
        // checks all four fields, with null printed as "null".
        return dependencies.stream()
                .map(d -> d.getGroupId() + " " + d.getArtifactId() + " " + d.getVersion() + " " + d.getCommit())
                .collect(Collectors.toList());
    }

    @Test
    void parseGoModSkipsCommentsAndMalformedLines() throws Exception {
        Files.writeString(temp.resolve("go.mod"), GO_MOD);
        List<DependencyInfo> dependencies = new GoDependencyManagerVGO().parse(temp.resolve("go.mod").toFile());
        // Traced: "github.com/one/single v1.2.3" gives group "one" (the second path segment) and
        // version "1.2.3" without the v; "v2.0.0+incompatible" loses its suffix; the
        // pseudo-version "v0.0.0-20190101000000-abcdef123456" gives no version and commit
        // "abcdef123456". The comment and the malformed line add nothing.
        assertEquals(List.of("one github.com/one/single 1.2.3 null", "two github.com/two/block 2.0.0 null",
                "x golang.org/x/text null abcdef123456"), describe(dependencies));
        // SHA-1 of "github.com/one/single@1.2.3"
        assertEquals("15122bea1a797d277967c49e4be023fc5b84e56a", dependencies.get(0).getSha1());
    }

    @Test
    void parseModulesTxtFollowsHeadersAndReplacements() throws Exception {
        Path modules = Files.createDirectories(temp.resolve("vendor")).resolve("modules.txt");
        Files.writeString(modules, "# github.com/old/lib v1.0.0 => github.com/new/lib v1.1.0\n## explicit\n"
                + "github.com/new/lib\n# golang.org/x/sys v0.0.0-20200101000000-123456789abc\n"
                + "## explicit; go 1.17\ngolang.org/x/sys/unix\n#\n");
        // The replaced header yields only the new path at v1.1.0, and its package line, which
        // repeats that path, adds nothing. golang.org/x/sys is listed once for its header and once
        // for its unix package, both with the header's commit, and the bare "#" line adds nothing.
        assertEquals(List.of("new github.com/new/lib 1.1.0 null", "x golang.org/x/sys null 123456789abc",
                "x golang.org/x/sys/unix null 123456789abc"), describe(new GoDependencyManagerModules().parse(modules.toFile())));
    }

    @Test
    void getDependenciesFilePrefersModulesTxt() throws Exception {
        GoDependencyManagerVGO manager = new GoDependencyManagerVGO();
        // With neither file present the result is null; go.mod is found next, and
        // vendor/modules.txt wins once it exists, even when it is empty.
        assertNull(manager.getDependenciesFile(temp.toString()));
        Files.writeString(temp.resolve("go.mod"), GO_MOD);
        assertEquals("go.mod", manager.getDependenciesFile(temp.toString()).getName());
        Files.writeString(Files.createDirectories(temp.resolve("vendor")).resolve("modules.txt"), "");
        assertEquals("modules.txt", manager.getDependenciesFile(temp.toString()).getName());
    }

    @Test
    void collectDependenciesWithAndWithoutRuntimePreSteps() throws Exception {
        // With no go.mod, collection throws; once go.mod exists, it returns the three entries that
        // parse gives.
        assertThrows(Exception.class, () -> new GoDependencyManagerVGO().collectDependencies(temp.toString()));
        Files.writeString(temp.resolve("go.mod"), GO_MOD);
        assertEquals(3, new GoDependencyManagerVGO().collectDependencies(temp.toString()).size());

        String project = goProject(inGoPath("collected"));
        // With the flags (false, true, false), a GOPATH project holding only main.go collects
        // nothing but gains a go.mod whose module path follows its place under GOPATH/src.
        assertTrue(new GoDependencyManagerVGO(false, true, false).collectDependencies(project).isEmpty());
        assertTrue(Files.readString(Paths.get(project, "go.mod")).startsWith("module example.com/collected"));
    }

    @Test
    void preStepsOfVgoAndModules() throws Exception {
        String vgoProject = goProject(inGoPath("vgo"));
        GoDependencyManagerVGO vgo = new GoDependencyManagerVGO();
        // The vgo pre-steps, which run against the vgo stub on PATH, succeed inside GOPATH and
        // leave a go.mod behind.
        assertTrue(vgo.preStepInit(vgoProject));
        assertTrue(vgo.preStepPostInit(vgoProject));
        assertTrue(new File(vgoProject, "go.mod").isFile());

        String project = goProject(temp.resolve("modules"));
        GoDependencyManagerModules modules = new GoDependencyManagerModules();
        assertTrue(modules.preStepInit(project));
        // Outside GOPATH, init names the module after the folder, here "modules".
        assertTrue(Files.readString(Paths.get(project, "go.mod")).startsWith("module modules"));
        assertTrue(modules.preStepPostInit(project));

        // Inside GOPATH, with GO111MODULE unset, modules may not be used.
        GoDependencyManagerModules insideGoPath = new GoDependencyManagerModules();
        String goPathProject = goProject(inGoPath("modules"));
        assertFalse(insideGoPath.preStepInit(goPathProject));
        assertFalse(insideGoPath.preStepPostInit(goPathProject));
        // A manager that answered for one folder answers afresh for the next.
        assertFalse(modules.preStepInit(goPathProject));
    }

    @Test
    void recommendationHandlerChoosesTheManagerByLocation() {
        Map<String, Object> params = new HashMap<>();
        // A path that is neither a go.mod nor a modules.txt leaves params untouched.
        new GoDependencyManagerVGO().recommendationHandler(Set.of("/work/app/README.md"), params);
        assertTrue(params.isEmpty());

        new GoDependencyManagerVGO().recommendationHandler(Set.of(inGoPath("app").resolve("go.mod").toString()), params);
        // A go.mod inside GOPATH selects vgo, and a vendor/modules.txt elsewhere selects modules.
        assertEquals(Map.of("go.resolveDependencies", true, "go.dependencyManager", "vgo"), params);

        params.clear();
        new GoDependencyManagerVGO().recommendationHandler(Set.of("/work/app/vendor/modules.txt"), params);
        assertEquals("modules", params.get("go.dependencyManager"));
    }

    @Test
    void modulesFindSourcesInVendorOrModuleCache() throws Exception {
        GoDependencyManagerModules modules = new GoDependencyManagerModules();
        // Without a vendor folder, sources are taken from GOPATH/pkg/mod and
        // IsExtractedFromCacheFolder is true.
        assertEquals(Paths.get(GoUtils.getEnvVariableGoPath(), "pkg", "mod").toString(), modules.getVendorPath(temp.toString()));
        assertTrue(modules.IsExtractedFromCacheFolder());

        Files.createDirectories(temp.resolve("vendor"));
        assertEquals(temp.resolve("vendor").toString(), modules.getVendorPath(temp.toString()));
        // The flag follows the last getVendorPath call, so it has to be read after that call.
        assertFalse(modules.IsExtractedFromCacheFolder());
    }
}
