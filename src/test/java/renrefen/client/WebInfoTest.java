/*
 * Fetches info files through WebInfo from local HTTP and HTTPS servers. It checks how downloadURL
 * is resolved after redirects and which properties come from response headers.
 */
package renrefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class WebInfoTest extends UpdaterTestBase {

	/**
	 * getData must run before getInfoProps so that the properties are filled.
	 */
	static Properties fetch( String url ) throws Exception {
		WebInfo info = new WebInfo( url, "rbLastInfo" );
		info.getData();
		return info.getInfoProps();
	}

	@Test
	void relativeDownloadUrlFollowsTheRedirectedInfoFileAndAbsoluteStays() throws Exception {
		respond( "/upd/info", 200, "downloadURL=files/r.zip\n", "Last-Modified", LAST_MODIFIED );
		respond( "/moved", 302, "", "Location", url( "/upd/info" ) );
		respond( "/abs", 200, "downloadURL=http://other.test/r.zip\n" );
		Properties info = fetch( url( "/moved?version=0&pass=x" ) );
		// The relative files/r.zip is resolved against the URL reached after the redirect, so
		// /upd/info yields /upd/files/r.zip.
		assertEquals( url( "/upd/files/r.zip" ), info.getProperty( "downloadURL" ) );
		// The date property is derived from the Last-Modified header, with the day written without
		// a leading zero.
		assertEquals( "1-06-2026", info.getProperty( "date" ).substring( 0, 9 ) );
		// No rolemask header was sent, so the property stays absent.
		assertNull( info.getProperty( "rolemask" ) );
		assertEquals( "http://other.test/r.zip", fetch( url( "/abs" ) ).getProperty( "downloadURL" ) );
	}

	@Test
	void redirectToPlainHttpKeepsHttps() throws Exception {
		String java = System.getProperty( "java.home" );
		// keytool creates a self-signed localhost key pair in PKCS12. The same store serves as
		// both key material and trust material.
		Process keytool = new ProcessBuilder( Paths.get( java, "bin", "keytool" ).toString(), "-genkeypair", "-alias", "t",
			"-keyalg", "RSA", "-keystore", "ks.p12", "-storetype", "PKCS12", "-storepass", "secret",
			"-dname", "CN=localhost", "-ext", "san=dns:localhost" ).inheritIO().start();
		assertEquals( 0, keytool.waitFor() );
		char[] pw = "secret".toCharArray();
		KeyStore store = KeyStore.getInstance( "PKCS12" );
		try( FileInputStream in = new FileInputStream( "ks.p12" ) ) {
			store.load( in, pw );
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		keys.init( store, pw );
		TrustManagerFactory trust = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		trust.init( store );
		SSLContext ssl = SSLContext.getInstance( "TLS" );
		ssl.init( keys.getKeyManagers(), trust.getTrustManagers(), null );
		HttpsServer https = HttpsServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
		https.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
		serve( https );
		String host = "localhost:" + https.getAddress().getPort();
		// The redirect points to plain http on the same host, yet the resolved download URL must
		// keep https.
		respond( "/moved", 302, "", "Location", "http://" + host + "/info" );
		respond( "/info", 200, "downloadURL=r.zip\n" );
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The default factory is swapped so that the self-signed certificate is accepted. The
		// finally block restores it and stops the server, so other tests are unaffected.
		HttpsURLConnection.setDefaultSSLSocketFactory( ssl.getSocketFactory() );
		try {
			assertEquals( "https://" + host + "/r.zip", fetch( "https://" + host + "/moved" ).getProperty( "downloadURL" ) );
		}
		finally {
			HttpsURLConnection.setDefaultSSLSocketFactory( before );
			https.stop( 0 );
		}
	}
}
