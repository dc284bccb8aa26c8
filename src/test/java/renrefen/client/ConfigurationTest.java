/*
 * Checks how the client Configuration reads rbConnection.properties from the working directory
 * that UpdaterTestBase prepares, and how ConfigureDialog.plausi validates the proxy fields.
 */
package renrefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigurationTest extends UpdaterTestBase {

	@Test
	void connectionSettingsComeFirstAndEmptyValuesFallBackOrCountAsMissing() throws Exception {
		// Each blank value is handled differently: a blank downloadDir falls back to "lib", while
		// a blank prefsDir and a blank loginPass read as absent.
		write( "rbConnection.properties", "startClass=rec.Rec", "downloadDir=", "prefsDir=", "loginPass=" );
		Configuration config = Configuration.getInstance( null );
		assertEquals( "rec.Rec", config.getProperty( "startClass" ) );
		assertEquals( "lib", config.getProperty( "downloadDir" ) );
		assertNull( config.getProperty( "prefsDir" ) );
		// A blank loginPass means there is no stored password, so both the static lookup and the
		// instance's current password are null.
		assertNull( Configuration.checkForStoredPassword() );
		assertNull( config.getCurrentPass() );
	}

	@Test
	void proxyNeedsAServerAndADigitsOnlyPortOnlyWhenTicked() throws Exception {
		ConfigureDialog dialog = new ConfigureDialog( null );
		dialog.proxyPortField.setText( "x" );
		// With the proxy box unticked, a non-numeric port still passes plausi.
		dialog.plausi();
		dialog.proxyCheck.setSelected( true );
		// Once the box is ticked, the missing server is reported before the port is checked.
		assertTrue( assertThrows( Exception.class, dialog::plausi ).getMessage().contains( "Proxy Server" ) );
		dialog.proxyNameField.setText( "proxy.test" );
		assertTrue( assertThrows( Exception.class, dialog::plausi ).getMessage().contains( "nur Ziffern" ) );
		dialog.proxyPortField.setText( "3128" );
		dialog.plausi();
	}
}
