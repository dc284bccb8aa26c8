package renrefen.client;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Properties;

/**
 * Represents an info file on the webserver.
 * Usage: create a WebInfo object, getData(), getInfoProps()
 * 
 */

public class WebInfo {
	
	String infoLocation;
	URL infoUrl;
	HttpURLConnection conn;
	InputStream is;
	FileOutputStream localInfoOs;
	Properties infoProps;
	
	
	
	/**
	 * Constructs a WebInfo Object for a given
	 * internetpath to the infofile and a local info
	 * file location.
	 * Data is not loaded immediately. Method getData()
	 * has to be invoked separately.
	 * @param infoUrlStr HTTP URL 
	 * @param localInfoLocation path as String
	 * @throws Exception if the URL is malformed
	 */
	public WebInfo(String infoUrlStr, String localInfoLocation) throws Exception {
		infoUrl = new URL(infoUrlStr);
		infoProps = new Properties();
	}
	
	
	
	/**
	 * loads the infofile from the server via HTTP GET
	 * and reads all properties into an internal 
	 * Properties object
	 * @throws Exception If something went wrong
	 */
	public void getData() throws Exception {
		String path = null;
		String roleMask = null;
		try {
			boolean ishttps = infoUrl.toExternalForm().indexOf("https") != -1;
			System.out.println("loading info file from " + infoUrl);
			HttpURLConnection.setFollowRedirects(false);
			conn = (HttpURLConnection) infoUrl.openConnection();
			int code = conn.getResponseCode();
			
			if (code == HttpURLConnection.HTTP_MOVED_TEMP
			|| code == HttpURLConnection.HTTP_MOVED_PERM) {
				String loc = conn.getHeaderField("Location");
				roleMask = conn.getHeaderField("rolemask");
				System.out.println("Moved to Location=" + loc);
				conn.disconnect();
				// keep https when the redirect points to plain http
				if (ishttps && loc.indexOf("https") < 0) {
					loc = loc.replaceAll("http", "https");
					System.out.println("Moved to Location umgesetzt auf=" + loc);
				}
				infoUrl = new URL(loc);
				conn = (HttpURLConnection) infoUrl.openConnection();
			}
			is = conn.getInputStream();
		} catch (IOException ie) {
			String s = "";
			if (conn != null) {
				int code = 0;
				String msg = null;
				try {
					code = conn.getResponseCode();
					msg = conn.getResponseMessage();
				} catch (IOException ex2) {}
				if (msg != null) {
					s += "Server message [" + code + "]: " + msg;
				}
			}
			else {
				s = ie.toString();
			}
			try {
				path = getReadablePath(conn.getURL());
			} catch (Exception e2) {
				path = ie.getMessage();
			}
			throw new IOException(s + "\n\n" + path);
		}
		long modified =conn.getLastModified();
		Date mDate = new Date(modified);
		System.out.println("reading infoProps from URL " + getReadablePath(conn.getURL()));
		System.out.println("last modified=" + mDate );
		infoProps.load(is);
		
		// role mask delivered with the redirect
		if (roleMask != null) {
			infoProps.setProperty(Configuration.KEY_ROLEMASK, roleMask);
		}	
		// a relative downloadURL is resolved against the location of the info file
		String dwnldUrl = infoProps.getProperty(Configuration.KEY_DOWNLOAD_URL);
		if (!(dwnldUrl == null || dwnldUrl.length() <= 0)) {
			if (!dwnldUrl.startsWith("http:") && !dwnldUrl.startsWith("https:")) {
				String dwnldPath = conn.getURL().toExternalForm();
				int slashIndex = dwnldPath.lastIndexOf('/');
				if (slashIndex != -1) {
					dwnldPath = dwnldPath.substring(0, slashIndex);
				}
				dwnldPath += '/' + dwnldUrl;
				System.out.println("setting relative download path " + dwnldUrl + " to " + dwnldPath);
				dwnldUrl = dwnldPath;
			}
			infoProps.setProperty(Configuration.KEY_DOWNLOAD_URL, dwnldUrl);
		}
		infoProps.setProperty(Configuration.KEY_DOWNLOAD_DATE,
		Configuration.getDateFormat().format(mDate));
		is.close();
	}
	
	private String getReadablePath(URL url) {
		String path = url.toExternalForm();
		int queryIndex;
		if ((queryIndex = path.indexOf("?")) != -1) {
			path = path.substring(0, queryIndex);
		}
		return path;
	}
	
	
	/**
	 * Returns the properties read from the infofile in a
	 * separate properties object
	 * @return the info
	 */
	Properties getInfoProps () {
		return infoProps;
	}
}
