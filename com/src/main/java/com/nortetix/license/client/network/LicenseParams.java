package com.nortetix.license.client.network;

import com.nortetix.license.client.Registration;

import java.util.Objects;

/** The registration a licence check is for, and how it is made. */
public class LicenseParams {
    public final Registration registration;
    /** Whether a heartbeat keeps the licence server session open after the check. */
    public final boolean keepConnectionOpen;
    /** Whether activating a key needs the licence server, rather than the offline cache alone. */
    public final boolean requireNetworkOnActivation;

    public LicenseParams(Registration registration, boolean keepConnectionOpen, boolean requireNetworkOnActivation) {
        this.registration = registration;
        this.keepConnectionOpen = keepConnectionOpen;
        this.requireNetworkOnActivation = requireNetworkOnActivation;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LicenseParams)) return false;
        LicenseParams other = (LicenseParams) o;
        return registration == other.registration && keepConnectionOpen == other.keepConnectionOpen
                && requireNetworkOnActivation == other.requireNetworkOnActivation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(registration), keepConnectionOpen, requireNetworkOnActivation);
    }

    @Override
    public String toString() {
        return "LicenseParams for " + registration.getCompanyName() + " (product " + registration.getStoreNumber() + ")";
    }
}
