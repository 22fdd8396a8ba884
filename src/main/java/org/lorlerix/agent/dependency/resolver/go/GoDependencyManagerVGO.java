/*
 * Reads Go dependencies from go.mod and vendor/modules.txt into DependencyInfo lists for the VGO
 * manager. getDependenciesFile prefers vendor/modules.txt over go.mod, and parse sends the file to
 * parseModulesTxt or parseGoMod by its name. collectDependencies may copy the project to a temp
 * folder, may run the VGO init and build commands, then parses go.mod and deletes the copy.
 * preStepInit and preStepPostInit run the same VGO commands as separate steps. isGoVersionValid
 * parses `go version` output, serves the modules subclass, and helps recommendationHandler choose
 * between VGO and MODULES.
 */
package org.lorlerix.agent.dependency.resolver.go;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.config.enums.GoDependencyManagerType;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.logger.LoggerFactory;

@EnableRecommendation(prefix = "go")
public class GoDependencyManagerVGO extends GoDependencyManagerAbstract {

    /* --- Static member --- */

    protected static final String REGEX = "v\\d\\.\\d\\.\\d-\\d{14}-\\w{12}";

    /**
     * Marker between the original module and its replacement in a modules.txt header line.
     */
    private static final String GO_REPLACE_DIRECTIVE = "=>";
    private static final String GO_REPLACE = "replace";
    public static final String VGO = "VGO";
    private final String DOUBLE_SLASH = "//";

    /**
     * Header lines starting with this marker carry no module and are skipped.
     */
    private static final String GO_EXPLICIT = "## explicit";

    /* --- Logger --- */

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /* --- Constructors --- */

    public GoDependencyManagerVGO(boolean ignoreSourceFiles, boolean collectDependenciesAtRuntime, boolean goDetailedHierarchyTree) {
        super(ignoreSourceFiles, collectDependenciesAtRuntime, goDetailedHierarchyTree);
    }

    public GoDependencyManagerVGO() {

    }

    /* --- Override methods --- */

    @Override
    public String[] getBomPattern() {
        return new String[]{"**/*go.mod"};
    }

    @Override
    public List<DependencyInfo> collectDependencies(String rootDirectory) throws Exception {

        logger.debug("collecting dependencies using 'Vgo'");

        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        allowDeleteNewFile = false;
        File goModFile = new File(rootDirectory + fileSeparator + "go.mod");
        boolean deleteTempFolder = false;

        String goPath =GoUtils.getEnvVariableGoPath();
        // A project outside GOPATH is copied to a temp folder and processed there. The copy is
        // deleted once go.mod has been parsed or found missing.
        if(StringUtils.isNotEmpty(goPath) && !Paths.get(rootDirectory).startsWith(goPath)) {
            rootDirectory = copyToTempFolder(rootDirectory).getPath();
            goModFile = new File(rootDirectory + fileSeparator + "go.mod");
            deleteTempFolder = true;
        }

        // if the dependencies are collected during runtime
        if (collectDependenciesAtRuntime) {

            // create 'go.mod' if not found in project
            if (!goModFile.isFile()) {
                allowDeleteNewFile = true;
                Command cmd = new Command(rootDirectory, GoDependencyManagerType.VGO.getType(), "mod", "init");
                cmd.setSaveOutput(false);
                boolean commandStatus = cmd.execute();
                if (!commandStatus) {
                    logger.warn("There was an error in running 'vgo mod init' command, go.mod has not been created, prestep failed.");
                    failErrorLevelHandler.handleFailErrorLevel("go.collectDependenciesAtRuntime = true but pre-step failed", logger, "preStep", isImpactAnalysisEnabled);
                }
            }

            //run 'vgo build'
            Command cmd = new Command(rootDirectory, GoDependencyManagerType.VGO.getType(), "build");
            cmd.setSaveOutput(false);
            boolean commandStatus = cmd.execute();
            if (!commandStatus) {
                logger.warn("There was an error in running 'vgo build' command, please fix your code/imports for maximum results. The UA will try to parse the 'go.mod' file as-is.");
                failErrorLevelHandler.handleFailErrorLevel("go.collectDependenciesAtRuntime = true but pre-step failed", logger, "preStep", isImpactAnalysisEnabled);
            }
        }

        // The finally block removes the temp copy both after parsing and when the missing-go.mod
        // exception is thrown.
        try {
            //verify go.mod exists
            if (goModFile.isFile()) {
                    dependencyInfos.addAll(parseGoMod(goModFile));
            } else {
                throw new Exception("Cannot find go.mod file.  Make sure 'go.collectDependenciesAtRuntime' is set to true or create an empty go.mod file and run the 'vgo build' command.");
            }
        } finally {
            if (deleteTempFolder) {
                FileUtils.deleteDirectory(new File(rootDirectory));
            }
        }

        return dependencyInfos;
    }

