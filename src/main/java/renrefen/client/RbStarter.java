/*
 * Launches the main application: the first command-line argument selects a start mode, and a
 * password comes from the arguments, from the stored configuration or from a password or login
 * window. Control runs from the constructor, or from loginSet or passwordSet when the window calls
 * back, into passwordSet. passwordSet updates the shared args and updatePara fields, may run an
 * update check and then calls startBrowser. startBrowser reads the start class and method names
 * from the Configuration, builds a class loader over the jars, zips and directories found under
 * the configured paths, and invokes a static String[] method by reflection. Any failure shows a
 * fatal error dialog and exits with status 1.
 */
package renrefen.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * Zum Starten des Browsers. Ermittelt die Startfiles und ruft deren Einstiegsmethode auf.
 */
public class RbStarter implements PasswordListener {

	private static final boolean DEBUG = false;
	/**
	 * Used when the configuration has no valid search depth; a depth of 3 reaches files three
	 * directory levels below each classpath entry.
	 */
	private static final int DEFAULT_MAX_SEARCH_DEPTH = 3;
	/**
	 * Mode keywords are matched by prefix against the lower-cased first argument; the matched mode
	 * is kept in updatePara and steers passwordSet and startBrowser.
	 */
	private static final String START_NORMAL = "start";
	private static final String START_ADMIN = "admin";
	private static final String START_UPDMGR = "manage";
	private static final String START_CFG = "config";
	private static final String START_DIRECT = "nocheck";
	private static final String START_ADMINDIRECT = "adminnocheck";
	private static final String START_STANDALONE = "standalone";

	/**
	 * Argument list handed on to the started application; passwordSet and loginSet replace it, and
	 * the password and role mask may be appended to it.
	 */
	private String[] args = null;
	private String updatePara = START_NORMAL;
	private LoginFrame passwordFrame;
	
	private RbStarter( String[] args0 ) {
		System.out.println( "Running RbStarter" );
		try {
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		}
		catch( Exception lf ) {
			lf.printStackTrace();
		}

		PasswordFrame passwordFrame = null;
		try {
			// Because of lower-casing and startsWith, "Manage" or "configuration" also match; with
			// no arguments at all, reading the first one throws and ends in the fatal-error
			// branch.
			String arg0 = args0[0].toLowerCase();
			String[] newArgs = shiftArgs( args0 );
			if( arg0.startsWith( START_UPDMGR ) ) {
				args0 = newArgs;
				updatePara = START_UPDMGR;
			}
			else if( arg0.startsWith( START_CFG ) ) {
				args0 = newArgs;
				updatePara = START_CFG;
			}
			else if( arg0.startsWith( START_DIRECT ) ) {
				args0 = newArgs;
				updatePara = START_DIRECT;
			}
			else if( arg0.startsWith( START_ADMINDIRECT ) ) {
				args0 = newArgs;
				updatePara = START_ADMINDIRECT;
			}
			else if( arg0.startsWith( START_ADMIN ) ) {
				args0 = newArgs;
				updatePara = START_ADMIN;
			}
			else if ( arg0.startsWith( START_STANDALONE ) ) {
				// Standalone mode returns at once after showing the login window; that window
				// later calls loginSet, which replaces args entirely.
				updatePara = START_STANDALONE;
				passwordFrame = new LoginFrame( this );
				passwordFrame.setVisible( true );
				return;
			}
			else {
				// Any other first argument is kept as an ordinary argument, not shifted off.
				updatePara = START_NORMAL;
			}

			this.args = args0;
			String password = null;
			// For fewer than three arguments, or exactly four, a stored password is looked up;
			// with three or five arguments the lookup is skipped and passwordSet receives null.
			if( args0.length < 3 || args0.length == 4 ) {
				password = Configuration.checkForStoredPassword();
				if( password == null ) {
					// Without a stored password the window is shown and the constructor returns;
					// the window calls passwordSet later through this listener.
					passwordFrame = new PasswordFrame( this );
					passwordFrame.setVisible( true );
					return;
				}
			}
			passwordSet( null, password );
		}
		catch( Throwable t ) {
			// The fatal dialog needs an owner frame, so one is taken from an UpdateManager created
			// with no arguments.
			JFrame pf = new UpdateManager( passwordFrame, new String[0] ).getFrame();
			t.printStackTrace();
			new InfoDlg( pf, "Fataler Fehler", t.toString() ).setVisible( true );
			System.exit( 1 );
		}
	}
	
