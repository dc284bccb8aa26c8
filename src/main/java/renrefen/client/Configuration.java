/*
 * Holds the updater's settings in one lazily created instance. The instance keeps the session
 * values: agency, user, password and role mask. init loads a bundled classpath properties
 * resource, then an optional login file and an optional connection file from the working
 * directory, into three static Properties maps. For https it copies the trust store and key store
 * settings into JVM system properties before any connection is opened. getProperty lets the
 * connection file override the bundled defaults and treats empty values as missing.
 * saveUserProperties and saveLoginProperties write the connection map and the login map back to
 * their files.
 */
package renrefen.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import javax.swing.JFrame;

public class Configuration 
{
    // central .properties key strings
    public static final String KEY_DWNLD_ZIP = "DWNLD_TARGET";
    public static final String KEY_ROLEMASK = "rolemask";
    /**
     * File name relative to the working directory, written by DownLoad.finish with the info of the
     * last download.
     */
    public static final String DEF_DWNLDINFO_LOC = "rbLastInfo";
    public static final String DEF_LASTCHECK_LOC = "rbLastCheck";
    public static final String KEY_RENREFEN_PROTO = "RenreFenProtocol";
    public static final String KEY_RENREFEN_URL = "RenreFenURL";
    public static final String KEY_INFO_PATH = "updateInfoPath";
    public static final String KEY_DOWNLOAD_DIR = "downloadDir";
    public static final String KEY_PREFS_DIR = "prefsDir";
    public static final String KEY_MAX_CLASSPATH_SEARCH_DEPTH = "maxSearchDepth";
    public static final String KEY_RAILMASTER_START_CLASS = "startClass";
    public static final String KEY_RAILMASTER_START_METHOD = "startMethod";
    public static final String KEY_RAILMASTER_START_METHOD_ADMIN = "startMethodAdmin";
    public static final String KEY_LOGIN_USER = "loginUser";
    public static final String KEY_LOGIN_PWD = "loginPass";
    public static final String KEY_CERTSTORE = "certStore";
    public static final String KEY_KEYSTORE = "keyStore";
    public static final String KEY_PASSPHRASE = "passphrase";
    public static final String KEY_PROXY_CONNECT = "proxyConnect";
    public static final String KEY_PROXY_HOST = "proxyName";
    public static final String KEY_PROXY_PORT = "proxyPort";

    
    // keys in update information file
    public static final String KEY_DOWNLOAD_URL = "downloadURL";
    public static final String KEY_DOWNLOAD_VERSION = "version";
    public static final String KEY_DOWNLOAD_SIZE = "downloadSize";
    public static final String KEY_DOWNLOAD_INFO = "userInfo";
    public static final String KEY_DOWNLOAD_UPDATE = "update";
    public static final String KEY_DOWNLOAD_DATE = "date";
    public static final String KEY_DOWNLOAD_CUMULATIVE = "cumulative";

    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root instead of this
     * class's package.
     */
    private static final String cfgName = "/rbUpdate.properties";  
    /**
     * Relative names, so these files are looked up in the current working directory.
     */
    private static final String connectionCfgName = "rbConnection.properties";
    private static final String railmaster_ini = "RailMaster.ini";
    private static final String DOWNLOAD_ZIP_NAME = "download.zip";

    /**
     * Static, so they are shared by every caller and outlive cleanup; a later getInstance loads
     * into the same maps.
     */
    private static Properties cfgProps = new Properties();
    private static Properties connectionProps = new Properties();
    private static Properties loginProps = new Properties();

    /**
     * Per-session values, null until a setter is called; only pass is filled here, from a stored
     * password.
     */
    private String agency = null;
    private String user = null;
    private String pass = null;
    private String roleMask = null;

    /**
     * Pattern gives the day without a leading zero and a two-digit month, e.g. day 5 of month 3
     * starts "5-03-", followed by the year and 24-hour time.
     */
    private static DateFormat dateFormat = 
        new SimpleDateFormat( "d-MM-yyyy HH:mm");

    private static Configuration me = null;
    
    /**
     * Private so that instances come only from getInstance.
     */
    private Configuration()
    {
    }
    
