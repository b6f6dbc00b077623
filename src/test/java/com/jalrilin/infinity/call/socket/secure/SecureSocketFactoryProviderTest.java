/*
 * Writes a self-signed RSA certificate and an encrypted private key to PEM temp files. It then
 * starts a server whose socket request adapter uses SecureSocketFactoryProvider with those files,
 * and sends a Ping through a client provider initialised from the same config lines. A second
 * caller with the plain DefaultSocketFactoryProvider has to fail.
 */
package com.jalrilin.infinity.call.socket.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalrilin.infinity.Attributes;
import com.jalrilin.infinity.TestServer;
import com.jalrilin.infinity.call.request.socket.SocketRequestCaller;
import com.jalrilin.infinity.call.socket.DefaultSocketFactoryProvider;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * A request over TLS sockets made from a PEM certificate and an encrypted PEM key.
 */
public class SecureSocketFactoryProviderTest
{
	@Test
	public void requestTravelsOverTls() throws Throwable
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=127.0.0.1");
		File cert = File.createTempFile("cert",".pem");
		File key = File.createTempFile("key",".pem");
		
		try(JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(cert)))
		{
			writer.writeObject(new JcaX509v3CertificateBuilder(name,BigInteger.ONE,new Date(System.currentTimeMillis() - 60000),new Date(System.currentTimeMillis() + 86400000),name,pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		}
		
		try(JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(key)))
		{
			// The key pair is written encrypted with AES-128-CBC under "secret"; the config below
			// passes that password in base64.
			writer.writeObject(pair,new JcePEMEncryptorBuilder("AES-128-CBC").setProvider(new BouncyCastleProvider()).build("secret".toCharArray()));
		}
		
		int port = TestServer.freePort();
		String config = String.join("\n","SOCKET_REQUEST_ADAPTER_POOL=0","SOCKET_REQUEST_ADAPTER_PORT=" + port,"SOCKET_REQUEST_ADAPTER_BACKLOG=10",
			"SOCKET_REQUEST_ADAPTER_ADDRESS=127.0.0.1","SOCKET_REQUEST_ADAPTER_PROVIDER=" + SecureSocketFactoryProvider.class.getName(),
			"SECURE_SOCKET_FACTORY_PROVIDER_CERT_FILE=" + cert,"SECURE_SOCKET_FACTORY_PROVIDER_KEY_FILE=" + key,
			"SECURE_SOCKET_FACTORY_PROVIDER_KEY_PASSWORD=" + Base64.getEncoder().encodeToString("secret".getBytes()));
		new TestServer(config).launch();
		
		SecureSocketFactoryProvider provider = new SecureSocketFactoryProvider();
		// The client provider parses the very config string the server was given, so it gets the
		// same file paths and password.
		provider.initialise(Attributes.parse(config));
		
		assertEquals("pong ann",new SocketRequestCaller<TestServer.User,TestServer.Operations>("127.0.0.1",port,provider).send("key-ann",new TestServer.Ping()).getValue());
		
		try
		{
			// A plain connection to the TLS port has to end in an exception before fail is
			// reached.
			new SocketRequestCaller<TestServer.User,TestServer.Operations>("127.0.0.1",port,new DefaultSocketFactoryProvider()).send("",new TestServer.Ping(),2000);
			fail();
		}
		catch(Exception exception)
		{
			// A caller without TLS gets no answer.
		}
	}
}

// End of File
