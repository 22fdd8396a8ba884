/*
 * Tests the web service client end to end against a Python stub server started once for the class
 * and stopped after all tests. Each test builds a WsApi in a different way: from values, a
 * settings file, the home folder or the environment. It then issues the organization-policies
 * request and checks the names, the counts or the exceptions. Two tests bring up their own
 * endpoint instead: an in-process HTTP server that counts connections, and an authenticating proxy
 * process.
 */
package com.lorlerix.jsdk.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorlerix.jsdk.api.model.request.GetOrganizationPoliciesRequest;
import com.lorlerix.jsdk.api.model.request.common.ApiRequest;
import com.lorlerix.jsdk.api.model.response.GetPoliciesResponse;
import com.lorlerix.jsdk.api.model.response.PolicyDto;
import com.lorlerix.jsdk.api.model.response.common.ApiResponse;
import com.lorlerix.jsdk.api.utils.WsApiBuilder;
import com.lorlerix.jsdk.api.utils.WsApiException;
import com.lorlerix.jsdk.api.utils.WsProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the client against stubs/ws_api_server.py, which surefire's WSJS_* variables point at.
 */
class WsApiTest {

    /**
     * The same port value is passed to the stub as its listening port and built into URL.
     */
    private static final String PORT = System.getProperty("ws.test.port");
    private static final String URL = "http://127.0.0.1:" + PORT;
    /**
     * These two values are handed to the stub as the credentials it accepts, so every builder in
     * this class that uses them gets answers.
     */
    private static final String ORG = "env-org-token";
    private static final String USER = "env-user-key";
    private static Process server;

    @TempDir
    Path temp;

    @BeforeAll
    static void startServer() throws Exception {
        server = new ProcessBuilder("python3", "stubs/ws_api_server.py", PORT, ORG, USER, "stubs/policies.json").start();
        // Reading one line blocks until the stub writes to its output or exits, which serves as
        // the ready signal before any test connects.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    private static List<String> policyNames(WsApi wsApi) throws WsApiException {
        // Reduces a response to policy names, so tests can compare either the exact list or just
        // its size.
        GetPoliciesResponse response = wsApi.call(new GetOrganizationPoliciesRequest());
        return response.getPolicies().stream().map(PolicyDto::getName).collect(Collectors.toList());
    }

    private static WsApiBuilder builder(String orgToken) {
        // Builders from values use URL plus "/agent", while the settings JSON below gives the bare
        // URL; both forms reach the stub.
        return WsApiBuilder.create().setBaseUrl(URL + "/agent").setOrgToken(orgToken).setUserKey(USER);
    }

    @Test
    void buildFromValuesNeedsAWellFormedUrl() throws Exception {
        // The names and their order are those the stub serves from its policies file.
        assertEquals(List.of("Reject GPL", "Approve MIT"), policyNames(builder(ORG).build()));
        // A blank URL and a URL without a scheme both make build return null rather than throw.
        assertNull(WsApiBuilder.create().setBaseUrl(" ").build());
        assertNull(WsApiBuilder.create().setBaseUrl("127.0.0.1:" + PORT).build());
    }

    @Test
    void buildFromSettingsFileAndFromTheHomeFolder() throws Exception {
        // The keys are orgToken, url and userkey, the last in lower case.
        String settings = "{\"orgToken\":\"" + ORG + "\",\"url\":\"" + URL + "\",\"userkey\":\"" + USER + "\"}";
        File file = temp.resolve("settings.json").toFile();
        Files.writeString(file.toPath(), settings);
        assertEquals(2, policyNames(WsApiBuilder.create().buildFromWsSettingsFile(file)).size());

        // The no-argument buildFromWsSettingsFile reads .ws/config/settings.json under user.home,
        // so the file is placed there under temp.
        Path config = Files.createDirectories(temp.resolve(".ws/config"));
        Files.writeString(config.resolve("settings.json"), settings);
        String home = System.getProperty("user.home");
        System.setProperty("user.home", temp.toString());
        try {
            assertEquals(2, policyNames(WsApiBuilder.create().buildFromWsSettingsFile()).size());
        } finally {
            // Restoring user.home in finally keeps a failed assertion from leaving later tests
            // with the temp folder as their home.
            System.setProperty("user.home", home);
        }
        // A settings file that does not exist yields null, not an exception.
        assertNull(WsApiBuilder.create().buildFromWsSettingsFile(temp.resolve("missing.json").toFile()));
    }