    /**
     * Any exception during loading shows an error dialog and ends the process with exit status 0.
     */
    public void init( JFrame owner )
    {
        try 
        {
            System.out.println( "loading properties " + cfgName  );
    
            InputStream fis = getClass().getResourceAsStream(cfgName);
            if( fis == null )
                throw new FileNotFoundException( "Initiale Konfigurationsdatei " + cfgName + " nicht gefunden!" );

            cfgProps.load( fis );
            fis.close();

            // Fixed target name; it replaces any value the resource file gave for this key.
            cfgProps.setProperty( KEY_DWNLD_ZIP, DOWNLOAD_ZIP_NAME );

            // If the protocol key is absent, getProperty returns null and toLowerCase throws; the
            // catch below then reports it and exits.
            if( cfgProps.getProperty( KEY_RENREFEN_PROTO ).toLowerCase().equals( "https" ))
            {
                Properties sysProps = System.getProperties(); 

                System.out.println( "Setting SSL configuration" );
                
                String val;
                // Each store setting is copied only when present; the single passphrase serves as
                // the password for both stores.
                if(( val = cfgProps.getProperty( KEY_CERTSTORE )) != null )
                    sysProps.setProperty( "javax.net.ssl.trustStore", val);

                if(( val = cfgProps.getProperty( KEY_KEYSTORE )) != null )
                    sysProps.setProperty( "javax.net.ssl.keyStore", val );

                if(( val = cfgProps.getProperty( KEY_PASSPHRASE )) != null )
                {
                    sysProps.setProperty( "javax.net.ssl.trustStorePassword", val );
                    sysProps.setProperty( "javax.net.ssl.keyStorePassword", val );
                }
            }

            // A missing login file is not an error; login lookups then start from an empty map.
            if( !loadLoginPrefs( ))
            {
                System.err.println( "Datei noch nicht vorhanden: " + railmaster_ini );
                loginProps = new Properties();
            }
            
            if( !loadConnectionPrefs( ))
            {
                System.err.println( "Datei noch nicht vorhanden: " + connectionCfgName );
                connectionProps = new Properties();
    
                // The dialog calls getInstance itself; because getInstance assigns me before
                // calling init, that call gets this instance instead of recursing. The dialog is
                // modal, so init waits here until it closes.
                new ConfigureDialog( owner ).setVisible( true );
            }
            else
            {
                // take over a stored password, if any
                String pwd = connectionProps.getProperty( KEY_LOGIN_PWD );
                // An empty stored password counts as none, matching the empty value
                // ConfigureDialog writes.
                if( pwd != null && pwd.length() > 0 )
                    setCurrentPass( pwd );
            }
        }
        catch( Exception e )
        {
            new InfoDlg( owner, "Fehler beim Initialisieren", e.getMessage()).setVisible( true );
            e.printStackTrace();
            System.exit(0);
        }
    }

    /**
     * Returns false when the file is missing or unreadable. load merges into the existing map:
     * keys in the file overwrite, other keys stay.
     */
    protected static boolean loadConnectionPrefs() throws IOException
    {
        System.out.println( "loading connection properties " + connectionCfgName );
        File rcf = new File( connectionCfgName );
        if( rcf.exists() && rcf.canRead())
        {
            FileInputStream fis = new FileInputStream( rcf );
            connectionProps.load( fis );
            fis.close();
            return true;
        }

        return false;
    }

    protected static boolean loadLoginPrefs() throws IOException
    {
        System.out.println( "loading login properties " + railmaster_ini );

        File rmi = new File( railmaster_ini );
        if( rmi.exists() && rmi.canRead())
        {
            FileInputStream fis = new FileInputStream( rmi );
            loginProps.load( fis );
            fis.close();

            return true;
        }

        return false;
    }

    /**
     * Re-reads the connection file into the shared map on every call; a missing file, an empty
     * value or an IO error all give null.
     */
    public static String checkForStoredPassword()
    {
        String pwd = null;
        try
        {
            if( loadConnectionPrefs())
            {
                pwd = connectionProps.getProperty( KEY_LOGIN_PWD );
                if( pwd != null && pwd.length() == 0 )
                    pwd = null;
            }
        }
        catch( IOException ie )
        {
            // $JL-EXC$
        }

        return pwd;
    }
    
