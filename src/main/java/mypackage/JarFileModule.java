package mypackage;

import java.util.jar.JarFile;

/**
 * A jar of the analysis scope.
 */
public class JarFileModule {

    private final JarFile jarFile;

    public JarFileModule(JarFile jarFile) {
        this.jarFile = jarFile;
    }

    public JarFile getJarFile() {
        return jarFile;
    }

    @Override
    public String toString() {
        return jarFile.getName();
    }
}
