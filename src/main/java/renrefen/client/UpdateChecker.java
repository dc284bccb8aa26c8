/*
 * Runs an update through an UpdateManager: doUpdate downloads and then unpacks, and the manager is
 * exposed so callers can use its frame.
 */
package renrefen.client;

import javax.swing.JFrame;

public class UpdateChecker {

    UpdateManager manager;

    /**
     * Creates updator and initializes it.
     */
    public UpdateChecker( JFrame parent, String[] args ) {
        super();
        manager = new UpdateManager( parent, args );
    }

    public boolean doUpdate() throws Exception {
        // Download checken:
        if( !manager.checkAndDownload( false ) ) {
            // Returns true only when the download step and then the unpack step both report
            // success; a false from either ends here.
            return false;
        }
        // Download entpacken:
        if( ! manager.unzipCurrentDownload( false ) ) {
            return false;
        }
        return true;
    }

    public UpdateManager getUpdateManager() {
        return manager;
    }

}
