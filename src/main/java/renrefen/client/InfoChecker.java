/*
 * Checks a remote source for a newer download on a background thread and reports its progress to
 * observers. The constructor reads the locally stored download version and date. start() runs
 * run() on a new thread, which skips the check when the last-check file shows today. Otherwise it
 * builds a query URL from the local version and login data, then fetches the remote properties
 * through WebInfo while state moves from 0 to 20 to 100. Afterwards the query methods compare or
 * read those properties, and finish() records the check and the role mask. Each setter for state,
 * text or the disturbable flag notifies observers on the Swing event thread.
 */
package renrefen.client;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class InfoChecker extends Observable implements Runnable {

	protected final static boolean SIMULATE_SLOW_CONN = false;
	
    /**
     * Created by start(); stop() and isRunning() dereference it, so start() must have run first.
     */
    Thread this_thread;
    String infoUrl;
    /**
     * Null until run() builds it; getDownloadInfos throws while it is null.
     */
    WebInfo webInfo;
    
    /**
     * Read by setLocalVersions; the version falls back to "0" when the file or key is missing,
     * while the date can stay null.
     */
    String localDwnldVersion, localDwnldDate;
    
    String stateString;
    /**
     * Progress value used by the code: 0 while connecting, 20 once the request object exists, 80
     * in finish(), 100 when the fetch succeeded or the check was skipped.
     */
    int    state;
    /**
     * checkToday allows skipping after a check earlier the same day, disturbable false makes
     * stop() a no-op, and cancelled makes finish() return without writing anything.
     */
    boolean checkToday = true, disturbable = true, cancelled = false;
    
    /**
     * Filled by setException and by connectToday when the last-check file cannot be read or
     * parsed.
     */
    UpdateException lastException = null;
    
	public InfoChecker() {
	}
	public InfoChecker(String infoUrl) throws IOException, PropertyMissingException {
		// Defaults checkToday to false, so run() always contacts the server.
		this(infoUrl,false); 
	}
	
	public InfoChecker(String infoUrl, boolean checkToday) 
	throws IOException, PropertyMissingException 
	{
		this.checkToday = checkToday;
		this.infoUrl = infoUrl;
		
		stateString = new String();
		
		// Fields are already assigned, but the local versions are not read when the URL is
		// missing.
		if (infoUrl == null) {
			throw new PropertyMissingException("InfoURL: " +
				"URL, von der die Information geladen werden soll,");
		}
		setLocalVersions();
		
		setState(0);
	}
	
	/**
	 * Any exception, including a missing file, leaves the version at "0"; the date then keeps its
	 * previous value, which is null on first use.
	 */
	public void setLocalVersions() {
		Properties   localDwnldProps = new Properties();
		try {
			
		    FileInputStream fiDwnld = new FileInputStream(Configuration.DEF_DWNLDINFO_LOC);
		    localDwnldProps.load(fiDwnld);
		    localDwnldVersion   = localDwnldProps.getProperty(Configuration.KEY_DOWNLOAD_VERSION, "0");
		    localDwnldDate      = localDwnldProps.getProperty(Configuration.KEY_DOWNLOAD_DATE);
		    
		    fiDwnld.close();
		} catch (Exception e) {
			localDwnldVersion   = "0";
		}
	}

	void setStateString(String stateString) {
		this.stateString = stateString;
		setChanged();
		notifyObservers();
	}
	
	/**
	 * Marks the run as cancelled so a later finish() does nothing, then publishes the error text.
	 */
	void setException(Exception e,String stateString) {
		lastException = new UpdateException(e);
		lastException.alreadyDisplay = true;
		cancelled = true;
		setStateString(stateString);
	}
	
	void setState(int state) {
		this.state = state;
		setChanged();
		notifyObservers();
	}
	
	void setDisturbable(boolean d) {
		disturbable = d;
		setChanged();
		notifyObservers();
	}
		
	/**
	 * Defers the notification to the event dispatch thread, because run() calls the setters from
	 * its worker thread. Observable checks the changed flag only when the queued task runs, so
	 * several updates queued before it collapse into one notification, and observers read the
	 * current values through the getters.
	 */
	public void notifyObservers() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				invokeNotify();
			}
		});
	}
	/**
	 * Needed so the queued task reaches Observable's method; calling notifyObservers there would
	 * re-enter this override and queue forever.
	 */
	private void invokeNotify() { super.notifyObservers(); }

	public String getStateString() { return stateString; }
	
	public int    getState() { return state; }
	
	boolean getDisturbable() { return disturbable; }
	
	public String getRoleMask() throws Exception {
		Properties infoProps = getDownloadInfos();
		
		// A missing key yields "15".
		String roleMask = infoProps.getProperty(Configuration.KEY_ROLEMASK, "15");
		System.out.println("current rolemaks: " + roleMask);
		return roleMask;
	}
	/**
	 * Plain string inequality, not an ordering: local "2.1" against remote "2.0" still returns
	 * true. A missing remote key gives "0.0", which differs from the local default "0".
	 */
	public boolean downloadAvailable() throws Exception {
		Properties  infoProps = getDownloadInfos() ;
		
	    String    version		= infoProps.getProperty(Configuration.KEY_DOWNLOAD_VERSION, "0.0");
	    
		System.out.println("local version "+localDwnldVersion+" / remote version "+version);
		return !localDwnldVersion.equals(version);
	}
	
	/**
	 * A missing key counts as yes, as does any value starting with j or y in either case, such as
	 * "Ja" or "yes"; "nein" gives false.
	 */
	public boolean downLoadNecessary() throws Exception {
		Properties  infoProps = getDownloadInfos() ;
	    String    update		= infoProps.getProperty(Configuration.KEY_DOWNLOAD_UPDATE);
	    
	    boolean flag = (update==null||
	    		 update.toLowerCase().startsWith("j")||
	    		 update.toLowerCase().startsWith("y")
	    		);
	    System.out.println("update = "+flag);
	    
	    return flag;
	}
	
	public boolean downloadDateChanged() throws Exception {
		Properties  infoProps = getDownloadInfos() ;
	    String     modified		= infoProps.getProperty(Configuration.KEY_DOWNLOAD_DATE);
	    
	    Date localDate,remoteDate;
	    
	    // A missing or unparsable local date is replaced by the current time.
	    if (localDwnldDate == null ||
	        localDwnldDate.length() == 0) 
	    	localDate = new Date();
	    else
	    	try {
	    		localDate = Configuration.getDateFormat().
	    			parse(localDwnldDate);
	    	} catch (ParseException pe) {
	    		System.err.println("When parsing local date: "+pe);
	    		localDate = new Date();
	    	}
	    
	    try {    	
	    	remoteDate = Configuration.getDateFormat().
	    		parse(modified);
	    	} catch (ParseException pe) {
	    		System.err.println("When parsing remote date: "+pe);
	    		remoteDate = new Date();
	    	}
	    
	    // Integer division truncates, so dates 500 ms apart give 0 and count as unchanged, while
	    // any difference of one whole second or more returns true.
	    int distanceSeconds = Math.abs(
	    	(int)((localDate.getTime()-remoteDate.getTime())/1000));
	    
	    if (distanceSeconds > 0) {
	    	System.out.println("versions differ in time: " +
	    	"local="+Configuration.getDateFormat().format(localDate) + 
	    	" / remote="+Configuration.getDateFormat().format(remoteDate)
	    	);
	    	return true;
	    } else
	    	return false;
	}
	
	/**
	 * Requires run() to have created webInfo and fetches the data lazily. An "error" key sent by
	 * the server becomes a SecurityException carrying its text.
	 */
	private Properties getDownloadInfos() throws Exception {
		if (webInfo == null) throw new Exception("InfoChecker nicht beendet");
		
		if (webInfo.getInfoProps() == null) {
			webInfo.getData();
		}
	    
	    Properties  infoProps = webInfo.getInfoProps();
	    
	    String error = infoProps.getProperty("error");
	    if (error != null) {
	    	throw new SecurityException(error);
	    }
		return infoProps;
	}
	
    public void start() {
        this_thread = new Thread(this);
        this_thread.start();
    }
    
    public void stop() {
    	// While disturbable is false, both the interrupt and the cleanup are skipped.
    	if (!disturbable) return;
        try { this_thread.interrupt(); } 
        catch (Exception e) { System.err.println(e); }
        
        cleanup();
    }
    public void cancel() {
    	stop();
    	// Set even when stop() returned early, so finish() still stops.
    	cancelled = true;
    	System.out.println("InfoChecker cancelled");
    }
    
    public boolean isRunning() {
    	// Reports false once state reaches 100, even if the thread has not yet ended.
    	return this_thread.isAlive() && !this_thread.isInterrupted() && state < 100; 
    }
    
    public void run() {
    	
    	// Sets cancelled on this path, so finish() does not rewrite the last-check file.
    	if (checkToday &&
    		connectToday()) {
    		setStateString("Heute bereits überprüft");
    		cancelled = true;
    		setState(100);
    		return;
    	}
    	
    	setStateString("Verbinde mit "+infoUrl);
    	setState(0);
    	
    	Configuration config = Configuration.getInstance(null);
    	String ag = config.getCurrentAgency();
    	String user = config.getProperty(Configuration.KEY_LOGIN_USER);
    	String pass = config.getCurrentPass();
    
    	
    	try {
    	    // String.valueOf turns a null value into the text "null" before encoding. UTF-8
    	    // encoding turns, for example, a space into "+".
    	    webInfo = new WebInfo(infoUrl+
    	    		"?version="+localDwnldVersion+
    	    		"&agency="+URLEncoder.encode(String.valueOf(ag), StandardCharsets.UTF_8)+
    	    		"&user="+URLEncoder.encode(String.valueOf(user), StandardCharsets.UTF_8)+
    	    		"&pass="+URLEncoder.encode(String.valueOf(pass), StandardCharsets.UTF_8),
    	    		Configuration.DEF_DWNLDINFO_LOC);
    	    setState(20);
    	    
    	    webInfo.getData();
    	    
    	    setState(100);	    
	    } catch (Exception e) {
	    	// On failure the state stays at 0 or 20 and cancelled becomes true.
	    	setException(e, 
	    			"Verbindung fehlgeschlagen:\n" +
	    			e.getMessage()
	    			);
	    	e.printStackTrace();
	    }
    }
    public void cleanup() {
    	System.out.println("InfoChecker cleanup");
    }

    public boolean wasCancelled() { return cancelled; }
    
    /**
     * Returns false when the file is missing, the "LastChecked" key is absent or the date does not
     * parse. Otherwise it returns true when both the year and the day of year of now are not after
     * those of the last check, e.g. a check and a run both on day 120 of the same year give true,
     * and a run on day 121 gives false.
     */
    boolean connectToday() {
    	
    	
    	Properties lastCheckProps = new Properties();
        try {
    	    FileInputStream lastCheckFi = new FileInputStream(Configuration.DEF_LASTCHECK_LOC);
    	   
    	    lastCheckProps.load(lastCheckFi);	    
    	    lastCheckFi.close();
	    } catch (Exception e) { 
	    	lastException = new UpdateException(e);
	    	return false; 
	    }
    	
    	String lastCheckStr = ""; Date lastCheckDate;
        if ((lastCheckStr = 
        	lastCheckProps.getProperty("LastChecked")) == null) {
            return false;
        }
        try {
            lastCheckDate = Configuration.getDateFormat().parse(
                lastCheckStr);
            System.out.println(lastCheckDate);
        }
        catch (Exception dfe) {
        	lastException = new UpdateException(dfe);
        	dfe.printStackTrace();
        	return false;
        }
        	
    	Calendar nowCal = Calendar.getInstance();
    	Calendar lastCheckCal = Calendar.getInstance();
    	lastCheckCal.setTime(lastCheckDate);
                    		
    	
    	if (nowCal.get(Calendar.YEAR) <= lastCheckCal.get(Calendar.YEAR) &&
    		nowCal.get(Calendar.DAY_OF_YEAR) <= lastCheckCal.get(
    			Calendar.DAY_OF_YEAR)) {
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Meant to run after a successful run(). It writes the current time as "LastChecked", followed
     * by the fetched properties in their toString form. Then it sets the role mask in
     * Configuration, defaulting to "15". If the file cannot be opened, it returns before the role
     * mask is updated.
     */
    void finish() throws Exception {
    	if (cancelled) return;
    	
    	setState(80);
    	setStateString("InfoChecker erfolgreich");
    	
    	
		PrintStream lastCheckFo; 
		try { lastCheckFo = new PrintStream(
		    new FileOutputStream(Configuration.DEF_LASTCHECK_LOC)); }
		catch (Exception e) { e.printStackTrace(); return; }
		
		lastCheckFo.println( "LastChecked=" + 
		    (Configuration.getDateFormat().format(new Date())) );
		
		lastCheckFo.println( webInfo.getInfoProps());
		
		lastCheckFo.close();
		
		setStateString("Neue Version gefunden");
		
		System.out.println(webInfo.getInfoProps());
		
		Configuration config = Configuration.getInstance(null);
		config.setCurrentRoleMask(
			webInfo.getInfoProps().getProperty(Configuration.KEY_ROLEMASK,
					"15")
		);
    }
}
