/*
 * Loads an RSA public key and private key from the files named by public.key.path and
 * private.key.path and publishes them as beans for EncryptionManager. Any read or parse failure
 * yields null, which EncryptionManager reports through isValid.
 */
package nl.allemex.pt.application;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EncryptionConfig {

    /**
     * Defaults to an empty value when the property is absent.
     */
    @Value("${public.key.path:}")
    private String publicKeyPath;

    @Value("${private.key.path:}")
    private String privateKeyPath;

    @Bean
    public RSAPublicKey publicKey() {
        try {
            // Expects the raw DER bytes of an X.509 SubjectPublicKeyInfo; PEM text fails to parse
            // and leads to null.
            byte[] publicKeyBytes = Files.readAllBytes(Paths.get(publicKeyPath));
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return (RSAPublicKey) factory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException | IOException | InvalidKeySpecException e) {
            return null;
        }
    }

    @Bean
    public RSAPrivateKey privateKey() {
        try {
            // Expects DER PKCS#8 bytes; decryption only works if this key pairs with the public
            // key.
            byte[] publicKeyBytes = Files.readAllBytes(Paths.get(privateKeyPath));
            // private keys are encoded as PKCS#8
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(publicKeyBytes);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return (RSAPrivateKey) factory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException | IOException | InvalidKeySpecException e) {
            return null;
        }
    }
}