	/**
	 * Initialisiert RbStarter.
	 * @param args die Kommandozeilenaufrufparameter
	 */
	public static void main( String[] args ) {
		new RbStarter( args );
	}
	
    private static String[] shiftArgs( String[] args0 ) {
        String[] newArgs = new String[args0.length-1];
        System.arraycopy( args0, 1, newArgs, 0, newArgs.length );
        return newArgs;
    }

    private static String[] appendArg( String[] args0, String arg ) {
        String[] newArgs = new String[args0.length+1];
        System.arraycopy( args0, 0, newArgs, 0, args0.length );
        newArgs[newArgs.length-1] = arg;
        return newArgs;
    }

	/**
	 * Listener-Methode, die aufgerufen wird, wenn das Passwort gesetzt wurde.
	 * @param owner das Fenster, aus dem heraus das Passwort gesetzt wird
	 * @param password das Passwort
	 */
	public void passwordSet( JFrame owner, String password ) {
		// Cleared only in the two nocheck modes; then no UpdateChecker runs.
		boolean doUpdateCheck = true;

		if( args.length > 0 ) {
			// A non-empty password becomes the last argument; an empty or null one adds nothing.
			if( password != null && password.length() > 0 ) {
				args = appendArg( args, password );
			}

			// Updateenabler
			if( updatePara.equals( START_UPDMGR ) ) {
				// Manage mode only shows the update manager and never starts the application.
				UpdateManager mgr = new UpdateManager( owner, args );
				mgr.setVisible( true );
				return;
			}
			// Konfiguration anstarten
			else if( updatePara.equals( START_CFG ) ) {
				// Config mode shows the configuration dialog with the manager's frame as owner,
				// then carries on with the normal update check and start.
				UpdateManager manager = new UpdateManager( owner, args );
				owner = manager.getFrame();

				ConfigureDialog dlg = new ConfigureDialog( owner );
				dlg.setVisible( true );
			}
			// Prüfe Updates nicht und starte nicht manage
			else if( updatePara.equals( START_DIRECT ) || updatePara.equals( START_ADMINDIRECT ) ) {
				doUpdateCheck = false;
			}
		}

		try {
			// Checke auf neue Version
			if( doUpdateCheck ) {
				if( owner instanceof PasswordFrame ) {
					( (PasswordFrame) owner ).setStatus( "Prüfe auf Updates..." );
				}
				// owner is replaced by the update manager's frame, so later status texts, error
				// dialogs and the final dispose use that window.
				UpdateChecker checker = new UpdateChecker( owner, args );
				owner = checker.getUpdateManager().getFrame();
				// Update neu, installiere
				if( !checker.doUpdate() ) {
					// When doUpdate reports false, the password appended above is removed again so
					// args is back to its state before this call, the password window is reset,
					// and the application is not started.
					if( args.length > 0 && password != null && password.length() > 0 ) {
						String[] newArgs = new String[args.length-1];
						System.arraycopy( args, 0, newArgs, 0, newArgs.length );
						args = newArgs;
						newArgs = null;
					}
					if( owner instanceof PasswordFrame ) {
						( (PasswordFrame) owner ).init();
					}
					return;
				}
			}
			// nicht ADMINDIRECT -> Updatemanager pruefen:
			else if( ! updatePara.equals( START_ADMINDIRECT ) ) {
				// Plain nocheck skips the check but still creates an UpdateManager, whose frame
				// becomes the owner; adminnocheck skips both.
				owner = new UpdateManager( owner, args ).getFrame();
			}
			// Starte Browser
			if( owner instanceof PasswordFrame ) {
				( (PasswordFrame) owner ).setStatus( "Starte RailMaster..." );
			}
			startBrowser( owner, args );
		}
		catch( Throwable t ) {
			t.printStackTrace();
			// The error dialog is shown over owner, so a hidden owner is made visible first.
			if ( owner != null && ! owner.isVisible() ) {
				owner.setVisible( true );
			}
			new InfoDlg( owner, "Fataler Fehler", t.toString() ).setVisible( true );
			System.exit( 1 );
		}
	}

