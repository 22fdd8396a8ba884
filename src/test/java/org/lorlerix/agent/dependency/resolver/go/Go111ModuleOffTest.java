/*
 * Checks that, with GO111MODULE=off, both pre-steps of the modules manager return false for a
 * fresh Go project in a temporary folder. The project comes from
 * GoDependencyManagerTest.goProject.
 */
package org.lorlerix.agent.dependency.resolver.go;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Run by surefire's go111module-off execution, with GO111MODULE=off.
 */
@Tag("go111module-off")
class Go111ModuleOffTest {

    @Test
    void modulesRefuseToRunWhenGo111ModuleIsOff(@TempDir Path temp) throws Exception {
        String project = GoDependencyManagerTest.goProject(temp.resolve("app"));
        GoDependencyManagerModules modules = new GoDependencyManagerModules();
        assertFalse(modules.preStepInit(project));
        assertFalse(modules.preStepPostInit(project));
    }
}
