/*
 * Builds a TLS context from PEM files and hands out client and server socket factories from it.
 * initialise reads a certificate path, a key path and a Base64-encoded key password, then
 * createSSLContext parses the certificate and private key with Bouncy Castle. The trust store
 * holds only this certificate, so peers are accepted only if their chain validates against it. The
 * factory methods use sslContext, which stays null until initialise has run.
 */
package com.jalrilin.infinity.call.socket.secure;

import com.jalrilin.infinity.Attributes;
import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.call.socket.SocketFactoryProvider;

import java.io.FileReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

public class SecureSocketFactoryProvider extends SocketFactoryProvider {
	
	private SSLContext sslContext;

	@Override
	public void initialise(final Attributes<String> attributes) throws Exception {
		
		attributes.validate("SECURE_SOCKET_FACTORY_PROVIDER_CERT_FILE","SECURE_SOCKET_FACTORY_PROVIDER_KEY_FILE","SECURE_SOCKET_FACTORY_PROVIDER_KEY_PASSWORD");
		
		//We use the same file for CA certificate and certificate
		final String caCertFile=attributes.getValue("SECURE_SOCKET_FACTORY_PROVIDER_CERT_FILE");
		// Same path as the CA file, so the trust store and the key store hold the same
		// certificate.
		final String certFile=caCertFile;
		final String keyFile=attributes.getValue("SECURE_SOCKET_FACTORY_PROVIDER_KEY_FILE");
		// Decoded from Base64 with the platform default charset.
		final String keyPassword=new String(Base64.decodeBase64(attributes.getValue("SECURE_SOCKET_FACTORY_PROVIDER_KEY_PASSWORD")));
		
		this.sslContext=createSSLContext(caCertFile,certFile,keyFile,keyPassword);
		
		ServerUtils.log("Secure Socket Factory Provider initialised successfully.");
	}
	
	private SSLContext createSSLContext(final String caCertFile,final String certFile,final String keyFile,final String keyPassword) throws Exception {
		
		// Registers Bouncy Castle under the name BC, which the converters below select by name. If
		// it is already installed, addProvider leaves the list unchanged.
		Security.addProvider(new BouncyCastleProvider());
		final JcaX509CertificateConverter certificateConverter=new JcaX509CertificateConverter().setProvider("BC");
		
		final PEMParser caReader=new PEMParser(new FileReader(caCertFile));
		final X509CertificateHolder caCertHolder;
		try{
			// Only the first PEM object in the file is read. If that object is not a certificate,
			// the cast throws ClassCastException.
			caCertHolder=(X509CertificateHolder)caReader.readObject();
		}finally{
			caReader.close();
		}
		
		final X509Certificate caCert=certificateConverter.getCertificate(caCertHolder);

		final PEMParser certReader=new PEMParser(new FileReader(certFile));
		final X509CertificateHolder certHolder;
		try{
			certHolder=(X509CertificateHolder)certReader.readObject();
		}finally{
			certReader.close();
		}
		
		final X509Certificate cert=certificateConverter.getCertificate(certHolder);
		
		final PEMParser keyReader=new PEMParser(new FileReader(keyFile));
		
		final Object keyPair;
		try{
			keyPair=keyReader.readObject();
		}finally{
			keyReader.close();
		}
		
		// Used only by the branch for a legacy OpenSSL-encrypted key pair.
		final PEMDecryptorProvider pemDecryptor = new JcePEMDecryptorProviderBuilder().build(keyPassword.toCharArray());
		
		final JcaPEMKeyConverter keyConverter=new JcaPEMKeyConverter().setProvider("BC");
		
		PrivateKey privateKey=null;
		
		// Handles four key shapes: encrypted PKCS#8, OpenSSL-encrypted key pair, unencrypted
		// PKCS#8 and unencrypted key pair. Any other object fails with ClassCastException in the
		// last branch.
		if(keyPair instanceof PKCS8EncryptedPrivateKeyInfo){
			
			final PKCS8EncryptedPrivateKeyInfo encryptedKeyPair=(PKCS8EncryptedPrivateKeyInfo)keyPair;
			final PrivateKeyInfo decryptedKeyPair=encryptedKeyPair.decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider("BC").build(keyPassword.toCharArray()));
			
			privateKey=keyConverter.getPrivateKey(decryptedKeyPair);
		}else if(keyPair instanceof PEMEncryptedKeyPair){
			
			privateKey=keyConverter.getKeyPair(((PEMEncryptedKeyPair)keyPair).decryptKeyPair(pemDecryptor)).getPrivate();
		}else if(keyPair instanceof PrivateKeyInfo){
			
			privateKey=keyConverter.getPrivateKey((PrivateKeyInfo)keyPair);
		}else{
			
			privateKey=keyConverter.getKeyPair((PEMKeyPair)keyPair).getPrivate();
		}
		
		final KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty in-memory store, which is required before entries can
        // be added.
        caKs.load(null,null);
        
        caKs.setCertificateEntry("ca-certificate",caCert);
        
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(caKs);
        
        final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null,null);
        
        ks.setCertificateEntry("certificate",cert);
        
        // The key entry is protected with the PEM key password, which must match the password
        // given to kmf.init below.
        ks.setKeyEntry("private-key",privateKey,keyPassword.toCharArray(),new Certificate[]{cert});
        
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, keyPassword.toCharArray());
        
        // Requests the TLSv1.2 protocol. A null SecureRandom selects the default source.
        final SSLContext context=SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(),null);
        
        return context;
	}
	
	/**
	 * Returns null until initialise has run.
	 */
	public SSLContext getSslContext(){
		
		return this.sslContext;
	}

	@Override
	public SocketFactory createSocketFactory() {
		
		return sslContext.getSocketFactory();
	}

	@Override
	public ServerSocketFactory createServerSocketFactory() {

		return sslContext.getServerSocketFactory();
	}
}
