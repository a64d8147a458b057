/*
 * Encrypts and decrypts strings with RSA-OAEP, splitting data into chunks so that input longer
 * than one RSA block fits. The constructor takes the block size from the public key's modulus and
 * the largest plaintext per block from the OAEP padding. encrypt slices plaintext by the second
 * length, and decrypt slices ciphertext by the first. Ciphertext travels as an ISO-8859-1 string,
 * which maps each byte to one character and back unchanged.
 */
package nl.allemex.pt.application;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import sun.security.rsa.RSACore;
import sun.security.rsa.RSAPadding;

@Component
public class EncryptionManager {

    private final RSAPrivateKey privateKey;
    private final RSAPublicKey publicKey;
    /**
     * True only when both keys were loaded; otherwise both lengths below are 0.
     */
    private final boolean valid;
    private final int msgByteLength;
    private final int maxByteLength;

    @Autowired
    public EncryptionManager(RSAPrivateKey privateKey, RSAPublicKey publicKey) throws InvalidAlgorithmParameterException, InvalidKeyException {
        this.publicKey = publicKey;
        this.privateKey = privateKey;

        this.valid = publicKey != null && privateKey != null;
        // The modulus length in bytes, for example 256 for a 2048-bit key; it must be set before
        // getMaxDataSize runs, because that method reads it.
        this.msgByteLength = publicKey != null && privateKey != null ? RSACore.getByteLength(publicKey) : 0;
        // For 256-byte blocks and SHA-256 this is 256 - 2*32 - 2 = 190 bytes of plaintext per
        // block.
        this.maxByteLength = publicKey != null && privateKey != null ? getMaxDataSize() : 0;
    }

    public boolean isValid() {
        return valid;
    }

    public String encrypt(String value) {
        try {
            return new String(doEncrypt(value), StandardCharsets.ISO_8859_1);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            throw new EncryptionException(e);
        }
    }

    private byte[] doEncrypt(String value) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher pkCipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
        pkCipher.init(Cipher.ENCRYPT_MODE, publicKey);

        int offset = 0;
        byte[] inputBytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] cipheredBytes = new byte[0];

        // Example: 400 UTF-8 bytes give chunks of 190, 190 and 20, each encrypting to 256 bytes,
        // so 768 bytes in all. Being a do-while, empty input still encrypts one empty chunk into a
        // full block.
        do {
            cipheredBytes = ArrayUtils.addAll(cipheredBytes, pkCipher.doFinal(Arrays.copyOfRange(inputBytes, offset, offset + maxByteLength > inputBytes.length ? inputBytes.length : offset + maxByteLength)));
            offset = offset + maxByteLength;
        } while (offset < inputBytes.length);

        return cipheredBytes;
    }

    public String decrypt(String encryptedValue) {
        try {
            return doDecrypt(encryptedValue.getBytes(StandardCharsets.ISO_8859_1));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            throw new DecryptionException(e);
        }
    }

    private String doDecrypt(byte[] encryptedValue) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher pkCipher = Cipher.getInstance("RSA/ECB/OAEPPadding");

        // Spells out the OAEP parameters: a SHA-256 digest and MGF1 over SHA-1, the same ones
        // getMaxDataSize uses.
        OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT);

        pkCipher.init(Cipher.DECRYPT_MODE, privateKey, oaepParams);

        int offset = 0;
        byte[] decryptedBytes = new byte[0];

        // The 768-byte example splits into three 256-byte blocks that each decrypt to their chunk.
        // Joining the bytes before UTF-8 decoding keeps a multi-byte character that was split
        // across chunks intact.
        do {
            decryptedBytes = ArrayUtils.addAll(decryptedBytes, pkCipher.doFinal(Arrays.copyOfRange(encryptedValue, offset, offset + msgByteLength > encryptedValue.length ? encryptedValue.length : offset + msgByteLength)));
            offset = offset + msgByteLength;
        } while (offset < encryptedValue.length);

        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

    /**
     * Unchecked wrappers that keep the original crypto exception as the cause, so callers need not
     * declare the checked ones.
     */
    public static class EncryptionException extends RuntimeException {

        EncryptionException(Exception e) {
            super(e);
        }
    }

    public static class DecryptionException extends RuntimeException {

        DecryptionException(Exception e) {
            super(e);
        }
    }

    /**
     * Asks the JDK-internal RSAPadding for the OAEP capacity of one block, using the same
     * parameters as decryption.
     */
    private int getMaxDataSize() throws InvalidKeyException, InvalidAlgorithmParameterException {
        RSAPadding rsaPadding = RSAPadding.getInstance(
                RSAPadding.PAD_OAEP_MGF1,
                msgByteLength,
                new SecureRandom(),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));

        return rsaPadding.getMaxDataSize();
    }
}
