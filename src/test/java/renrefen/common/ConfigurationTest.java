/*
 * Loads first.properties from the class path, then init merges second.properties over it: b
 * changes from 2 to 3, a stays 1, and c is absent.
 */
package renrefen.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ConfigurationTest {

	@Test
	void readsAClassPathFileAndMergesASecondOverIt() throws Exception {
		Configuration config = new Configuration( "first.properties" );
		assertEquals( "2", config.getProperty( "b" ) );
		config.init( "second.properties" );
		assertEquals( "1", config.getProperty( "a" ) );
		assertEquals( "3", config.getProperty( "b" ) );
		assertNull( config.getProperty( "c" ) );
	}
}
