package renrefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs each test in the scratch working directory target/test-work with Configuration's static
 * state reset, an HTTP server on localhost that the program is pointed at through
 * rbConnection.properties, and a thread that answers modal dialogs by the rules a test sets.
 */
abstract class UpdaterTestBase {

	static final String LAST_MODIFIED = "Mon, 01 Jun 2026 10:00:00 GMT";
	static final String INFO = "version=1.0\ndownloadURL=release.zip\nuserInfo=Testrelease\n";
	private static byte[] recClass;

	HttpServer server;
	final Map<String, Object[]> responses = new LinkedHashMap<>();
	final List<String> requests = Collections.synchronizedList( new ArrayList<>() );
	final List<String> seen = Collections.synchronizedList( new ArrayList<>() );
	final Map<String, Consumer<Window>> rules = Collections.synchronizedMap( new LinkedHashMap<>() );
	private volatile boolean running = true;

	@BeforeEach
	void setUpWorkingDirectory() throws Exception {
		Path cwd = Paths.get( "" ).toAbsolutePath();
		assertEquals( "test-work", cwd.getFileName().toString() );
		try( Stream<Path> files = Files.walk( cwd ) ) {
			files.sorted( Comparator.reverseOrder() ).filter( p -> !p.equals( cwd ) ).forEach( p -> p.toFile().delete() );
		}
		Configuration.cleanup();
		for( String name : new String[] { "cfgProps", "connectionProps", "loginProps" } ) {
			Field f = Configuration.class.getDeclaredField( name );
			f.setAccessible( true );
			f.set( null, new Properties() );
		}
		server = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
		serve( server );
		write( "rbConnection.properties", connection(), "startClass=rec.Rec" );
		Thread pilot = new Thread( this::answerDialogs, "autopilot" );
		pilot.setDaemon( true );
		pilot.start();
	}

	/** Lets the program's own threads (checker, unzip, password) end before the next test resets its state. */
	@AfterEach
	void tearDown() throws InterruptedException {
		for( int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream().anyMatch( t -> t.getName().startsWith( "Thread-" ) ); i++ ) {
			Thread.sleep( 50 );
		}
		running = false;
		server.stop( 0 );
		for( Window w : Window.getWindows() ) {
			w.dispose();
		}
		for( String key : new String[] { "rec.start", "rec.admin", "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" } ) {
			System.clearProperty( key );
		}
	}

	/** Serves the entries of responses (path to status, body, header pairs) and records each request. */
	void serve( HttpServer s ) {
		s.createContext( "/", ex -> {
			requests.add( ex.getRequestURI().toString() );
			Object[] r = responses.get( ex.getRequestURI().getPath() );
			if( r == null ) {
				r = new Object[] { 404, new byte[0] };
			}
			for( int i = 2; i < r.length; i += 2 ) {
				ex.getResponseHeaders().add( (String) r[i], (String) r[i + 1] );
			}
			byte[] body = (byte[]) r[1];
			ex.sendResponseHeaders( (Integer) r[0], body.length == 0 ? -1 : body.length );
			try( OutputStream os = ex.getResponseBody() ) {
				os.write( body );
			}
		} );
		s.start();
	}

	void respond( String path, int status, String body, String... headers ) {
		Object[] r = new Object[2 + headers.length];
		r[0] = status;
		r[1] = body.getBytes( StandardCharsets.ISO_8859_1 );
		System.arraycopy( headers, 0, r, 2, headers.length );
		responses.put( path, r );
	}

	/** Serves the info file INFO + extra at /rbinfo.properties and the release holding rec.Rec. */
	void release( String extra ) throws Exception {
		respond( "/rbinfo.properties", 200, INFO + extra, "Last-Modified", LAST_MODIFIED );
		responses.put( "/release.zip", new Object[] { 200, releaseZip( "lib/rec/Rec.class" ) } );
	}

	/** The rbConnection.properties line that points the program at the test server. */
	String connection() {
		return "RenreFenURL=localhost:" + server.getAddress().getPort();
	}

	String url( String path ) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	long count( String path ) {
		synchronized( requests ) {
			return requests.stream().filter( r -> r.startsWith( path ) ).count();
		}
	}