    /**
     * Example: the connection file has proxyName with an empty value, so the bundled value is
     * used; if that is empty or absent too, the result is null. The result is never an empty
     * string.
     */
    public String getProperty( String key )
    {
        String val = connectionProps.getProperty( key );
        if( val == null || val.length() == 0 )
            val = cfgProps.getProperty( key );

        if( val != null && val.length() == 0 )
            val = null;
        
        return val;
    }
    
    /**
     * Never returns null: a missing or empty login value becomes "".
     */
    public String getLoginProperty( String key )
    {
        String val = loginProps.getProperty( key );
        if( val == null || val.length() == 0 )
            val = "";
        
        return val;
    }

    /**
     * Returns the live shared map, so the caller's edits change what getProperty and
     * saveUserProperties see.
     */
    public Properties getConnectionProperties()
    {
        return connectionProps;
    }
    
    public static DateFormat getDateFormat()
    {
        return dateFormat;
    }
    
    public void setCurrentAgency( String agency )
    {
        this.agency = agency;
    }

    public String getCurrentAgency()
    {
        return agency;
    }

    public void setCurrentUser( String user )
    {
        this.user = user;
    }

    public String getCurrentUser()
    {
        return user;
    }

    public void setCurrentPass( String pass )
    {
        this.pass = pass;
    }

    public String getCurrentPass()
    {
        return pass;
    }
    
    public void setCurrentRoleMask( String property )
    {
     roleMask=property;
    }

    /**
     * Prints the role mask to standard output on every call.
     */
    public String getCurrentRoleMask()
    {
     System.out.println("????Configuration::roleMask::::"+roleMask);
     return roleMask;
    }
    
    /**
     * Rewrites the whole connection file as raw key=value lines under a timestamped comment
     * header, writing them directly rather than through Properties.store.
     */
    public void saveUserProperties() throws IOException
    {
        File file = new File( connectionCfgName );
        
        PrintWriter out = new PrintWriter( new FileOutputStream( file ));
        
        out.println( "# RailMaster Updater User Configuration" );
        out.println( "# " + new Date());
        out.println( "#" );

        Collection coll = connectionProps.keySet();
        Object[] o = coll.toArray();
        // Sorting gives a stable key order in the file; it needs mutually comparable keys, which
        // holds for the String keys that load and setProperty put in.
        Arrays.sort( o );
        
        for( int i = 0; i < o.length; i++ )
            out.println( o[i] + "=" + connectionProps.get( o[i] ));

        out.close();
        // PrintWriter swallows write errors, so checkError is the only way a failed write or close
        // shows up; it is turned into an IOException here.
        if( out.checkError() )
            throw new IOException( "Fehler beim Schreiben von " + file );

        System.out.println( "Saved properties to file " + file );
    }
    
    /**
     * Creates and initialises the instance on first call only; later calls ignore owner and return
     * the same object.
     */
    public static Configuration getInstance( JFrame owner )
    {
        if( me == null )
        {
            me = new Configuration();
            me.init( owner );
        }
        
        return me;
    }
    
    /**
     * Only forgets the instance; the static property maps keep their contents.
     */
    public static void cleanup()
    {
        me = null;
    }

    /**
     * Writes User and PCC into the login map, then stores the whole map with Properties.store. IO
     * errors are printed and not passed to the caller.
     */
    public void saveLoginProperties( String username, String pcc, String password )
    {
        FileOutputStream out = null;
        try
        {
            loginProps.setProperty( "User", username );
            loginProps.setProperty( "PCC", pcc );
            out = new FileOutputStream( railmaster_ini );
            loginProps.store( out, "" );
        }
        catch( IOException ie )
        {
            System.err.println( railmaster_ini );
            ie.printStackTrace();
        }
        finally
        {
            try
            {
                if( out != null )
                    out.close();
            }
            catch( IOException ie )
            {
                System.err.println( railmaster_ini );
                ie.printStackTrace();
            }
        }
    }
}
