package com.nortetix.security;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class JarUtils {
    /**
     * Reads every entry of the jar, which makes the JDK check its signatures, and returns the
     * certificate of each signer.
     * @param requireAllSigned when true an entry that no one signed fails the check
     * @throws GeneralSecurityException when an entry's signature does not match, or an entry is unsigned
     */
    public static Collection<X509Certificate> verifyJar(JarInputStream jar, boolean requireAllSigned) throws GeneralSecurityException, IOException {
        Set<X509Certificate> signers = new LinkedHashSet<>();
        byte[] buffer = new byte[8192];
        for (JarEntry entry; (entry = jar.getNextJarEntry()) != null; ) {
            try {
                while (jar.read(buffer) != -1) {
                    // reading to the end is what verifies the entry
                }
            } catch (SecurityException e) {
                throw new SignatureException("The signature of " + entry.getName() + " does not match its contents", e);
            }
            if (entry.isDirectory() || isSignatureFile(entry.getName())) continue;
            CodeSigner[] codeSigners = entry.getCodeSigners();
            if (codeSigners == null || codeSigners.length == 0) {
                if (requireAllSigned) throw new SignatureException(entry.getName() + " is not signed");
                continue;
            }
            for (CodeSigner signer : codeSigners) {
                Certificate first = signer.getSignerCertPath().getCertificates().get(0);
                if (first instanceof X509Certificate) signers.add((X509Certificate) first);
            }
        }
        return signers;
    }

    /** The manifest and signature files, which a signature does not cover. */
    private static boolean isSignatureFile(String name) {
        String upper = name.toUpperCase();
        return upper.startsWith("META-INF/") && upper.indexOf('/', 9) < 0 && (upper.equals("META-INF/MANIFEST.MF")
                || upper.endsWith(".SF") || upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC") || upper.startsWith("META-INF/SIG-"));
    }

    /**
     * The size of the jar at the end of file: the whole file for a plain jar, the appended part
     * for a native plug-in file with a jar after it. Found from the zip end record.
     */
    public static int getJarSize(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            int tail = (int) Math.min(length, 65557);
            byte[] bytes = new byte[tail];
            in.seek(length - tail);
            in.readFully(bytes);
            for (int i = tail - 22; i >= 0; i--) {
                if (bytes[i] == 0x50 && bytes[i + 1] == 0x4b && bytes[i + 2] == 0x05 && bytes[i + 3] == 0x06) {
                    long centralSize = readInt(bytes, i + 12);
                    long centralOffset = readInt(bytes, i + 16);
                    long endPosition = length - tail + i;
                    long jarStart = endPosition - centralSize - centralOffset;
                    return (int) (length - jarStart);
                }
            }
        }
        throw new IOException(file + " holds no jar");
    }

    private static long readInt(byte[] bytes, int at) {
        return (bytes[at] & 0xffL) | (bytes[at + 1] & 0xffL) << 8 | (bytes[at + 2] & 0xffL) << 16 | (bytes[at + 3] & 0xffL) << 24;
    }
}