	/** The start class rec.Rec, compiled once, that records its arguments in system properties. */
	static byte[] recClass() throws IOException {
		if( recClass == null ) {
			Path dir = Paths.get( "../rec-classes" ).toAbsolutePath();
			Path src = dir.resolve( "Rec.java" );
			Files.createDirectories( dir );
			Files.writeString( src, "package rec; public class Rec {"
				+ " public static void start(String[] a) { System.setProperty(\"rec.start\", String.join(\",\", a)); }"
				+ " public static void startAdmin(String[] a) { System.setProperty(\"rec.admin\", String.join(\",\", a)); } }" );
			assertEquals( 0, ToolProvider.getSystemJavaCompiler().run( null, null, null, "-d", dir.toString(), src.toString() ) );
			recClass = Files.readAllBytes( dir.resolve( "rec/Rec.class" ) );
		}
		return recClass;
	}

	/** A zip with rec.Rec under the given entry name. */
	static byte[] releaseZip( String entry ) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try( ZipOutputStream zip = new ZipOutputStream( bytes ) ) {
			zip.putNextEntry( new ZipEntry( entry ) );
			zip.write( recClass() );
		}
		return bytes.toByteArray();
	}

	static void write( String file, String... lines ) throws IOException {
		Files.write( Paths.get( file ), List.of( lines ), StandardCharsets.ISO_8859_1 );
	}

	static Properties load( String file ) throws IOException {
		Properties p = new Properties();
		try( FileInputStream in = new FileInputStream( file ) ) {
			p.load( in );
		}
		return p;
	}

	static void await( BooleanSupplier condition ) throws InterruptedException {
		for( int i = 0; i < 600 && !condition.getAsBoolean(); i++ ) {
			Thread.sleep( 50 );
		}
		assertTrue( condition.getAsBoolean(), "timed out" );
	}

	static String awaitProperty( String key ) throws InterruptedException {
		await( () -> System.getProperty( key ) != null );
		return System.getProperty( key );
	}

	static <T extends Window> T showing( Class<T> type ) throws InterruptedException {
		List<T> found = new ArrayList<>();
		await( () -> {
			for( Window w : Window.getWindows() ) {
				if( type.isInstance( w ) && waiting( w ) ) {
					found.add( type.cast( w ) );
				}
			}
			return !found.isEmpty();
		} );
		return found.get( 0 );
	}

	static <T extends Component> List<T> components( Container c, Class<T> type ) {
		List<T> found = new ArrayList<>();
		for( Component child : c.getComponents() ) {
			if( type.isInstance( child ) ) {
				found.add( type.cast( child ) );
			}
			if( child instanceof Container ) {
				found.addAll( components( (Container) child, type ) );
			}
		}
		return found;
	}

	static Consumer<Window> click( String label ) {
		return w -> components( w, AbstractButton.class ).stream()
			.filter( b -> label.equals( b.getText() ) ).findFirst().get().doClick();
	}

	/** Title and texts of a window, as a user reads them. */
	static String text( Window w ) {
		StringBuilder s = new StringBuilder( w instanceof Dialog ? ( (Dialog) w ).getTitle() : w instanceof Frame ? ( (Frame) w ).getTitle() : "" );
		components( w, JLabel.class ).forEach( l -> s.append( '|' ).append( l.getText() ) );
		components( w, JTextComponent.class ).forEach( t -> s.append( '|' ).append( t.getText() ) );
		return s.toString();
	}

	/** The first rule whose key the text of a showing window holds acts on it, once per window. */
	private void answerDialogs() {
		Set<Window> handled = Collections.newSetFromMap( new IdentityHashMap<>() );
		while( running ) {
			for( Window w : Window.getWindows() ) {
				if( handled.contains( w ) || !waiting( w ) ) {
					continue;
				}
				String text = text( w );
				for( Map.Entry<String, Consumer<Window>> rule : new ArrayList<>( rules.entrySet() ) ) {
					if( text.contains( rule.getKey() ) ) {
						handled.add( w );
						seen.add( text );
						SwingUtilities.invokeLater( () -> rule.getValue().accept( w ) );
						break;
					}
				}
			}
			try {
				Thread.sleep( 50 );
			}
			catch( InterruptedException e ) {
				return;
			}
		}
	}

	/**
	 * Whether the program waits in w: shown, not just being built (a window counts as showing
	 * early in its constructor), and for a modal dialog, its show in its event loop, since closing
	 * it before that leaves the show blocked.
	 */
	private static boolean waiting( Window w ) {
		if( !w.isShowing() || !w.isDisplayable() ) {
			return false;
		}
		if( !( w instanceof Dialog ) || !( (Dialog) w ).isModal() ) {
			return true;
		}
		try {
			Field loop = Dialog.class.getDeclaredField( "secondaryLoop" );
			loop.setAccessible( true );
			return loop.get( w ) != null;
		}
		catch( ReflectiveOperationException e ) {
			throw new IllegalStateException( e );
		}
	}

	static boolean exists( String file ) {
		return new File( file ).exists();
	}
}
