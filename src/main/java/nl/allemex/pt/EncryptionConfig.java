/*
 * Reads an RSA public and private key from the files named by public.key.path and private.key.path
 * and publishes each as a bean. The public key is parsed as X.509 and the private key as PKCS#8;
 * any read or parse error makes that bean null.
 */
package nl.allemex.pt;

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
public class EncryptionConfig
{
	@Value("${public.key.path:}")
	private String publicKeyPath;

	@Value("${private.key.path:}")
	private String privateKeyPath;

	@Bean
	public RSAPublicKey publicKey()
	{
		RSAPublicKey publicKey;

		try
		{
			// The whole file is taken as DER bytes, so a PEM text file fails in generatePublic and
			// gives null.
			byte[] keyBytes = Files.readAllBytes(Paths.get(publicKeyPath));

			X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			publicKey = (RSAPublicKey) kf.generatePublic(spec);
		}
		catch (NoSuchAlgorithmException | IOException | InvalidKeySpecException e)
		{
			publicKey = null;
		}

		return publicKey;
	}

	@Bean
	public RSAPrivateKey privateKey()
	{
		RSAPrivateKey privateKey;
		try
		{
			// The file must hold the PKCS#8 DER encoding; other formats end in the catch and give
			// null.
			byte[] keyBytes = Files.readAllBytes(Paths.get(privateKeyPath));

			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			privateKey = (RSAPrivateKey) kf.generatePrivate(spec);
		}
		catch (NoSuchAlgorithmException | IOException | InvalidKeySpecException e)
		{
			privateKey = null;
		}

		return privateKey;
	}
}
