/*
 * Encrypts strings with an injected RSA public key and decrypts them with the private key, using
 * OAEP padding. The constructor works out the modulus length in bytes and the largest plaintext
 * chunk OAEP allows. Encryption cuts the UTF-8 bytes into chunks of that size, encrypts each one
 * and joins the ciphertext blocks. Decryption cuts the joined bytes back into modulus-sized
 * blocks. Ciphertext travels as an ISO-8859-1 string, and checked crypto failures surface as the
 * two nested runtime exceptions.
 */
package nl.allemex.pt;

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
public class EncryptionManager
{
    private final RSAPrivateKey privateKey;
    private final RSAPublicKey publicKey;
    private final boolean       valid;
    /**
     * Size of one ciphertext block, which is the modulus length: 256 bytes for a 2048-bit key, and
     * 0 when a key is missing.
     */
    private final int           msgByteLength;
    /**
     * Largest plaintext chunk per block under OAEP with a SHA-256 digest, for example 256 - 2*32 -
     * 2 = 190 bytes for a 2048-bit key.
     */
    private final int           maxByteLength;

    @Autowired
    public EncryptionManager (RSAPrivateKey privateKey, RSAPublicKey publicKey) throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        valid = publicKey != null && privateKey != null;
        msgByteLength = publicKey != null && privateKey != null ? RSACore.getByteLength(publicKey) : 0;
        // This must run after msgByteLength is set, because getMaxDataSize reads it; when either
        // key is missing, both lengths stay 0 and no padding is built.
        maxByteLength = publicKey != null && privateKey != null ? getMaxDataSize() : 0;
    }

    public boolean isValid() { return valid; }

    public String encrypt(String value)
    {
        // ISO-8859-1 maps each byte value from 0 to 255 to one char, so getBytes with the same
        // charset in decrypt recovers the exact ciphertext bytes.
        try { return new String(doEncrypt(value), StandardCharsets.ISO_8859_1); }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException |
                BadPaddingException e) { throw new EncryptionException(e); }
    }

    private byte[] doEncrypt(String value) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException
    {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        int offset = 0;
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[0];
        // RSA can only encrypt a limited amount of data at once, so the input is processed in blocks
        do
        {
            // The end index is clamped to the input length, so the last chunk may be shorter: 400
            // bytes in 190-byte chunks gives 190, 190 and 20, which makes three 256-byte blocks,
            // 768 bytes in all. An empty input still runs once and yields one block.
            result = ArrayUtils.addAll(result, cipher.doFinal(Arrays.copyOfRange(bytes, offset, offset + maxByteLength > bytes.length ? bytes.length : offset +
                    maxByteLength)));
            offset = offset + maxByteLength;
        }
        while (offset < bytes.length);
        return result;
    }

    public String decrypt(String encryptedValue) {
        try { return doDecrypt(encryptedValue.getBytes(StandardCharsets.ISO_8859_1)); }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException |
                IllegalBlockSizeException | BadPaddingException e) { throw new DecryptionException(e); }
    }

    private String doDecrypt(byte[] encryptedValue) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
    {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // Set explicitly to a SHA-256 digest with MGF1 over SHA-1, the same parameters
        // getMaxDataSize uses to size the plaintext chunks.
        OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT);
        cipher.init(Cipher.DECRYPT_MODE, privateKey, spec);
        int offset = 0;
        byte[] result = new byte[0];
        // each encrypted block is exactly as long as the key modulus
        do
        {
            result = ArrayUtils.addAll(result, cipher.doFinal(Arrays.copyOfRange(encryptedValue, offset, offset + msgByteLength > encryptedValue.length
                    ? encryptedValue.length : offset + msgByteLength)));
            offset = offset + msgByteLength;
        }
        while (offset < encryptedValue.length);
        // A multi-byte UTF-8 character may be split across two blocks, which does no harm because
        // all the plaintext is joined before this single decode.
        return new String(result, StandardCharsets.UTF_8);
    }

    /**
     * Unchecked wrapper, so callers of encrypt need not handle the five checked crypto exceptions;
     * the cause is kept.
     */
    public static class EncryptionException extends RuntimeException
    {
        EncryptionException(Exception e) { super(e); }
    }

    public static class DecryptionException extends RuntimeException
    {
        DecryptionException(Exception e) { super(e); }
    }

    private int getMaxDataSize() throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Asks the platform RSA padding helper for the OAEP capacity at this modulus length, using
        // the same digest settings as doDecrypt.
        return RSAPadding.getInstance(4, msgByteLength, new SecureRandom(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1,
                PSource.PSpecified.DEFAULT)).getMaxDataSize();
    }
}