    public List<DependencyInfo> parseGoMod(File goModFile) throws FileNotFoundException {
        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        // Carries the require-block state from line to line; it opens on "require (" and closes on
        // ")".
        boolean insideRequire = false;
        String currLine;
        try (FileReader fileReader = new FileReader(goModFile);
             BufferedReader bufferedReader = new BufferedReader(fileReader);) {
            while ((currLine = bufferedReader.readLine()) != null) {
                try {
                    // A one-line form such as "require github.com/a/b v1.2.0" splits on single
                    // spaces into name token 1 and version token 2.
                    if (currLine.startsWith("require")) {
                        //multiple libraries found
                        if (currLine.trim().endsWith("(")) {
                            insideRequire = true;
                            continue;
                        } else {
                            String[] requiresLine = currLine.split(" ");
                            DependencyInfo dependencyInfo = createDependencyInfo(requiresLine[1], requiresLine[2]);
                            dependencyInfos.add(dependencyInfo);
                        }
                    }
                    if (insideRequire) {
                        // Blank lines and // comment lines inside the block are ignored.
                        if (!currLine.trim().equals("") && !currLine.trim().startsWith(DOUBLE_SLASH)) {
                            //found end of 'require' section
                            if (currLine.trim().endsWith(")")) {
                                insideRequire = false;
                                continue;
                            } else {
                                // Tabs are removed first, so "\tgithub.com/x/y v0.3.0 // indirect"
                                // gives name github.com/x/y and version v0.3.0; any trailing
                                // comment tokens are never read.
                                currLine = currLine.replaceAll("\t", "");
                                String[] spaceSplit = currLine.split(" ");
                                DependencyInfo dependencyInfo = createDependencyInfo(spaceSplit[0], spaceSplit[1]);
                                dependencyInfos.add(dependencyInfo);
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    logger.warn("IndexOutOfBound Exception: row: {} , {}", currLine, e.getMessage());
                }
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException io) {
            logger.warn("IOException: {}", io.getMessage());
            logger.debug("", io);
        }

        return dependencyInfos;
    }

    public List<DependencyInfo> parseModulesTxt(File modulesFile) throws FileNotFoundException {
        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        String currLine;

        try (FileReader fileReader = new FileReader(modulesFile);
             BufferedReader bufferedReader = new BufferedReader(fileReader);) {

            // Declared outside the loop so that package lines without "#" inherit the version or
            // commit of the most recent module header.
            String version = null;
            String commitId = null;
            while ((currLine = bufferedReader.readLine()) != null) {
                String name;
                if (currLine.startsWith("#")) {
                    if (currLine.startsWith(GO_EXPLICIT)) {
                        continue;
                    }

                    // Header lines without a space are skipped.
                    if (currLine.contains(" ")) {
                        String[] dependencyDetails = currLine.split(" ");

                        // Headers with fewer than three tokens have no version and are skipped.
                        if (dependencyDetails.length < 3) {
                            continue;
                        }

                        // "# a v1.0.0 => b v2.0.0" has six tokens, so the name becomes b with
                        // version v2.0.0; "# a v1.0.0 => ../local" has five and keeps a v1.0.0.
                        if (dependencyDetails.length > 5 && dependencyDetails[3].equals(GO_REPLACE_DIRECTIVE)) {
                            dependencyDetails[1] = dependencyDetails[4];
                            dependencyDetails[2] = dependencyDetails[5];
                        }

                        name = dependencyDetails[1];

                        Pattern pattern = Pattern.compile(REGEX);
                        Matcher matcher = pattern.matcher(dependencyDetails[2]);

                        // For a pseudo-version, the commit is the text after the last dash and the
                        // version is cleared; otherwise the token is the version and the commit is
                        // cleared.
                        if (matcher.find()) {
                            commitId = dependencyDetails[2].substring(dependencyDetails[2].lastIndexOf("-") + 1);
                            version = null;
                        } else {
                            version = dependencyDetails[2];
                            commitId = null;
                        }
                    } else {
                        continue;
                    }// end if -- contains space
                } else {
                    // A package line becomes a dependency named by the whole line, with the
                    // version or commit left from the preceding header.
                    name = currLine;
                }// end-if -- startsWith('#')

                DependencyInfo dependencyInfo = new DependencyInfo();
                dependencyInfo.setGroupId(GoUtils.getGroupId(name));
                dependencyInfo.setArtifactId(name);
                if (StringUtils.isNotEmpty(version)) {
                    dependencyInfo.setVersion(GoUtils.cleanVersion(version));
                }
                if (StringUtils.isNotEmpty(commitId)) {
                    dependencyInfo.setCommit(commitId);
                }
                dependencyInfo.setDependencyType(DependencyType.GO);
                GoUtils.setSha1(dependencyInfo);
                // contains uses DependencyInfo.equals, so an entry equal to one already collected
                // is added only once.
                if (!dependencyInfos.contains(dependencyInfo)) {
                    dependencyInfos.add(dependencyInfo);
                }
            }//end-while

        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException io) {
            logger.warn("IOException: {}", io.getMessage());
            logger.debug("", io);
        } catch (Exception e) {
            logger.warn("Exception: {}", e.getMessage());
            logger.debug("", e);
        }

        return dependencyInfos;
    }

    protected boolean isGoVersionValid() {
        // Runs in the current working directory, and the output lines are read afterwards whatever
        // the exit status.
        Command cmd = new Command(".", "go", "version");
        cmd.execute();
        List<String> lines = cmd.getOutputLines();
        // Exactly one output line is expected; no output or several lines give false.
        if (lines != null && lines.size() == 1){
            try {
                // "go version go1.21.0 linux/amd64" gives third token go1.21.0, then 1.21.0 after
                // dropping the first two characters.
                String goVersion = lines.get(0).split(" ")[2].substring(2);
                if (!goVersion.contains(".")){
                    logger.warn("failed extracting go version out of {}", goVersion);
                    return false;
                }
                String[] version = goVersion.split("\\.");
                // "1.10.3" gives major 1 and minor 10, so the result is false; "1.21.0" gives
                // minor 21, so it passes.
                if (Integer.parseInt(version[0]) <= 1 && Integer.parseInt(version[1]) < 11){
                    logger.warn("found Go version {}; scanning without dependency manager is supported from Go version 1.11 and above", goVersion);
                    return false;
                }
                return true;
            }catch (IndexOutOfBoundsException|NumberFormatException e){
                logger.warn("failed extracting go version out of {}", lines.get(0));
            }
        }
        else{
            logger.debug("failed extracting go version");
        }
        return false;
    }

    @Override
    public boolean isImprovedResolving() {
        return true;
    }

    @Override
    public boolean preStepInit(String directory) {

        logger.debug("GoDependencyManager VGO -  preStepInit() - Start - Directory {}", directory);
        allowDeleteNewFile = false;
        File dependenciesFile = getDependenciesFile(directory);
        boolean statusInit = true;
        // Unlike the modules subclass, the init command runs whenever neither modules.txt nor
        // go.mod exists, without checking the Go version or environment.
        if (dependenciesFile == null) {
            allowDeleteNewFile = true;
            Command cmd = new Command(directory, GoDependencyManagerType.VGO.getType(), "mod", "init");
            cmd.setSaveOutput(false);
            statusInit = cmd.execute();
        }

        logger.debug("GoDependencyManager VGO -  preStepInit() - EndEnd - Status {}", statusInit);
        return statusInit;
    }

    @Override
    public boolean preStepPostInit(String directory) {
        logger.debug("GoDependencyManager VGO -  preStepPostInit() - Start - Directory {}", directory);
        Command cmd = new Command(directory, GoDependencyManagerType.VGO.getType(), "build");
        cmd.setSaveOutput(false);
        boolean buildStatus = cmd.execute();

        // Vendoring runs even if the build failed; the combined status is true only when both
        // commands succeed.
        Command cmdV = new Command(directory, GoDependencyManagerType.VGO.getType(), "mod", "vendor");
        cmdV.setSaveOutput(false);
        boolean vendorStatus = cmdV.execute();

        boolean commandStatus = buildStatus && vendorStatus;
        logger.debug("GoDependencyManager VGO -  preStepPostInit() - End - Status {}", commandStatus);
        return commandStatus;

    }

    @Override
    public File getDependenciesFile(String directory) {
        logger.debug("GoDependencyManager Modules/VGO - getDependenciesFile - START - {}", directory);
        // vendor/modules.txt wins when present; otherwise go.mod is returned if it exists, and
        // null if neither exists.
        File modulesFile = new File(directory + fileSeparator + "vendor" + fileSeparator + "modules.txt");
        if (!modulesFile.isFile()) {
            File goModFile = new File(directory + fileSeparator + "go.mod");
            if (!goModFile.isFile()){
                goModFile = null;
            }
            modulesFile = goModFile;
        }
        logger.debug("GoDependencyManager Modules/VGO - getDependenciesFile - END - status: {}", (modulesFile != null));
        return modulesFile;
    }

    @Override
    public List<DependencyInfo> parse(File file) throws FileNotFoundException {
        logger.debug("GoDependencyManager Modules/VGO - parse() - Start");
        List<DependencyInfo> dependencyInfos;
        // Only a file named exactly modules.txt goes to parseModulesTxt; every other name is read
        // as go.mod.
        if (file.getName().equals("modules.txt")) {
            dependencyInfos = parseModulesTxt(file);
        } else {
            dependencyInfos = parseGoMod(file);
        }
        logger.debug("GoDependencyManager Modules/VGO - parse() - End, found: {} dependencies", dependencyInfos.size());
        return dependencyInfos;
    }

    @Override
    public String getInitErrorMessage() {
        return "There was an error in running 'vgo mod init' command, go.mod has not been created, prestep failed.";
    }

    @Override
    public String getPostInitErrorMessage() {
        return "There was an error in running 'vgo build' command, please fix your code/imports for maximum results.";
    }

    @Override
    public String getFileErrorMessage() {
        return "Cannot find go.mod file." + " " +
                "'" + getDependencyManager().getType() + "' package manager initialize command failed. The UA was unable to extract any dependencies.";
    }

    @Override
    protected boolean deleteNewlyCreatedFiles() {
        return false;
    }

    @Override
    protected GoDependencyManagerType getDependencyManager() {
        return GoDependencyManagerType.VGO;
    }

    @Override
    protected String[] getManifestFileArr() {
        return new String[]{"go.mod"};
    }

    @Override
    public String getPackageManager() { return VGO; }

    @Override
    public Collection<String> getRecommendationIncludes() {
        return new LinkedList<>();
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        // A null GOPATH skips the VGO branch, so recommending MODULES then depends only on the Go
        // version check.
        String goPath = GoUtils.getEnvVariableGoPath();
        for(String filePath: filesSet) {
            // Only the first matching go.mod or modules.txt decides, because of the break. Under
            // GOPATH VGO is recommended. Elsewhere MODULES is recommended only with
            // Go 1.11 or later. putIfAbsent keeps values already present in params.
            if (filePath.endsWith(OsUtils.SYS_FILE_SEPARATOR + "go.mod") ||
                    filePath.endsWith(OsUtils.SYS_FILE_SEPARATOR + "vendor" + OsUtils.SYS_FILE_SEPARATOR + "modules.txt")) {

                if(goPath !=  null && Paths.get(filePath).startsWith(goPath)) {
                    params.putIfAbsent("go.resolveDependencies", true);
                    params.putIfAbsent("go.dependencyManager", GoDependencyManagerType.VGO.getType());
                    logger.info("{} file/folder detected", "go.mod or modules.txt");
                }
                else if(isGoVersionValid()){
                    params.putIfAbsent("go.resolveDependencies", true);
                    params.putIfAbsent("go.dependencyManager", GoDependencyManagerType.MODULES.getType());
                    logger.info("{} file/folder detected", "go.mod or modules.txt");
                }
                break;
            }
        }
    }

    @Override
    public String[] getValidateCommandParams(){ return new String[]{"go", "version"}; }

}
