/*
 * Extracts a downloaded zip archive into the current working directory, overwriting existing
 * files, and then deletes the archive. The constructor checks that the archive is readable and the
 * target writable, and may empty the download directory. run, as an InfoChecker, first sums the
 * uncompressed entry sizes and then extracts the entries one by one through unzipEntry, reporting
 * progress 0 to 99 and 100 only at the end. The Configuration is re-read afterwards whether
 * extraction succeeded or not.
 */
package renrefen.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 *  Entpackt die Dateien des Downloadpakets und ersetzt diese im Zielverzeichnis.
 *  Anschließend wird das ZIP geschlossen und entfernt.
 */
public class Unzip extends InfoChecker {
	
	File targetdir;
	InputStream is;
	ZipFile zf;
	Enumeration entries;
	File zff;
	/**
	 * Total of all entry sizes from run's first pass, used as the denominator for progress.
	 */
	int unCompSize = 0;
	/**
	 * Bytes written so far across all entries.
	 */
	int bc = 0;

	/**
	 * The target directory is always the current working directory. If emptyDownloadDir is set
	 * (a release that is not cumulative), the whole downloadDir is deleted before extraction.
	 */
	public Unzip( Configuration config, boolean emptyDownloadDir ) throws Exception {
        String source = config.getProperty( Configuration.KEY_DWNLD_ZIP );
	    zff = new File( source );
		targetdir = new File("./");
		if( zff.exists() && zff.canRead() ) {
			System.out.println( "Reading " + source + "(" + zff.getAbsolutePath() + ")" );
			zf = new ZipFile( zff );

			if( !targetdir.exists() ) {
			    targetdir.mkdir();	
			}
	        if( !targetdir.exists() || !targetdir.isDirectory() || !targetdir.canWrite() ) {
	            throw new Exception( "Verzeichnis "+ targetdir +" nicht beschreibbar" );
	        }
	        setState( 0 );
	        if( emptyDownloadDir ) {
	            File appDir = new File( config.getProperty( Configuration.KEY_DOWNLOAD_DIR ) );
	            deleteFiles( appDir );
	        }
		}
		else {
			throw new Exception( "Datei "+ source + " als bereits geladen angenommen, aber nicht gefunden" );
		}
	}
	 
	/**
	 * Deletes children first, because a directory can only be deleted once it is empty; the top
	 * directory itself is deleted too. Failures are logged and the walk continues.
	 */
	private static void deleteFiles( File f ) {
	    if( f == null || ! f.exists() ) {
	        return;
	    }
	    if( f.isDirectory() ) {
	        System.out.println( "deleting directory " + f );
	        File[] subfiles = f.listFiles();
	            if( subfiles != null ) {
	                for( int i=0 ; i<subfiles.length ; i++ ) {
	                    deleteFiles( subfiles[i] );
	                }
	            }
	    }
		boolean deleted = f.delete();
		if( !deleted ) {
		    System.out.println( "deleting file " + f + " failed!" );
		}
	}
	 
	public void cleanup() {
		if( zff != null && zff.exists() ) {
			zff.delete();
		}
	}
	
	/*
	 * Löst das Paket auf.
	 */
	public void run()
	{
		setState( 0 );
		
		entries = zf.entries();

		ZipEntry ze = null;

		setStateString( "Berechne Länge\n" );
		// The first pass only sums sizes, so progress can be given as a share of the whole
		// archive.
		while( entries.hasMoreElements() ) {
			ze = (ZipEntry) entries.nextElement();
			unCompSize += ze.getSize();
		}

		try {
			System.out.println( "Uncompressed size of files is " + unCompSize );

			// From here the cancel button is disabled; only an error enables it again.
			this.setDisturbable( false );

			entries = zf.entries();
			while( entries.hasMoreElements() )
			{
				ze = (ZipEntry) entries.nextElement();
				setStateString( "Packe aus: " + ze.getName() );
				unzipEntry( ze );
			}

			// The archive is closed before cleanup deletes its file.
			zf.close();
			cleanup();

			setState( 100 );

		} catch( Exception e ) {
			try { zf.close(); } catch( IOException ioe ) {}
			setDisturbable( true );
			// The error text keeps the current status line, for example the entry being unpacked,
			// followed by the message.
			setException( e, getStateString() + "\n" + e.getMessage() );
			e.printStackTrace();
		}

		// Konfiguration nach dem Entpacken neu einlesen
		Configuration.getInstance( null ).init( null );
	}

	public void unzipEntry( ZipEntry entry ) throws Exception {
	 	int c = 0;

	 	String name = entry.getName();
	 	// Entry names are resolved against the working directory, which is targetdir.
	 	File outfile = new File( name );
	 	// Rejects entries whose canonical path leads out of the target, for example "../x.jar".
	 	if( !isInsideTargetDir( outfile ) ) {
	 		throw new Exception( "Eintrag " + name + " liegt außerhalb von " + targetdir );
	 	}
	 	System.out.println( "inflating " + name + " " + entry.getSize() + " bytes" );

	 	if( entry.isDirectory() ) {
	 		outfile.mkdirs();
	 		return;
	 	}
	 
	 	is = zf.getInputStream( entry );
	 	DataInputStream dis = new DataInputStream( is );

		String parentStr = outfile.getParent();
		if( parentStr != null ) {
	 	    new File( parentStr ).mkdirs();
		}

	 	// An existing read-only file stops the whole extraction with CannotWriteFileException
	 	// rather than being skipped.
	 	if( outfile.exists() ) {
	 		System.out.println( "file " + name + " exists - try to overwrite" );
	 		if( ! outfile.canWrite() ) {
	 			throw new CannotWriteFileException( entry.getName() );
	 		}
	 	}
	 	DataOutputStream dos = new DataOutputStream( new FileOutputStream( outfile ) );

		byte[] content = new byte[32*2048];

		int read;
		while( (read=dis.read( content )) != -1 ) {
			dos.write( content, 0, read );
			bc += read;
			// Progress uses long arithmetic and stops at 99; for example 1,500,000 of 2,000,000
			// bytes gives 75, so only run's final setState reports 100.
			setState( (int) Math.min( ( bc * 100L ) / unCompSize, 99 ) );
	 	}
	 	dis.close();
	 	dos.close();
        // Gives the extracted file the modification time stored in the archive.
        outfile.setLastModified( entry.getTime() );
	}

    private boolean isInsideTargetDir( File f ) throws IOException {
        String base = targetdir.getCanonicalPath();
        String path = f.getCanonicalPath();
        // The separator is appended so that a sibling such as "/app2" is not taken as inside
        // "/app".
        String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
        return path.equals( base ) || path.startsWith( prefix );
    }

    public void finish() {}

}
