/*
 * Resolves Go dependencies with Go modules, reusing the parsing inherited from the VGO resolver.
 * preStepInit creates go.mod with `go mod init` when neither vendor/modules.txt nor go.mod exists.
 * preStepPostInit runs `go build` and `go mod vendor`. Both steps act only when modules are usable
 * for the folder, which needs Go 1.11 or later plus a matching GO111MODULE and GOPATH setting, and
 * that answer is cached per folder. getVendorPath chooses between the project's vendor folder and
 * the GOPATH module cache and records the choice for IsExtractedFromCacheFolder, so it must run
 * first.
 */
package org.lorlerix.agent.dependency.resolver.go;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.lorlerix.config.enums.GoDependencyManagerType;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.utils.command.Command;

@EnableRecommendation(prefix = "go")
public class GoDependencyManagerModules extends GoDependencyManagerVGO {

    /* --- Static members --- */

    public static final String MODULES = "MODULES";

    /* --- Private members --- */

    private Boolean modulesAvailable;
    private String modulesAvailableFolder;
    /**
     * Written by getVendorPath and read by IsExtractedFromCacheFolder; it stays false until
     * getVendorPath has run.
     */
    private boolean vendorFolderFound;

    /* --- Constructors --- */

    public GoDependencyManagerModules(boolean ignoreSourceFiles, boolean collectDependenciesAtRuntime, boolean goDetailedHierarchyTree) {
        super(ignoreSourceFiles, collectDependenciesAtRuntime, goDetailedHierarchyTree);
    }

    public GoDependencyManagerModules() {

    }

    /* --- Override methods --- */

    @Override
    protected File copyToTempFolder(String rootDirectory) {
        return null;
    }

    @Override
    public boolean preStepInit(String directory) {
        logger.debug("GoDependencyManager Modules -  preStepInit() - Start - Directory {}", directory);
        // Reset on every call and set to true only when `go mod init` is about to run, so it marks
        // a go.mod created by this step.
        allowDeleteNewFile = false;
        boolean statusInit = true;
        File dependenciesFile = getDependenciesFile(directory);
        
        // When a dependencies file already exists, nothing runs and true is returned; when none
        // exists and modules are unusable, false is returned without running any command.
        if (dependenciesFile == null) {
            if (checkForModulesAvailability(directory)) {
                allowDeleteNewFile = true;
                // The module path passed to `go mod init` is the MODULES type string, not a name
                // taken from the project.
                String[] args = {"go", "mod", "init", GoDependencyManagerType.MODULES.getType()};

                Command cmd = new Command(directory, args);
                cmd.setSaveOutput(false);
                statusInit = cmd.execute();
		}
		else {
			statusInit = false;
		}
	}

        logger.debug("GoDependencyManager Modules -  preStepInit() - EndEnd - Status {}", statusInit);
        return statusInit;
    }

    @Override
    protected String getVendorPath(String rootDir) {
        String vendorDir = super.getVendorPath(rootDir);

        // An existing vendor directory is used as is; otherwise the module cache is used, e.g.
        // with no vendor folder and GOPATH /home/u/go the result is /home/u/go/pkg/mod.
        if (Paths.get(vendorDir).toFile().isDirectory()) {
            this.vendorFolderFound  = true;
            return vendorDir;
        } else {
            this.vendorFolderFound  = false;
            return Paths.get(GoUtils.getEnvVariableGoPath(), "pkg", "mod").toString();
        }
    }

    @Override
    protected boolean IsExtractedFromCacheFolder() {
        // True when the last getVendorPath call fell back to the module cache, and also true
        // before any call, because the flag starts false.
        return !this.vendorFolderFound ;
    }

    @Override
    public boolean preStepPostInit(String directory) {
        logger.debug("GoDependencyManager Modules -  preStepPostInit() - Start - Directory {}", directory);
        boolean commandStatus = false;

        // Returns false without running anything when modules are unusable; `go mod vendor` still
        // runs after a failed build, and the result is true only if both succeed.
        if(checkForModulesAvailability(directory)) {
            Command cmd = new Command(directory, "go", "build");
            cmd.setSaveOutput(false);
            boolean buildStatus = cmd.execute();

            Command cmdV = new Command(directory, "go", "mod", "vendor");
            cmdV.setSaveOutput(false);
            boolean vendorStatus = cmdV.execute();

            commandStatus = buildStatus && vendorStatus;
        }

        logger.debug("GoDependencyManager Modules -  preStepPostInit() - End - Status {}", commandStatus);
        return commandStatus;
    }

    @Override
    public String[] getBomPattern() {
        // Glob patterns for paths ending in go.mod, in vendor/modules.txt, or in go.
        return new String[]{"**/*go.mod", "**/*vendor/modules.txt", "**/*go"};
    }

    @Override
    public String getInitErrorMessage() {
        return "There was an error in running 'go mod init' command, go.mod has not been created, prestep failed.";
    }

    @Override
    public String getPostInitErrorMessage() {
        return "There was an error in running 'go build' command, please fix your code/imports for maximum results.";
    }

    @Override
    protected GoDependencyManagerType getDependencyManager() { return GoDependencyManagerType.MODULES; }


    @Override
    public String getFileErrorMessage() {
        return "Cannot find vendor" + fileSeparator + "modules.txt" + " " +
                "file. '" + getDependencyManager().getType() + "' package manager initialize command failed. The UA was unable to extract any dependencies.";
    }

    @Override
    public String getPackageManager() { return MODULES; }

    /**
     * modulesAvailable is filled for a folder and reused while the same folder is asked again.
     */
    private boolean checkForModulesAvailability(String projectFolder){
        // Asking for "/a" twice runs `go version` and the environment checks once; asking for "/b"
        // next recomputes them and replaces the cached folder.
        if (modulesAvailable == null || !projectFolder.equals(modulesAvailableFolder)) {
            modulesAvailableFolder = projectFolder;
            if(isGoVersionValid()){
                modulesAvailable = checkProjectLocation(projectFolder);
            }
            else{
                logger.debug("failed to find valid Go version; scanning without dependency manager is supported from Go version 1.11 and above");
                modulesAvailable = false;
            }
        }
        return modulesAvailable;
    }

    /**
     * GO111MODULE unset or "auto": allowed only when GOPATH is empty or the folder is not inside it.
     * For example, GOPATH /home/u/go with project /home/u/go/src/app gives false, and with
     * /home/u/go2/app true. "on" gives true. "off" or any other value gives false.
     */
    private boolean checkProjectLocation(String projectFolder){
        String goPath = GoUtils.getEnvVariableGoPath();
        String go111Module = GoUtils.getEnvVariableGo111Module();

        if(StringUtils.isEmpty(go111Module) || go111Module.equals("auto")){
            if(StringUtils.isEmpty(goPath) || !Paths.get(projectFolder).startsWith(goPath)){
                return true;
            }
            else{
                logger.warn("the GO111MODULE isn't set (or set to 'auto'); in such case Go 1.11+ does not allow projects inside of GOPAHT/src to be scanned when" +
                        " any dependency manager other than 'modules' is set in the '" + "go.dependencyManager" +
                        "' flag;Please set a valid value for '" + "go.dependencyManager" + "' or move the project outside of GOPAHT/src");
                return false;
            }
        }
        else if(go111Module.equals("on")){
            return true;
        }
        else if(go111Module.equals("off")){
            logger.warn("the value of GO111MODULE is set to 'off' - remove it or set it to 'on' to support scanning with 'modules' dependency manager");
            return false;
        }
        return false;
    }


}