	/**
	 * Die interne Methode, die den Browser startet.
	 * @param owner das elternfenster
	 * @param args die Startargumente
	 */
	private void startBrowser( JFrame owner, String[] args ) throws Exception {
        Configuration config = Configuration.getInstance( owner );
		String searchDepth = config.getProperty( Configuration.KEY_MAX_CLASSPATH_SEARCH_DEPTH );
		int maxDepth = DEFAULT_MAX_SEARCH_DEPTH;
		if( searchDepth != null ) {
			try {
				// A non-numeric value is logged and the default is used; for example "abc" gives
				// depth 3.
				maxDepth = Integer.parseInt( searchDepth );
			}
			catch( NumberFormatException nfe ) {
				System.err.println( "maxSearchDepth not a number: " + nfe );
				maxDepth = DEFAULT_MAX_SEARCH_DEPTH;
			}
		}
        // The download directory is required; the prefs directory is optional and, when set, is
        // searched before it.
        String appPath = config.getProperty( Configuration.KEY_DOWNLOAD_DIR );
        if( appPath == null ) {
            throw new UpdateException( "Kein downloadDir in Konfiguration!" );
        }
        String prefsPath = config.getProperty( Configuration.KEY_PREFS_DIR );

		String rbClassName = config.getProperty( Configuration.KEY_RAILMASTER_START_CLASS );
		if( rbClassName == null ) {
            throw new UpdateException( "Kein startClass in Konfiguration!" );
        }
		String rbMethodName = config.getProperty( Configuration.KEY_RAILMASTER_START_METHOD );
		if( rbMethodName == null ) {
            throw new UpdateException( "Kein startMethod in Konfiguration!" );
        }
		String rbAdminMethodName = config.getProperty( Configuration.KEY_RAILMASTER_START_METHOD_ADMIN );
		String startMethod = rbMethodName;

		// Both admin modes call the admin method, and its presence is checked only here, so the
		// normal modes run without it.
		if( updatePara.equals( START_ADMIN ) || updatePara.equals( START_ADMINDIRECT ) ) {
			startMethod = rbAdminMethodName;
            if( rbAdminMethodName == null ) {
                throw new UpdateException( "Kein startMethodAdmin in Konfiguration!" );
            }
        }

		// The role mask, when present, is appended after any password as the last argument.
		String roleMask = config.getCurrentRoleMask();
		if( roleMask != null ) {
			args = appendArg( args, roleMask );
		}
		// Called only after the last property has been read, since config is not used again below.
		Configuration.cleanup();

		try {
		    URL[] urls = getAllURLs( prefsPath, appPath, maxDepth ); 
			ClassLoader loader = new RBClassLoader( urls );
			urls = null;
			Class aClass = loader.loadClass( rbClassName );
			if( aClass == null ) {
				System.err.println( "Class "+ rbClassName +" not found" );
				throw new UpdateException( "Kann Start-Klasse "+ rbClassName +" nicht finden!" );
			}
			// The start method must be declared in the start class itself, take exactly one
			// String[] parameter and be static, because it is invoked with a null target.
			Class[] classParameters = { String[].class };
			Method theMethod = aClass.getDeclaredMethod( startMethod, classParameters );
			if( theMethod == null ) {
				System.err.println( "Method "+ startMethod +" not found" );
				throw new UpdateException( "Kann Start-Methode "+ startMethod +" nicht finden!" );
			}
			else {
				if( !Modifier.isStatic( theMethod.getModifiers() ) ) {
					System.err.println( "Non-static start method " + theMethod.toString() );
					throw new UpdateException( "Kann Start-Methode "+ startMethod +" nicht finden!" );
				}
				// The launcher's window is disposed before the call, so only the started
				// application remains.
				if( owner != null ) {
					owner.dispose();
					owner = null;
				}
				// The String[] is wrapped in an Object[] so that invoke passes it as the single
				// argument instead of spreading its elements.
				theMethod.invoke( null, new Object[] { args } );
			}
		} catch( Exception e ) {
		    // Exceptions go unchanged to passwordSet's handler, which shows them as fatal.
		    throw e;
        }
	}
	

