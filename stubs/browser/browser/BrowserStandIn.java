// Stand-in for the browser application that RbStarter loads from the jars under downloadDir:
// it only prints which start method ran and the arguments it received.
package browser;

import java.util.Arrays;

public class BrowserStandIn {

	public static void start( String[] args ) {
		System.out.println( "start " + Arrays.toString( args ) );
	}

	public static void startAdmin( String[] args ) {
		System.out.println( "startAdmin " + Arrays.toString( args ) );
	}
}