    @Test
    void buildFromOsEnv() throws Exception {
        // The URL and credentials come from the WSJS_* variables that surefire sets.
        assertEquals(2, policyNames(WsApiBuilder.create().buildFromOsEnv()).size());
    }

    @Test
    void callFillsInDefaultsAndReturnsTypedPolicies() throws Exception {
        GetOrganizationPoliciesRequest request = new GetOrganizationPoliciesRequest();
        GetPoliciesResponse response = builder(ORG).build().call(request);
        assertEquals("101", response.getPolicies().get(0).getId());
        // call writes the client's org token, user key and headers into the request object it was
        // given, which the test reads back afterwards.
        assertEquals(ORG, request.getApiKey());
        assertEquals(USER, request.getUserKey());
        assertNotNull(request.getHeaders());
    }

    @Test
    void repeatedCallsReuseOneConnection() throws Exception {
        // The JDK's server keeps connections alive, so each new client shows as a new port.
        Set<Integer> clientPorts = ConcurrentHashMap.newKeySet();
        // Port 0 lets the OS choose a free port, which the builder reads back through getAddress.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", exchange -> {
            clientPorts.add(exchange.getRemoteAddress().getPort());
            // The request body is drained before replying so that the exchange ends cleanly and
            // the connection can carry the next request.
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"policies\":[]}".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A fixed length, rather than 0, which the JDK server treats as chunked, tells the
            // client where the response ends.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
        try {
            WsApi wsApi = WsApiBuilder.create().setBaseUrl("http://127.0.0.1:" + api.getAddress().getPort())
                    .setOrgToken(ORG).setUserKey(USER).build();
            for (int i = 0; i < 3; i++) {
                policyNames(wsApi);
            }
            // Three calls seen from a single client port mean the client reused one connection for
            // all of them.
            assertEquals(1, clientPorts.size());
        } finally {
            api.stop(0);
        }
    }

    @Test
    void callErrorsEndInWsApiException() {
        WsApi wsApi = builder(ORG).build();
        // A null request, a request whose response class is null, and a token the stub rejects
        // must all surface as WsApiException.
        assertThrows(WsApiException.class, () -> wsApi.call(null));
        assertThrows(WsApiException.class, () -> wsApi.call(new ApiRequest("getNothing") {
            @Override
            public Class<? extends ApiResponse> responseClassType() {
                return null;
            }
        }));
        assertThrows(WsApiException.class, () -> builder("wrong-token").build().call(new GetOrganizationPoliciesRequest()));
    }

    @Test
    void callThroughAnAuthenticatingProxy() throws Exception {
        int port;
        // Binding port 0 and closing at once picks a free port for the proxy to bind, though
        // another process could take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path conf = Files.writeString(temp.resolve("tinyproxy.conf"),
                "Port " + port + "\nListen 127.0.0.1\nAllow 127.0.0.1\nBasicAuth proxy-user proxy-pass\n");
        // The -d flag keeps the proxy in the foreground, so this Process is the proxy itself and
        // destroy stops it; its output goes to a log in temp.
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString()).redirectErrorStream(true)
                .redirectOutput(temp.resolve("tinyproxy.log").toFile()).start();
        try {
            waitForPort(port);
            WsApi wsApi = builder(ORG).setProxy(new WsProxy("127.0.0.1", port, "proxy-user", "proxy-pass")).build();
            assertEquals(2, policyNames(wsApi).size());
            WsApi wrongPass = builder(ORG).setProxy(new WsProxy("127.0.0.1", port, "proxy-user", "wrong")).build();
            // With the wrong proxy password the call fails as WsApiException, which shows the
            // credentials are actually sent to the proxy.
            assertThrows(WsApiException.class, () -> policyNames(wrongPass));
        } finally {
            proxy.destroy();
        }
    }

    private static void waitForPort(int port) throws InterruptedException {
        // Tries up to 100 times at 100 ms intervals, about 10 seconds in all. It returns on the
        // first successful connect and otherwise returns silently, leaving the failure to the call
        // that follows.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }
}
