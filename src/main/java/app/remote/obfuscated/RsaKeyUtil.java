/*
 * Creates RSA key pairs and turns Base64 ciphertext back into UTF-8 text with a private key, using
 * RSA-OAEP with SHA-256 for both the main digest and MGF1. Both methods report failure by logging
 * and returning null instead of throwing, so every caller must null-check the result. Text passed
 * to decrypt must have been encrypted with the matching public key under the same OAEP settings,
 * or decryption fails.
 */
package app.remote.obfuscated;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * RSA密钥生成和解密工具类
 */
public final class RsaKeyUtil {

    /**
     * 生成RSA密钥对
     *
     * @return RSA密钥对；失败则返回 null
     */
    public static KeyPair generateKeyPair() {
        // Every failure, including an unavailable algorithm, is caught below and becomes a null
        // return.
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            // A 2048-bit modulus makes each ciphertext 256 bytes long, and OAEP with SHA-256
            // leaves room for at most 256 - 2*32 - 2 = 190 bytes of plaintext in one block.
            keyPairGenerator.initialize(2048);
            Log.d("RsaCryptoUtils", "Generating RSA 2048 bit key pair...");
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            Log.d("RsaCryptoUtils", "RSA key pair generated successfully.");
            return keyPair;
        } catch (NoSuchAlgorithmException e) {
            Log.e("RsaCryptoUtils", "RSA algorithm not supported.", e);
            return null;
        } catch (Exception e) {
            Log.e("RsaCryptoUtils", "Error generating RSA key pair.", e);
            return null;
        }
    }

    /**
     * 使用 RSA 私钥解密使用 Base64 编码的字符串。
     *
     * @param encryptedTextBase64 The Base64 encoded ciphertext.
     * @param privateKey The RSA PrivateKey object.
     * @return The decrypted plain text string, or null if decryption fails for any reason.
     */
    public static String decrypt(String encryptedTextBase64, PrivateKey privateKey) {
        // Null inputs are rejected before any crypto work and give the same null result as a
        // failed decryption.
        if (encryptedTextBase64 == null || privateKey == null) {
            Log.e("RsaCryptoUtils", "Encrypted text or private key is null for decryption.");
            return null;
        }
        try {
            // 1. Decode Base64 string to bytes
            byte[] encryptedBytes = Base64.decode(encryptedTextBase64, Base64.DEFAULT);

            // 2. Initialize Cipher for decryption with RSA OAEP padding
            String cipherTransformation = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

            Cipher cipher = Cipher.getInstance(cipherTransformation);

            // 3. Set up and initialize cipher for decryption
            // OAEP with SHA-256 for both the main digest and MGF1
            OAEPParameterSpec oaepParams = new OAEPParameterSpec(
                    "SHA-256",               // Main hash algorithm
                    "MGF1",                  // Mask generation function
                    MGF1ParameterSpec.SHA256, // MGF1 hash algorithm
                    PSource.PSpecified.DEFAULT
            );
            // Passing the spec fixes MGF1 to SHA-256 rather than leaving it to the provider's
            // default for this transformation; if the sender used different hashes, doFinal fails
            // with BadPaddingException.
            cipher.init(Cipher.DECRYPT_MODE, privateKey, oaepParams);

            // 4. Perform decryption
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            // 5. Convert decrypted bytes back to a String
            return new String(decryptedBytes, StandardCharsets.UTF_8);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Log.e("RsaCryptoUtils", "Error getting Cipher instance (RSA/ECB/OAEPWithSHA-256AndMGF1Padding).", e);
        } catch (InvalidKeyException e) {
            Log.e("RsaCryptoUtils", "Invalid private key provided for decryption.", e);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            Log.e("RsaCryptoUtils", "Error during decryption finalization (Ciphertext corrupted or wrong key/padding?).", e);
        } catch (IllegalArgumentException e) {
            // Base64.decode reports malformed input with IllegalArgumentException, so this catch
            // covers the decoding step.
            Log.e("RsaCryptoUtils", "Error decoding Base64 input.", e);
        } catch (Exception e) {
            Log.e("RsaCryptoUtils", "Unexpected error during decryption.", e);
        }
        // Reached only through one of the catches above, so every failure path ends in null.
        return null;
    }
}
