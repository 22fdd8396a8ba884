package org.lorlerix.agent.dependency.resolver.go;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Helpers shared by the Go dependency managers.
 */
public final class GoUtils {

    private static final String INCOMPATIBLE = "+incompatible";

    private GoUtils() {
    }

    /**
     * @return the GOPATH environment variable, null when unset
     */
    public static String getEnvVariableGoPath() {
        return System.getenv("GOPATH");
    }

    /**
     * @return the GO111MODULE environment variable, null when unset
     */
    public static String getEnvVariableGo111Module() {
        return System.getenv("GO111MODULE");
    }

    /**
     * "github.com/owner/repo" gives "owner"; a name without such a part is its own group.
     */
    public static String getGroupId(String name) {
        String[] parts = name.split("/");
        return parts.length > 2 ? parts[1] : name;
    }

    /**
     * "v1.2.3+incompatible" gives "1.2.3".
     */
    public static String cleanVersion(String version) {
        if (version.startsWith("v")) {
            version = version.substring(1);
        }
        if (version.endsWith(INCOMPATIBLE)) {
            version = version.substring(0, version.length() - INCOMPATIBLE.length());
        }
        return version;
    }

    /**
     * Sets the SHA-1 of "artifactId@version", or of "artifactId@commit" when there is no version.
     */
    public static void setSha1(DependencyInfo dependencyInfo) {
        String version = dependencyInfo.getVersion() != null ? dependencyInfo.getVersion() : dependencyInfo.getCommit();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((dependencyInfo.getArtifactId() + "@" + version).getBytes(StandardCharsets.UTF_8));
            dependencyInfo.setSha1(HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