	private static URL[] getAllURLs( String prefsPath, String rootPath, int maxDepth )
		throws FileNotFoundException, MalformedURLException
	{
		// The Vector keeps discovery order, which becomes the class loader's search order.
		List files = new Vector( 10 );
		
		String path;
		// Prefs entries come first, so classes found there are chosen over those in the download
		// directory.
		if( prefsPath != null && prefsPath.length() > 0 ) {
			path = prefsPath + ";" + rootPath;	
		}
		else {
			path = rootPath;	
		}
		getFiles( files, path, maxDepth );
		if( files.size() == 0 ) {
		    // An empty result fails early with the searched path as the message instead of
		    // creating a loader that finds nothing.
		    throw new FileNotFoundException( path );
		}
		URL[] urls = (URL[]) files.toArray( new URL[0] );
		System.out.print( "Runtime path with depth " + maxDepth + ": " );
		for( int i=0 ; i < urls.length ; i++ ) {
			System.out.print( urls[i].getPath() + ";" );
		}
		System.out.println();
		return urls;
	}
	
	
	private static void getFiles( List files, String path, int maxDepth )
		throws MalformedURLException
	{
		// ';' and the platform's path separator (':' on Unix; a Windows drive letter stays whole)
		// separate path entries. Each entry is searched from depth 0.
		StringTokenizer tok = new StringTokenizer( path, ";" + File.pathSeparator );
		while( tok.hasMoreTokens() ) {
			String fname = tok.nextToken();
			getFiles( files, new File( fname ), maxDepth, 0 );
		}
		
	}


	private static void getFiles( List files, File f, int maxDepth, int depth )
		throws MalformedURLException
	{
		// Depth counts directory levels below a path entry: with maxDepth 3, entry/a/b/c/x.jar is
		// at depth 4 and skipped, while entry/a/b/x.jar at depth 3 is found.
		if( depth > maxDepth ) {
			return;	
		}
		if( f == null || ! f.exists() ) {
			return;
		}
		String fname = f.getName().toLowerCase();
		URL url = f.toURL();
		// Only .jar and .zip files, in any letter case, are added; other plain files are ignored.
		if( f.isFile() && ( fname.endsWith( ".jar" ) || fname.endsWith( ".zip" ) ) ) {
			if( !files.contains( url ) ) {
				files.add( url );
			}
		}
		else if( f.isDirectory() ) {
			// Each directory visited is itself added so that loose class files under it can be
			// loaded; contains keeps an entry reached twice, for example through overlapping path
			// entries, from appearing twice.
			if( !files.contains( url ) ) {
				files.add( url );
			}
			File[] subfiles = f.listFiles();
			// listFiles returns null when a directory cannot be read; such a directory then
			// contributes only itself.
			if( subfiles != null ) {
				for( int i=0 ; i<subfiles.length ; i++ ) {
					getFiles( files, subfiles[i], maxDepth, depth + 1 );
				}
			}
		}
	}
	
	/**
	 *  Interne Klasse für den ClassLoader 
	 */
	class RBClassLoader extends URLClassLoader {
				
		/**
		 * With no parent given, URLClassLoader delegates to the system class loader first, so
		 * classes visible to the launcher are resolved there before these URLs.
		 */
		private RBClassLoader( URL[] urls ) {
			super( urls );
		}
		
		public String toString() {
			return this.getClass().getName();
		}
		
	}


    /**
     * Used by the standalone login window: builds a fresh four-element list (pcc, username, the
     * fixed "1G", gtid) and continues in passwordSet, which then appends the password as a fifth
     * argument.
     */
    public void loginSet(JFrame owner, String username, String pcc, String password, String gtid) {
        String[] newArgs = new String[4];
        newArgs[0] = pcc;
        newArgs[1] = username;
        newArgs[2] = "1G";
        newArgs[3] = gtid;
        this.args = newArgs;
        passwordSet( owner, password );
    }

    
}
