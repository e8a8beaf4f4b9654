package com.nortetix.license.client;

import com.nortetix.license.client.network.LicenseParams;
import com.nortetix.license.client.network.LicensePluginModel;
import com.nortetix.license.client.network.OfflineModel;
import com.nortetix.shared.StringUtils;
import com.nortetix.util.PropertiesHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jetbrains.annotations.Nullable;

/**
 * A product's licence key and who it is registered to. A key counts only once the licence server
 * has confirmed it, through {@link LicensePluginModel}, or, where no network check is made, from
 * the confirmation cached on this machine.
 */
public class Registration {
    private final byte licenseVersion;
    private final byte minimumLicenseVersion;
    private final String version;
    private final short storeNumber;
    private final String releaseDate;
    private final Preferences preferences;
    private boolean networkLicenseCheckRequired = true;
    private String companyName = "";
    private String licenseKey = "";
    private License license;
    private InvalidLicenseException licenseError;
    private LicensePluginModel model;
    private boolean checking;

    /**
     * @param releaseDate this release's date, as M/d/yyyy
     * @param preferences where the licence check keeps its state, or null for this package's node
     */
    public Registration(byte licenseVersion, byte minimumLicenseVersion, String version, short storeNumber, String releaseDate, @Nullable Preferences preferences) {
        this.licenseVersion = licenseVersion;
        this.minimumLicenseVersion = minimumLicenseVersion;
        this.version = version;
        this.storeNumber = storeNumber;
        this.releaseDate = releaseDate;
        this.preferences = preferences != null ? preferences : Preferences.userNodeForPackage(Registration.class);
    }

    /** When false, the key is checked against this machine's cached confirmation only. */
    public void setNetworkLicenseCheckRequired(boolean networkLicenseCheckRequired) {
        this.networkLicenseCheckRequired = networkLicenseCheckRequired;
    }

    /**
     * Passes when the key is confirmed and its licence covers this release today.
     * @throws InvalidLicenseException when there is no key, the server refuses it, it cannot be
     * confirmed (retryable when the server could not be reached), or its term has ended
     */
    public void checkLicense() throws InvalidLicenseException {
        if (licenseError != null) throw licenseError;
        if (StringUtils.isEmpty(licenseKey)) throw new InvalidLicenseException("This plug-in is not registered.", null);
        if (license == null) {
            if (checking) throw new InvalidLicenseException("This license key has not been confirmed by the license server.", null);
            checking = true;
            try {
                LicenseParams params = new LicenseParams(this, false, true);
                if (networkLicenseCheckRequired) {
                    if (model == null) model = LicensePluginModel.getLicensePluginModel(params, new PropertiesHolder(preferences));
                    model.checkLicense();
                } else {
                    new OfflineModel(params, new PropertiesHolder(preferences)).checkRegistration(false);
                }
            } catch (BackingStoreException e) {
                throw new InvalidLicenseException("The license settings cannot be read: " + e.getMessage(), null);
            } finally {
                checking = false;
            }
        }
        if (license.getExpirationDate() != 0 && license.getExpirationDate() < System.currentTimeMillis()) {
            throw new ExpiredLicenseException("This license expired on " + new Date(license.getExpirationDate()) + ".", license);
        }
        if (license.getMaxReleaseDate() != 0 && releaseTime() > license.getMaxReleaseDate()) {
            throw new InvalidLicenseException("This license covers releases up to " + new Date(license.getMaxReleaseDate())
                    + ", but version " + version + " was released on " + releaseDate + ".", license);
        }
    }

    private long releaseTime() {
        try {
            return new SimpleDateFormat("M/d/yyyy").parse(releaseDate).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException("Release date " + releaseDate + " is not M/d/yyyy", e);
        }
    }

    /**
     * The licence the server confirmed for the key, or null when there is no key.
     * @throws InvalidLicenseException when there is a key that has not been confirmed, or was refused
     */
    @Nullable
    public License getLicense() throws InvalidLicenseException {
        if (licenseError != null) throw licenseError;
        if (license == null && !StringUtils.isEmpty(licenseKey)) {
            throw new InvalidLicenseException("This license key has not been confirmed by the license server.", null);
        }
        return license;
    }

    /** The licence the server confirmed, or null. */
    @Nullable
    public License getConfirmedLicense() {
        return license;
    }

    /** Records what the licence server, or the cache of its confirmation, says of the key. */
    public void setLicense(License license) {
        this.license = license;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName == null ? "" : companyName;
    }

    public String getCompanyName() {
        return companyName;
    }

    /** Takes a new key, which counts once the licence server has confirmed it. */
    public void setLicenseKey(String licenseKey) throws InvalidLicenseException {
        String newKey = licenseKey == null ? "" : licenseKey.trim();
        if (newKey.equals(this.licenseKey)) return;
        this.licenseKey = newKey;
        license = null;
        licenseError = null;
        if (model != null) model.registrationDidChange();
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getVersion() {
        return version;
    }

    public short getStoreNumber() {
        return storeNumber;
    }

    /** Who the plug-in is registered to and the licence it has, for support requests. */
    public String getLicenseInfo() {
        return "Registered to: " + companyName + "; version " + version + " (" + licenseVersion + "/" + minimumLicenseVersion
                + "); " + (license == null ? "no confirmed license" : license.toString());
    }

    /** True when no licence key has been entered. */
    public boolean isDemo() {
        return StringUtils.isEmpty(licenseKey);
    }

    /** Keeps a licence problem found after the check, such as a refusal during the heartbeat; null clears it. */
    public void storeLicenseError(@Nullable InvalidLicenseException error) {
        licenseError = error;
    }
}
