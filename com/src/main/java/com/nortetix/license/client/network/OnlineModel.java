package com.nortetix.license.client.network;

import com.nortetix.io.IOUtils;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.Registration;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Talks to the licence server, whose address the system property com.nortetix.license.server
 * gives (by default a server on this machine). Each request is an HTTP form POST; the answer is in
 * properties format: status (ok or refused), message, and for an accepted key the session id,
 * the key to use, the heartbeat interval in milliseconds and the licence's variant, orderId,
 * expirationDate, maxReleaseDate and orderDate.
 */
public class OnlineModel {
    private static final Logger log = Logger.getLogger(OnlineModel.class.getName());
    static final String DEFAULT_SERVER = "http://127.0.0.1:9325/license";

    private final LicenseParams params;
    private String licenseKey;
    private int heartbeat = 60000;
    private String lastResponse;

    public OnlineModel(LicenseParams params) {
        this.params = params;
    }

    /**
     * Asks the server to confirm the registration's key, opening a session or keeping sessionId
     * alive. An accepted key becomes the registration's licence.
     * @return the session id
     * @throws IOException when the server cannot be reached
     * @throws InvalidLicenseException when the server refuses the key
     */
    public String contactServer(String sessionId) throws IOException, InvalidLicenseException {
        Registration registration = params.registration;
        Map<String, String> request = new LinkedHashMap<>();
        request.put("action", "check");
        request.put("sessionId", sessionId == null ? "" : sessionId);
        request.put("licenseKey", registration.getLicenseKey());
        request.put("companyName", registration.getCompanyName());
        request.put("product", String.valueOf(registration.getStoreNumber()));
        request.put("version", registration.getVersion());
        Properties answer = post(request);
        if (!"ok".equals(answer.getProperty("status"))) {
            throw new InvalidLicenseException(answer.getProperty("message", "The license server did not accept this license key."), null);
        }
        licenseKey = answer.getProperty("licenseKey", registration.getLicenseKey());
        heartbeat = Integer.parseInt(answer.getProperty("heartbeat", "60000"));
        registration.setLicense(new License(Integer.parseInt(answer.getProperty("variant", "0")), Integer.parseInt(answer.getProperty("orderId", "0")),
                Long.parseLong(answer.getProperty("expirationDate", "0")), Long.parseLong(answer.getProperty("maxReleaseDate", "0")),
                Long.parseLong(answer.getProperty("orderDate", "0"))));
        return answer.getProperty("sessionId", sessionId);
    }

    public int getHeartbeat() {
        return heartbeat;
    }

    /** The key the server confirmed, or null before it has confirmed one. */
    public String getLicenseKey() {
        return licenseKey;
    }

    public String getLastResponse() {
        return lastResponse;
    }

    /** Tells the server the session has ended; failures are only logged. */
    public void sendServerDisconnect(String sessionId) {
        if (sessionId == null) return;
        Map<String, String> request = new LinkedHashMap<>();
        request.put("action", "disconnect");
        request.put("sessionId", sessionId);
        try {
            post(request);
        } catch (IOException e) {
            log.log(Level.FINE, "Could not tell the license server that session " + sessionId + " ended", e);
        }
    }

    /** Ends the session and forgets what the server confirmed. */
    public void close(String sessionId) {
        sendServerDisconnect(sessionId);
        licenseKey = null;
    }

    private Properties post(Map<String, String> request) throws IOException {
        URL url = new URL(System.getProperty("com.nortetix.license.server", DEFAULT_SERVER));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        IOUtils.postForm(connection, request);
        try (InputStream in = connection.getInputStream()) {
            lastResponse = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Properties answer = new Properties();
        answer.load(new StringReader(lastResponse));
        return answer;
    }
}
