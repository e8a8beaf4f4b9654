/*
 * Builds a form-encoded request in memory as attributes are added, then posts it in call. The
 * constructor records the action and the body first, and each attribute call appends three
 * numbered parameters. call joins all parameters with & and fails on any status outside 2xx.
 */
package com.nortetix.aws.sqs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Sends one message to a queue with the queue service's SendMessage action, as an HTTP form
 * POST to the queue URL. The system property com.nortetix.aws.sqs.endpoint, when set (such as
 * http://127.0.0.1:9324), replaces the queue URL's scheme, host and port.
 */
public class SendMessage {
    private final Proxy proxy;
    private final boolean followRedirects;
    private final String queueUrl;
    /**
     * URL-encoded name=value pairs, kept in the order they were added, which is also the order
     * they are sent.
     */
    private final List<String> parameters = new ArrayList<>();
    /**
     * Numbers attributes from 1. It is raised before each use, so the first attribute becomes
     * MessageAttribute.1.
     */
    private int attributeCount;

    public SendMessage(@Nullable Proxy proxy, boolean followRedirects, String queueUrl, String body) {
        this.proxy = proxy;
        this.followRedirects = followRedirects;
        this.queueUrl = queueUrl;
        add("Action", "SendMessage");
        add("MessageBody", body);
    }

    /**
     * Adds a String-typed attribute and returns this, so calls can be chained.
     */
    public SendMessage setMessageAttribute(String name, String value) {
        return attribute(name, "String", value);
    }

    /**
     * Sends the number as decimal text with data type Number, so 42 becomes Value.StringValue=42.
     */
    public SendMessage setMessageAttribute(String name, long value) {
        return attribute(name, "Number", String.valueOf(value));
    }

    /**
     * For a second attribute a=x this adds MessageAttribute.2.Name=a,
     * MessageAttribute.2.Value.DataType=String and MessageAttribute.2.Value.StringValue=x.
     */
    private SendMessage attribute(String name, String dataType, String value) {
        String prefix = "MessageAttribute." + (++attributeCount) + ".";
        add(prefix + "Name", name);
        add(prefix + "Value.DataType", dataType);
        add(prefix + "Value.StringValue", value);
        return this;
    }

    private void add(String name, String value) {
        // URLEncoder turns spaces into + and other reserved characters into UTF-8 %XX escapes, as
        // the form content type expects.
        parameters.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    /**
     * Each call opens a new connection and sends every parameter, so calling it twice sends the
     * message twice.
     */
    public void call() throws IOException {
        URL url = new URL(queueUrl);
        String endpoint = System.getProperty("com.nortetix.aws.sqs.endpoint");
        if (endpoint != null) {
            url = new URL(new URL(endpoint), url.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
        connection.setInstanceFollowRedirects(followRedirects);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the stream completes the body before the response code is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(String.join("&", parameters).getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Integer division keeps the hundreds digit, so 200 to 299 pass and any other status
        // throws, such as a 302 when redirects are not followed.
        if (status / 100 != 2) {
            throw new IOException("Sending the message to " + url + " failed with HTTP status " + status);
        }
    }
}
