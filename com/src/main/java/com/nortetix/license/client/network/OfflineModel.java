package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.Registration;
import com.nortetix.util.PropertiesHolder;

import java.util.prefs.BackingStoreException;

/**
 * Keeps the last licence the server confirmed for each product, so the plug-in can be checked when
 * the server cannot be reached. Only a key the server confirmed is ever cached.
 */
public class OfflineModel {
    private final LicenseParams params;
    private final PropertiesHolder props;

    public OfflineModel(LicenseParams params, PropertiesHolder props) {
        this.params = params;
        this.props = props;
    }

    private String key(String name) {
        return "license." + params.registration.getStoreNumber() + "." + name;
    }

    /** Caches licenseKey with the licence the server has just confirmed for the registration. */
    public void cacheLicense(String licenseKey) throws BackingStoreException {
        License license = params.registration.getConfirmedLicense();
        if (licenseKey == null || license == null) return;
        props.put(key("licenseKey"), licenseKey);
        props.put(key("license"), license.getVariant() + "," + license.getOrderID() + "," + license.getExpirationDate()
                + "," + license.getMaxReleaseDate() + "," + license.getOrderDate());
    }

    /**
     * Gives the registration the cached licence when the server once confirmed its key.
     * @throws InvalidLicenseException when the key was never confirmed on this machine
     */
    public void checkRegistration(boolean requireNetworkOnActivation) throws InvalidLicenseException {
        Registration registration = params.registration;
        String cached = props.get(key("license"));
        if (cached == null || !registration.getLicenseKey().equals(props.get(key("licenseKey")))) {
            throw new InvalidLicenseException(requireNetworkOnActivation
                    ? "This license key must be activated with the license server, which cannot be reached."
                    : "This license key has not been confirmed by the license server.", null);
        }
        String[] fields = cached.split(",");
        registration.setLicense(new License(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                Long.parseLong(fields[2]), Long.parseLong(fields[3]), Long.parseLong(fields[4])));
    }
}
