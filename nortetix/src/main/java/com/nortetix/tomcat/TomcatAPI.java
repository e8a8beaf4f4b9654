/*
 * Sends manager commands as GET requests carrying a precomputed Basic authorization header and
 * turns the plain-text answers into results: command builds the URL, requires an answer starting
 * with OK and maps a failed connection to TomcatStoppedException, and getApplications parses the
 * list answer into AppInfo objects.
 */
package com.nortetix.tomcat;

import com.nortetix.data.Credentials;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A client of the text interface of Tomcat's manager application, at /manager/text under the
 * server's URL, used as a user with the manager-script role.
 */
public class TomcatAPI {
    private final URL managerUrl;
    private final String authorization;

    public TomcatAPI(URL serverUrl, Credentials credentials) throws MalformedURLException {
        this.managerUrl = new URL(serverUrl, "/manager/text/");
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(
                (credentials.getUser() + ":" + credentials.getPassword()).getBytes(StandardCharsets.UTF_8));
    }

    /** The deployed applications by context path. */
    public Map<String, AppInfo> getApplications() throws IOException, TomcatStoppedException {
        Map<String, AppInfo> result = new LinkedHashMap<>();
        String[] lines = command("list", null).split("\n");
        // after the "OK - Listed applications" line, each line is path:status:sessions:docBase
        for (int n = 1; n < lines.length; n++) {
            // The limit of 4 keeps colons inside the docBase in the last part, and trim drops a
            // carriage return left by CRLF line ends; "/hello:running:0:hello" gives path
            // "/hello", status running, 0 sessions and name "hello".
            String[] parts = lines[n].trim().split(":", 4);
            if (parts.length < 4) continue;
            AppInfo app = new AppInfo();
            app.path = parts[0];
            // A status other than running or stopped throws IllegalArgumentException.
            app.status = AppInfo.Status.valueOf(parts[1]);
            app.sessionCount = Integer.parseInt(parts[2]);
            app.name = parts[3];
            result.put(app.path, app);
        }
        return result;
    }

    public void startApplication(String path) throws IOException, TomcatStoppedException {
        command("start", path);
    }

    public void stopApplication(String path) throws IOException, TomcatStoppedException {
        command("stop", path);
    }

    public void undeployApplication(String path) throws IOException, TomcatStoppedException {
        command("undeploy", path);
    }

    /** Runs a manager command; an answer other than "OK - ..." is an IOException with Tomcat's message. */
    private String command(String name, String path) throws IOException, TomcatStoppedException {
        // The path is URL-encoded into the query, so "/hello" is sent as path=%2Fhello.
        URL url = new URL(managerUrl, path == null ? name : name + "?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", authorization);
        connection.setConnectTimeout(5000);
        String response;
        try {
            response = IOUtils.urlConnectionAsString(connection);
        } catch (ConnectException e) {
            throw new TomcatStoppedException(e);
        }
        if (!response.startsWith("OK")) {
            throw new IOException("Tomcat manager " + name + (path == null ? "" : " " + path) + " failed: " + response.trim());
        }
        return response;
    }
}
