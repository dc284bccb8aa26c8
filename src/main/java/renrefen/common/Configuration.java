package renrefen.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Configuration {
	private static final boolean DEBUG = true;
	/**
	 * Shared across init calls; reloading adds keys and overwrites duplicates.
	 */
	private Properties	cfgProps = new Properties();

	public Configuration(String cfgName) throws IOException {
		init(cfgName);
	}

	// Loads the properties from a classpath resource
	public void init(String cfgName) throws IOException {
		if (DEBUG)
			System.out.println("loading properties " + cfgName);
		// Looked up on the classpath via the class loader; a missing resource yields null.
		InputStream in = this.getClass().getClassLoader().getResourceAsStream (cfgName);
		if (in == null)
			throw new FileNotFoundException(cfgName);
		try {
			cfgProps.load(in);
		} finally {
			// Runs even if load throws.
			in.close();
		}
	}

	public String getProperty (String key) {
		// Null when no loaded resource defines the key.
		return cfgProps.getProperty (key);
		}
}
