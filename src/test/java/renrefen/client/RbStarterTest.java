/*
 * Runs RbStarter.main with each argument shape it accepts, against the base class's local HTTP
 * server and dialog autopilot. The compiled rec.Rec records its arguments as a comma-joined
 * string: start writes rec.start and startAdmin writes rec.admin, so a test reads the outcome from
 * system properties. A trailing ",15" or ",3" is the role mask added after an update check.
 * count("/") counts every server request, which shows whether the server was asked at all.
 */
package renrefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class RbStarterTest extends UpdaterTestBase {

	/**
	 * True only while some PasswordFrame is on screen, so a false result proves that no prompt
	 * appeared.
	 */
	static boolean passwordWindowShown() {
		return Arrays.stream( Window.getWindows() ).anyMatch( w -> w instanceof PasswordFrame && w.isShowing() );
	}

	@Test
	void fourArgumentsAskForAPasswordOfFourCharactersThenUpdateAndStart() throws Exception {
		release( "" );
		// "abc" is too short, so the autopilot must answer the incomplete-input message. Exactly
		// one seen text and zero requests show that the password was rejected before any server
		// call.
		rules.put( "Eingabe unvollst", click( "OK" ) );
		RbStarter.main( new String[] { "AG", "USER", "1G", "GTID" } );
		PasswordFrame frame = showing( PasswordFrame.class );
		frame.pwdField.setText( "abc" );
		frame.okay();
		assertEquals( 1, seen.size() );
		assertEquals( 0, count( "/" ) );

		frame.pwdField.setText( "geheim" );
		frame.okay();
		// The accepted password is added as a fifth argument after GTID. The role mask 15 follows
		// because the info file carries no rolemask.
		assertEquals( "AG,USER,1G,GTID,geheim,15", awaitProperty( "rec.start" ) );
		assertTrue( exists( "lib/rec/Rec.class" ) );
		// The release is unpacked into lib and the downloaded zip is removed afterwards.
		assertFalse( exists( "download.zip" ) );
	}

	@Test
	void threeArgumentsStartWithoutPromptAndSendTheThirdAsPassword() throws Exception {
		release( "" );
		RbStarter.main( new String[] { "AG", "USER", "P&SS" } );
		assertEquals( "AG,USER,P&SS,15", System.getProperty( "rec.start" ) );
		// The third argument goes to the server as the pass parameter, URL-encoded ("&" becomes
		// "%26"). The request carries version=0 because this fresh directory has no rbLastInfo.
		assertTrue( requests.get( 0 ).matches( "/rbinfo.properties\\?version=0&agency=AG&.*&pass=P%26SS" ), requests.get( 0 ) );
		assertFalse( passwordWindowShown() );
	}

	@Test
	void storedPasswordReplacesThePrompt() throws Exception {
		release( "" );
		// The write replaces the whole file, so the server line from connection() must be repeated
		// alongside loginPass.
		write( "rbConnection.properties", connection(), "startClass=rec.Rec", "loginPass=stored" );
		RbStarter.main( new String[] { "AG", "USER", "1G", "GTID" } );
		assertEquals( "AG,USER,1G,GTID,stored,15", System.getProperty( "rec.start" ) );
		assertFalse( passwordWindowShown() );
	}

	@Test
	void adminRunsTheAdminStartMethodAfterTheUpdate() throws Exception {
		release( "" );
		RbStarter.main( new String[] { "admin", "AG", "USER", "PASS" } );
		assertEquals( "AG,USER,PASS,15", System.getProperty( "rec.admin" ) );
		assertNull( System.getProperty( "rec.start" ) );
		// The "admin" word is dropped from the arguments. The two requests are the info file and
		// the release zip.
		assertEquals( 2, count( "/" ) );
	}

	@Test
	void nocheckModesStartTheInstalledReleaseWithoutAskingTheServer() throws Exception {
		new File( "lib/rec" ).mkdirs();
		// Rec.class is placed in lib by hand because these modes download nothing. Their arguments
		// pass through without a role mask.
		Files.write( Paths.get( "lib/rec/Rec.class" ), recClass() );
		RbStarter.main( new String[] { "NOCHECK", "AG", "USER", "PASS" } );
		assertEquals( "AG,USER,PASS", System.getProperty( "rec.start" ) );
		RbStarter.main( new String[] { "adminNoCheck", "AG", "USER", "PASS" } );
		assertEquals( "AG,USER,PASS", System.getProperty( "rec.admin" ) );
		assertEquals( 0, count( "/" ) );
	}

	@Test
	void loginWindowSavesUserAndAgencyAndStartsWithFourArguments() throws Exception {
		release( "" );
		RbStarter.main( new String[] { "standalone" } );
		LoginFrame frame = showing( LoginFrame.class );
		List<JTextField> fields = components( frame, JTextField.class );
		fields.get( 0 ).setText( "PCC1" );
		fields.get( 1 ).setText( "usr" );
		components( frame, JPasswordField.class ).get( 0 ).setText( "secret" );
		components( frame, JCheckBox.class ).get( 0 ).setSelected( true );
		click( "Ok" ).accept( frame );
		// The first text field is the agency and the second is the user; the ticked box asks for
		// them to be saved. The six values are the four start arguments (agency, user, "1G", empty
		// GTID), then the password, then mask 15.
		assertEquals( "PCC1,usr,1G,,secret,15", awaitProperty( "rec.start" ) );
		File[] ini = new File[1];
		// The login file's name is not fixed, so the loop waits until exactly one non-empty .ini
		// file is in the working directory, because it is written asynchronously.
		await( () -> {
			File[] found = new File( "." ).listFiles( ( d, n ) -> n.endsWith( ".ini" ) );
			ini[0] = found.length == 1 ? found[0] : null;
			return ini[0] != null && ini[0].length() > 0;
		} );
		Properties login = load( ini[0].getName() );
		assertEquals( "usr", login.getProperty( "User" ) );
		assertEquals( "PCC1", login.getProperty( "PCC" ) );

		frame.dispose();
		RbStarter.main( new String[] { "standalone" } );
		fields = components( showing( LoginFrame.class ), JTextField.class );
		assertEquals( "PCC1", fields.get( 0 ).getText() );
		// A second run prefills both fields from the saved file.
		assertEquals( "usr", fields.get( 1 ).getText() );
	}

	@Test
	void configModeSavesTheProxyThenUpdatesAndStarts() throws Exception {
		release( "" );
		rules.put( "Zugang Konfiguration", w -> {
			ConfigureDialog d = (ConfigureDialog) w;
			d.proxyCheck.setSelected( true );
			d.proxyNameField.setText( "proxy.test" );
			d.proxyPortField.setText( "3128" );
			// The autopilot ticks the proxy option, fills the server and port, and presses OK. One
			// seen text proves that only this dialog appeared.
			d.okbtn.doClick();
		} );
		RbStarter.main( new String[] { "config", "AG", "USER", "PASS" } );
		assertEquals( 1, seen.size() );
		Properties saved = load( "rbConnection.properties" );
		assertEquals( "Y", saved.getProperty( "proxyConnect" ) );
		assertEquals( "proxy.test", saved.getProperty( "proxyName" ) );
		assertEquals( "3128", saved.getProperty( "proxyPort" ) );
		// Besides being saved, the proxy is set as a JVM system property, which tearDown clears.
		assertEquals( "proxy.test", System.getProperty( "https.proxyHost" ) );
		assertEquals( "AG,USER,PASS,15", System.getProperty( "rec.start" ) );
	}

	@Test
	void managePrefixOpensTheUpdateManagerWindow() throws Exception {
		RbStarter.main( new String[] { "Manager", "AG", "USER", "PASS" } );
		JFrame frame = showing( JFrame.class );
		assertTrue( frame.getTitle().endsWith( "Update Manager" ) );
		assertEquals( 3, components( frame, JRadioButton.class ).size() );
		assertEquals( List.of( "Ok", "Beenden" ), components( frame, JButton.class ).stream().map( JButton::getText ).collect( Collectors.toList() ) );
		// The window has three radio buttons and two buttons, and it opens without any server
		// request.
		assertEquals( 0, count( "/" ) );
	}

	@Test
	void roleMaskComesFromTheInfoFileOrTheRedirectHeader() throws Exception {
		release( "rolemask=3\n" );
		RbStarter.main( new String[] { "AG", "USER", "PASS" } );
		// rolemask=3 in the info file replaces the default 15.
		assertEquals( "AG,USER,PASS,3", System.getProperty( "rec.start" ) );

		respond( "/moved", 302, "", "Location", url( "/rbinfo.properties" ), "rolemask", "7" );
		write( "rbConnection.properties", connection(), "startClass=rec.Rec", "updateInfoPath=moved" );
		RbStarter.main( new String[] { "AG", "USER", "PASS" } );
		// updateInfoPath points at /moved, which answers 302 with a rolemask header of 7 while the
		// info file still says 3. The start arguments end in 7, so the redirect header wins.
		assertEquals( "AG,USER,PASS,7", System.getProperty( "rec.start" ) );
	}

	@Test
	void noArgumentsShowAFatalErrorAndExitWithOne() throws Exception {
		// main runs in a separate JVM because the fatal path ends the process with an exit code.
		String classes = Paths.get( RbStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI() ).toString();
		Process p = new ProcessBuilder( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString(),
			"-cp", classes, RbStarter.class.getName() ).redirectErrorStream( true ).redirectOutput( new File( "fatal.log" ) ).start();
		Robot robot = new Robot();
		// Enter is pressed every 500 ms, up to 60 times, to dismiss the fatal error dialog so that
		// the process can exit.
		for( int i = 0; i < 60 && p.isAlive(); i++ ) {
			Thread.sleep( 500 );
			robot.keyPress( KeyEvent.VK_ENTER );
			robot.keyRelease( KeyEvent.VK_ENTER );
		}
		assertTrue( p.waitFor( 1, TimeUnit.SECONDS ) );
		assertEquals( 1, p.exitValue() );
		assertTrue( Files.readString( Paths.get( "fatal.log" ) ).contains( "ArrayIndexOutOfBoundsException" ) );
	}

	@Test
	void classPathHoldsJarsZipsAndFoldersUpToTheSearchDepthPrefsFirst() throws Exception {
		for( String f : new String[] { "prefs/p.jar", "lib/a/b/x.jar", "lib/a/b/c/deep.jar", "lib/z.ZIP", "lib/notes.txt" } ) {
			new File( f ).getParentFile().mkdirs();
			new File( f ).createNewFile();
		}
		Method getAllURLs = RbStarter.class.getDeclaredMethod( "getAllURLs", String.class, String.class, int.class );
		getAllURLs.setAccessible( true );
		String base = new File( "." ).getCanonicalFile().toURI().getPath();
		// getAllURLs is private, so it is called by reflection with depth 3. Paths are made
		// relative to the working directory's URI path.
		List<String> paths = Arrays.stream( (URL[]) getAllURLs.invoke( null, "prefs", "lib", 3 ) )
			.map( u -> u.getPath().substring( base.length() ) ).collect( Collectors.toList() );
		assertEquals( "prefs/", paths.get( 0 ) );
		// Folders down to lib/a/b/c/ are listed, but deep.jar inside it is not. The .txt file is
		// skipped and the upper-case .ZIP is kept.
		assertEquals( Set.of( "prefs/", "prefs/p.jar", "lib/", "lib/a/", "lib/a/b/", "lib/a/b/c/", "lib/a/b/x.jar", "lib/z.ZIP" ), Set.copyOf( paths ) );

		InvocationTargetException e = assertThrows( InvocationTargetException.class, () -> getAllURLs.invoke( null, null, "missing", 3 ) );
		// A null prefs folder and a missing download folder end in FileNotFoundException, which
		// reflection wraps.
		assertInstanceOf( FileNotFoundException.class, e.getCause() );
	}
}
