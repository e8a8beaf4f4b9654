/*
 * Tests LocalTomcat without a real Tomcat. updateNginxConfigText is checked on plain config
 * strings, and the application checks run against a JDK HttpServer on a free port that plays
 * Tomcat's manager list and the application's page. serve writes the deployment.properties that
 * marks webapps/app as the application "app" and starts the server. Each test's handler records or
 * shapes the requests, and each finally block stops the server.
 */
package com.nortetix.servlet.admin;

import com.nortetix.data.Credentials;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LocalTomcatTest {
    @Test
    void nginxLocationBlockIsAddedCompletedAndFilledWhenEmpty() {
        String proxy = "http://127.0.0.1:42524";
        // A server block with no location for /app/ gets a new one, opening with its comment and
        // carrying the given proxy_pass.
        String added = LocalTomcat.updateNginxConfigText("server {\n    listen 80;\n}\n", "/app/", proxy);
        assertTrue(added.contains("location /app/ {\n      #Modify this location block"), added);
        assertTrue(added.contains("proxy_pass " + proxy + ";"));

        // An existing block keeps its own directives such as proxy_read_timeout, so the 7200s
        // timeout is not added, and only the proxy_pass target is replaced.
        String kept = LocalTomcat.updateNginxConfigText("server {\n    location /app/ {\n      proxy_read_timeout 60s;\n      proxy_pass http://old;\n    }\n}\n", "/app/", proxy);
        assertTrue(kept.contains("proxy_read_timeout 60s;") && !kept.contains("proxy_read_timeout 7200s"), kept);
        assertTrue(kept.contains("proxy_pass " + proxy + ";") && !kept.contains("http://old"));

        String emptyBlock = "server {\n    location /app/ {\n    }\n}\n";
        // An empty location block is filled in place rather than duplicated: the result starts
        // with the block's opening line followed by the comment, and has exactly one proxy_pass,
        // since split with limit -1 yields one more piece than there are matches.
        String filled = LocalTomcat.updateNginxConfigText(emptyBlock, "/app/", proxy);
        assertTrue(filled.startsWith("server {\n    location /app/ {\n      #Modify"), filled);
        assertEquals(1, filled.split("proxy_pass ", -1).length - 1);
        assertTrue(filled.endsWith("}\n}\n"));
    }

    /**
     * Puts the application "app" with its deployment info into webapps, and starts a server that
     * answers for Tomcat's manager and the application, as far as LocalTomcat asks for them.
     */
    private static HttpServer serve(File webapps, HttpHandler handler) throws IOException {
        File properties = new File(webapps, "app/WEB-INF/classes/deployment.properties");
        properties.getParentFile().mkdirs();
        Files.writeString(properties.toPath(), "shortName=app\nversion=2\n");
        // Port 0 lets the system pick a free port, which the tests read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Answers 200 with the given listing for a manager list request, else with the app's page. */
    private static void answer(HttpExchange exchange, String listing) throws IOException {
        // Any path under /manager/text/list gets the listing; every other path, including the
        // application's own URL, gets the page body.
        byte[] body = (exchange.getRequestURI().getPath().startsWith("/manager/text/list") ? listing : "app page").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    @Test
    void listingWithTestRunningRequestsEachRunningApplication(@TempDir File webapps) throws Exception {
        // The handler runs on the server's threads, so a copy-on-write list keeps the recorded
        // paths readable from the test thread.
        List<String> requested = new CopyOnWriteArrayList<>();
        HttpServer server = serve(webapps, exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            // The listing names /app as running with 3 sessions, which is what the status and
            // sessionCount assertions expect back.
            answer(exchange, "OK - Listed applications\n/app:running:3:app\n");
            exchange.close();
        });
        try {
            int port = server.getAddress().getPort();
            LocalTomcat tomcat = new LocalTomcat(null, "localhost", port, webapps, webapps, webapps, new Credentials("u", "p"));
            // Passing true makes LocalTomcat request each running application's URL, which the
            // recorded paths then show.
            AppInfo app = tomcat.getApplications(true).get("app");
            assertEquals(AppInfo.Status.running, app.status);
            assertEquals(3, app.sessionCount);
            // the URL test asks for the path without its trailing slash
            assertTrue(requested.contains("/app"), requested.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aRejectedLoginCountsAsRunningAndARedirectLoopIsSkipped(@TempDir File webapps) throws Exception {
        HttpServer server = serve(webapps, exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean byName = exchange.getRequestHeaders().getFirst("Host").startsWith("127.0.0.1");
            if (path.startsWith("/manager/") && !"Basic dTpw".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                // only u:p may log in
                exchange.sendResponseHeaders(401, -1);
            } else if (byName && path.equals("/app/")) {
                // the hostname candidate redirects to itself
                exchange.getResponseHeaders().add("Location", "/app/");
                exchange.sendResponseHeaders(302, -1);
            } else {
                answer(exchange, "OK - Listed applications\n/app:running:0:app\n");
            }
            exchange.close();
        });
        try {
            int port = server.getAddress().getPort();
            // Credentials the manager turns away with 401 still make isTomcatRunning true.
            assertTrue(new LocalTomcat(null, "127.0.0.1", port, webapps, webapps, webapps, new Credentials("u", "new")).isTomcatRunning());
            LocalTomcat tomcat = new LocalTomcat(null, "127.0.0.1", port, webapps, webapps, webapps, new Credentials("u", "p"));
            assertEquals("http://localhost:" + port + "/app/", tomcat.getApplications(false).get("app").url.toString());
        } finally {
            server.stop(0);
        }
    }
}
