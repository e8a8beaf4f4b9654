package com.nortetix.fmkit;

/** A plug-in's version, and the licence versions it accepts. */
public class VersionInfo {
    public final byte licenseVersion;
    public final byte minimumLicenseVersion;
    public final String stringVersion;
    /** The release date, as M/d/yyyy. */
    public final String majorReleaseDate;

    public VersionInfo(byte licenseVersion, byte minimumLicenseVersion, String stringVersion, String majorReleaseDate) {
        this.licenseVersion = licenseVersion;
        this.minimumLicenseVersion = minimumLicenseVersion;
        this.stringVersion = stringVersion;
        this.majorReleaseDate = majorReleaseDate;
    }
}
