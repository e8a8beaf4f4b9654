package com.nortetix.servlet.installer;

/** The admin account chosen during installation, and whether to report usage statistics. */
public record UsernamePasswordReportStats(String username, String password, boolean reportStats) {
}
