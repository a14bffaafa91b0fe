/*
 * Builds a fingerprint of the running app as VerificationData: its package name, an uppercase hex
 * SHA-256 of one signing certificate, and the current time in milliseconds as decimal text.
 * createVerificationData relies on getSignature to pick that certificate by SDK level. It logs and
 * returns null on a null context, a missing signature, a missing algorithm or any exception.
 * md5Hex is a separate helper that hashes a string's UTF-8 bytes into the same uppercase hex form.
 */
package app.remote.obfuscated;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class AppVerifier {

    /**
     * Holds all three values as strings; timestamp carries System.currentTimeMillis() as decimal
     * digits.
     */
    public static final class VerificationData {
        public final String signatureHash;
        public final String packageName;
        public final String timestamp;

        public VerificationData(String hash, String packageName, String timestamp) {
            this.signatureHash = hash;
            this.packageName = packageName;
            this.timestamp = timestamp;
        }
    }

    public static VerificationData createVerificationData(Context context) {
        if (context == null) {
            Log.e("AppVerification", "Context cannot be null.");
            return null;
        }
        Context applicationContext = context.getApplicationContext();
        String packageName = applicationContext.getPackageName();
        // The time is read before the signature lookup, so the timestamp marks when the call
        // started, not when hashing finished.
        long currentTimeMillis = System.currentTimeMillis();
        try {
            Signature signature = getSignature(applicationContext, packageName);
            if (signature == null) {
                Log.e("AppVerification", "Failed to retrieve app signature.");
                return null;
            }
            byte[] byteArray = signature.toByteArray();
            String str = null;
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(byteArray);
                StringBuilder sb = new StringBuilder(digest.length * 2);
                for (byte b : digest) {
                    // b & 255 maps the signed byte to 0..255. toHexString gives a single digit
                    // below 16, so a '0' is prepended: -1 gives "ff" and 10 gives "0a". The
                    // 32-byte digest therefore always yields 64 characters.
                    String hexString = Integer.toHexString(b & 255);
                    if (hexString.length() == 1) {
                        sb.append('0');
                    }
                    sb.append(hexString);
                }
                // Locale.US keeps the uppercasing independent of the device language.
                str = sb.toString().toUpperCase(Locale.US);
            } catch (NoSuchAlgorithmException e) {
                Log.e("AppVerification", "SHA-256 algorithm not found", e);
            }
            // str stays null only when the SHA-256 lookup threw.
            if (str == null) {
                Log.e("AppVerification", "Failed to calculate SHA-256 hash of the signature.");
                return null;
            }
            return new VerificationData(str, packageName, String.valueOf(currentTimeMillis));
        } catch (PackageManager.NameNotFoundException e2) {
            Log.e("AppVerification", "Package not found: " + packageName, e2);
            return null;
        } catch (Exception e3) {
            // Any other exception also ends in null, so callers need only a null check.
            Log.e("AppVerification", "An unexpected error occurred during verification data generation.", e3);
            return null;
        }
    }

    /**
     * Returns the first matching signature of package str, or null when none is found. A
     * NameNotFoundException from the lookup propagates, and createVerificationData turns it into
     * null.
     */
    public static Signature getSignature(Context context, String str) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        // From API 28 the signing info is read. With several signers, the first current APK signer
        // is returned; otherwise the first entry of the certificate history is returned.
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo signingInfo = packageManager.getPackageInfo(str, 134217728).signingInfo;
            if (signingInfo != null) {
                if (signingInfo.hasMultipleSigners()) {
                    Signature[] apkContentsSigners = signingInfo.getApkContentsSigners();
                    if (apkContentsSigners != null && apkContentsSigners.length > 0) {
                        return apkContentsSigners[0];
                    }
                } else {
                    Signature[] signingCertificateHistory = signingInfo.getSigningCertificateHistory();
                    if (signingCertificateHistory != null && signingCertificateHistory.length > 0) {
                        return signingCertificateHistory[0];
                    }
                }
            } else {
                Log.e("AppVerification", "SigningInfo is null (API >= 28).");
            }
        } else {
            // Below API 28 the older signatures array is read, and its first element is used.
            Signature[] signatureArr = packageManager.getPackageInfo(str, 64).signatures;
            if (signatureArr == null || signatureArr.length == 0) {
                Log.e("AppVerification", "Signatures array is null or empty (API < 28).");
            } else {
                return signatureArr[0];
            }
        }
        // Reached whenever the chosen branch found no non-empty array.
        return null;
    }

    /**
     * Returns null for null input or when MD5 is unavailable; otherwise it returns 32 uppercase
     * hex characters for the 16-byte digest, padded the same way as above.
     */
    public static String md5Hex(String originString) {
        if (originString == null) {
            return null;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(originString.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                String hexString = Integer.toHexString(b & 255);
                if (hexString.length() == 1) {
                    sb.append('0');
                }
                sb.append(hexString);
            }
            return sb.toString().toUpperCase(Locale.US);
        } catch (NoSuchAlgorithmException e) {
            Log.e("AppVerification", "MD5 algorithm not found", e);
            return null;
        }
    }
}
