package com.nortetix.deployment;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * What a web application's WEB-INF/classes/deployment.properties says about it: shortName (its
 * application name), productName and version (a decimal number).
 */
public class DeploymentInfo implements Serializable {
    private final String shortName;
    private final String productName;
    private final String version;

    /** Reads the properties and closes the stream. */
    public DeploymentInfo(InputStream in) throws IOException {
        Properties properties = new Properties();
        try (in) {
            properties.load(in);
        }
        shortName = properties.getProperty("shortName");
        productName = properties.getProperty("productName", shortName);
        version = properties.getProperty("version");
    }

    public String getShortName() {
        return shortName;
    }

    public String getVersion() {
        return version;
    }

    public String getSummary() {
        return productName + " version " + version;
    }
}
