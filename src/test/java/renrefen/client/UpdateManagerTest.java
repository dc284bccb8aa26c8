/*
 * Exercises UpdateManager's checkAndDownload and unzipCurrentDownload, plus main's first-start
 * path. The autopilot answers dialogs and records each dialog's title and label texts in seen, so
 * seen.size() counts the dialogs shown and seen.get(0) shows what the user read.
 */
package renrefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class UpdateManagerTest extends UpdaterTestBase {

	@Test
	void firstStartOpensTheProxyConfigurationBeforeTheWindow() throws Exception {
		// Deleting the connection file that setup wrote makes main show the configuration dialog
		// first. Continuing without a proxy saves proxyConnect=N.
		new File( "rbConnection.properties" ).delete();
		rules.put( "Zugang Konfiguration", click( "Fortfahren" ) );
		UpdateManager.main( new String[0] );
		assertEquals( 1, seen.size() );
		assertTrue( showing( JFrame.class ).getTitle().endsWith( "Update Manager" ) );
		assertEquals( "N", load( "rbConnection.properties" ).getProperty( "proxyConnect" ) );
	}

	@Test
	void downloadByHandShowsTheReleaseThenFindsNothingNew() throws Exception {
		release( "cumulative=j\n" );
		rules.put( "Download Information", click( "Fortfahren" ) );
		rules.put( "Kein neuer Download vorhanden", click( "OK" ) );
		UpdateManager manager = new UpdateManager( null, new String[] { "AG", "USER", "PASS" } );
		assertTrue( manager.checkAndDownload( true ) );
		// The texts are joined with "|", so "|1.0|" matches a label holding exactly the version,
		// and the same holds for the download URL.
		assertTrue( seen.get( 0 ).contains( "|1.0|" ) && seen.get( 0 ).contains( "|" + url( "/release.zip" ) + "|" ), seen.get( 0 ) );
		assertTrue( seen.get( 0 ).contains( "|j|" ) && seen.get( 0 ).contains( "Testrelease" ), seen.get( 0 ) );
		assertTrue( exists( "download.zip" ) );
		assertEquals( "1.0", load( "rbLastInfo" ).getProperty( "version" ) );

		assertTrue( manager.checkAndDownload( true ) );
		assertEquals( 2, seen.size() );
		// On the second check, rbLastInfo already holds the served version and date, so the zip is
		// not fetched again and only the "nothing new" message appears.
		assertEquals( 1, count( "/release.zip" ) );
	}

	@Test
	void activatingUnpacksAndEmptiesDownloadDirForANonCumulativeRelease() throws Exception {
		rules.put( "Nicht verf", click( "OK" ) );
		rules.put( "Download anwenden", click( "Fortfahren" ) );
		UpdateManager manager = new UpdateManager( null, new String[0] );
		// With no download.zip, the only dialog is the not-available message, and the call still
		// returns true.
		assertTrue( manager.unzipCurrentDownload( true ) );
		assertEquals( 1, seen.size() );

		Files.write( Paths.get( "download.zip" ), releaseZip( "lib/rec/Rec.class" ) );
		write( "rbLastInfo", "version=1.0", "cumulative=nein" );
		new File( "lib" ).mkdirs();
		write( "lib/old.jar", "x" );
		// cumulative=nein in rbLastInfo empties lib before unpacking, which removes old.jar.
		assertTrue( manager.unzipCurrentDownload( true ) );
		assertEquals( 2, seen.size() );
		assertTrue( exists( "lib/rec/Rec.class" ) );
		assertFalse( exists( "lib/old.jar" ) );
		assertFalse( exists( "download.zip" ) );

		// the next release's info replaces rbLastInfo: without cumulative, downloadDir stays
		release( "version=1.1\n" );
		// Version 1.1 differs from the stored 1.0, so the zip is fetched again.
		assertTrue( manager.checkAndDownload( false ) );
		write( "lib/old.jar", "x" );
		assertTrue( manager.unzipCurrentDownload( true ) );
		assertTrue( exists( "lib/old.jar" ) );
	}

	@Test
	void unzipRefusesEntriesOutsideTheWorkingFolder() throws Exception {
		// Any file left from an earlier run is deleted so that it cannot hide an escape.
		new File( "../outside.class" ).delete();
		rules.put( "Download anwenden", click( "Fortfahren" ) );
		rules.put( "liegt au", click( "Beenden" ) );
		Files.write( Paths.get( "download.zip" ), releaseZip( "../outside.class" ) );
		write( "rbLastInfo", "version=1.0" );
		// The entry "../outside.class" lies outside the working folder. After the confirm dialog
		// and the refusal dialog, the call returns false and writes nothing.
		assertFalse( new UpdateManager( null, new String[0] ).unzipCurrentDownload( true ) );
		assertEquals( 2, seen.size() );
		assertFalse( exists( "../outside.class" ) );
	}

	@Test
	void refusedLoginAndServerDownAreShown() throws Exception {
		rules.put( "Authorisierung fehlgeschlagen", click( "OK" ) );
		rules.put( "Verbindung fehlgeschlagen", click( "Beenden" ) );
		respond( "/rbinfo.properties", 200, "version=1.0\nerror=Zugang gesperrt\n" );
		UpdateManager manager = new UpdateManager( null, new String[0] );
		assertFalse( manager.checkAndDownload( true ) );
		// An error property in the info file is shown in the authorisation failure dialog.
		assertTrue( seen.get( 0 ).contains( "Zugang gesperrt" ) );

		server.stop( 0 );
		// With the server stopped, a connection failure dialog appears and nothing is downloaded.
		assertFalse( manager.checkAndDownload( true ) );
		assertEquals( 2, seen.size() );
		assertFalse( exists( "download.zip" ) );
	}

	@Test
	void releaseIsFetchedForAnotherVersionOrDateUnlessUpdateSaysNo() throws Exception {
		release( "" );
		// The Last-Modified header is formatted with Configuration's date format, as the program
		// stores it, so rbLastInfo can match it exactly.
		String served = Configuration.getDateFormat().format( Date.from(
			ZonedDateTime.parse( LAST_MODIFIED, DateTimeFormatter.RFC_1123_DATE_TIME ).toInstant() ) );
		UpdateManager manager = new UpdateManager( null, new String[0] );
		write( "rbLastInfo", "version=1.0", "date=" + served );
		assertTrue( manager.checkAndDownload( false ) );
		assertEquals( 0, count( "/release.zip" ) );

		// Only the date differs, and that alone triggers a download.
		write( "rbLastInfo", "version=1.0", "date=1-01-2020 10:00" );
		assertTrue( manager.checkAndDownload( false ) );
		assertEquals( 1, count( "/release.zip" ) );

		new File( "rbLastInfo" ).delete();
		// update=nein suppresses the download even though there is no rbLastInfo to compare
		// against.
		release( "update=nein\n" );
		assertTrue( manager.checkAndDownload( false ) );
		assertEquals( 1, count( "/release.zip" ) );
	}
}
