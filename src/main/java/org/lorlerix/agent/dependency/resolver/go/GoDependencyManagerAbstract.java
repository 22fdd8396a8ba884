/*
 * Abstract base of the Go dependency managers. It keeps the flags given at construction plus a few
 * defaulted fields, and declares the steps each manager implements: init, post-init, locating and
 * parsing the manifest, collecting dependencies, error messages, recommendations and validate
 * parameters. The example driver uses it in one of two ways: preStepInit, then
 * getDependenciesFile, then parse; or collectDependencies alone. It also supplies helpers to copy
 * a project to a temp folder, build the vendor path and turn a module name and version into a
 * DependencyInfo.
 */
package org.lorlerix.agent.dependency.resolver.go;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.config.enums.GoDependencyManagerType;
import org.lorlerix.utils.FailErrorLevelHandler;

/**
 * Base of the Go dependency managers: the flags the agent passes in and the steps each manager
 * implements.
 */
public abstract class GoDependencyManagerAbstract {

    /* --- Protected members --- */

    protected final String fileSeparator = File.separator;
    protected boolean ignoreSourceFiles;
    protected boolean collectDependenciesAtRuntime;
    protected boolean goDetailedHierarchyTree;
    /**
     * Neither constructor sets this, so it stays false unless a subclass changes it.
     */
    protected boolean allowDeleteNewFile;
    /**
     * Each manager instance gets its own handler.
     */
    protected FailErrorLevelHandler failErrorLevelHandler = new FailErrorLevelHandler();
    protected boolean isImpactAnalysisEnabled = false;

    /* --- Constructors --- */

    public GoDependencyManagerAbstract() {
    }

    /**
     * Only these three flags are set; allowDeleteNewFile and isImpactAnalysisEnabled keep their
     * defaults.
     */
    public GoDependencyManagerAbstract(boolean ignoreSourceFiles, boolean collectDependenciesAtRuntime, boolean goDetailedHierarchyTree) {
        this.ignoreSourceFiles = ignoreSourceFiles;
        this.collectDependenciesAtRuntime = collectDependenciesAtRuntime;
        this.goDetailedHierarchyTree = goDetailedHierarchyTree;
    }

    /* --- Abstract methods --- */

    public abstract String[] getBomPattern();

    /**
     * The example driver passes an absolute folder path.
     */
    public abstract List<DependencyInfo> collectDependencies(String rootDirectory) throws Exception;

    public abstract boolean isImprovedResolving();

    public abstract boolean preStepInit(String directory);

    public abstract boolean preStepPostInit(String directory);

    /**
     * Callers treat null as "no manifest" and then print getFileErrorMessage.
     */
    public abstract File getDependenciesFile(String directory);

    public abstract List<DependencyInfo> parse(File file) throws FileNotFoundException;

    public abstract String getInitErrorMessage();

    public abstract String getPostInitErrorMessage();

    public abstract String getFileErrorMessage();

    protected abstract boolean deleteNewlyCreatedFiles();

    protected abstract GoDependencyManagerType getDependencyManager();

    protected abstract String[] getManifestFileArr();

    public abstract String getPackageManager();

    public abstract Collection<String> getRecommendationIncludes();

    public abstract void recommendationHandler(Set<String> filesSet, Map<String, Object> params);

    public abstract String[] getValidateCommandParams();

    /* --- Protected methods --- */

    /**
     * Copies the folder into a new temp folder and returns the copy.
     */
    protected File copyToTempFolder(String rootDirectory) throws IOException {
        // A new, uniquely named folder with the prefix "go-dependencies" is created under the
        // system temp directory. FileUtils copies the whole tree into it, and nothing here deletes
        // it afterwards.
        File tempFolder = Files.createTempDirectory("go-dependencies").toFile();
        FileUtils.copyDirectory(new File(rootDirectory), tempFolder);
        return tempFolder;
    }

    protected String getVendorPath(String rootDir) {
        // With "/proj" this gives "/proj/vendor" on Unix; the path is not normalized, so a
        // trailing separator in rootDir is doubled.
        return rootDir + fileSeparator + "vendor";
    }

    protected boolean IsExtractedFromCacheFolder() {
        // The base answer is false; a subclass overrides it to say otherwise.
        return false;
    }

    /**
     * A pseudo-version gives its commit and no version; any other version is cleaned.
     */
    protected DependencyInfo createDependencyInfo(String name, String version) {
        DependencyInfo dependencyInfo = new DependencyInfo();
        // GoUtils takes the second path part when there are more than two: "github.com/owner/repo"
        // gives "owner", while "gopkg.in/yaml.v2" stays whole.
        dependencyInfo.setGroupId(GoUtils.getGroupId(name));
        dependencyInfo.setArtifactId(name);
        // find looks for a match anywhere in the version, not only across the whole string, and
        // the pattern is compiled again on every call.
        if (Pattern.compile(GoDependencyManagerVGO.REGEX).matcher(version).find()) {
            // The commit is the text after the last hyphen: "a-b-c" gives "c". Without a hyphen,
            // lastIndexOf gives -1 and the whole string is kept.
            dependencyInfo.setCommit(version.substring(version.lastIndexOf("-") + 1));
        } else {
            // Only a version that does not match gets cleaned, so version and commit are never
            // both set.
            dependencyInfo.setVersion(GoUtils.cleanVersion(version));
        }
        dependencyInfo.setDependencyType(DependencyType.GO);
        // Must come after the artifactId and the version or commit are set, since the hash is
        // taken over "artifactId@version-or-commit".
        GoUtils.setSha1(dependencyInfo);
        return dependencyInfo;
    }
}
