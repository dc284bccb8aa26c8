/*
 * Downloads the update archive named by the update info's download URL into a local target file,
 * reporting progress through InfoChecker's state methods. run opens the HTTP(S) connection and
 * follows one redirect. It then streams the bytes to the file while updating a percentage, and
 * stores the downloaded size back into the info properties. finish, unless the download was
 * cancelled, runs the superclass finish and saves the info properties to the last-download-info
 * file. cleanup closes both streams and deletes the target file.
 */
package renrefen.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoad extends InfoChecker
{
  
  String downloadURLstr;
  String target;
  DataInputStream dis;
  DataOutputStream dos;
  File of;

  public DownLoad( WebInfo info, String target ) throws Exception
  {
    webInfo = info;
    this.target = target;

    // Progress starts at 0 percent.
    setState( 0 );
  }

  public void cleanup()
  {
    System.out.println("Download cleaning up");
    try
    {
      if( dis != null )
        dis.close();

      if( dos != null )
        dos.close();

      if( of != null )
        of.delete();
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  public void run()
  {
    downloadURLstr = webInfo.getInfoProps().getProperty(Configuration.KEY_DOWNLOAD_URL);
    
    HttpURLConnection urlc = null;
    
    try
    {
      setStateString( "Verbinde mit " + downloadURLstr + "..." );    
      System.out.println("Connecting '"+downloadURLstr+"'");
      URL source = new URL(downloadURLstr);

      // True if "https" occurs anywhere in the URL string, not just in the scheme.
      boolean ishttps = downloadURLstr.indexOf( "https" ) != -1;
      if (source==null) 
      {
        throw new FileNotFoundException(downloadURLstr);
      }

      urlc = (HttpURLConnection) source.openConnection();
      
      // getResponseCode performs the request. One temporary or permanent redirect is followed; a
      // second one is not handled.
      int code = urlc.getResponseCode();
      if( code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM )
      {
        String loc = urlc.getHeaderField( "Location" );
        System.out.println( "Moved to Location=" + loc );
        if( ishttps && loc.indexOf( "https" ) < 0 )
        {
          loc = loc.replaceAll( "http", "https" );
          System.out.println( "Moved to Location umgesetzt auf=" + loc );
        }
        urlc.disconnect();
        source = new URL( loc );
        urlc = (HttpURLConnection) source.openConnection();
      }

      int streamlen = urlc.getContentLength();

      if ( streamlen==-1 )
      {
        System.out.println("content length unknown");  
        // With unknown length, 128 KiB is the assumed total, so progress still moves and is held
        // at 99 by the cap below.
        streamlen = 1024*128;        
      }

      of = new File( target );
      FileOutputStream fos = new FileOutputStream( of );

      dis = new DataInputStream( urlc.getInputStream());
      dos = new DataOutputStream( fos );

      setStateString( "Lese " + streamlen/1024 + " kB Daten von " + source );

      int sum    = 0;
      int read   = 0; 
      byte[] content = new byte[65536];
      while ((read=dis.read(content))!=-1)
      {
        sum+=read;
        // Example: total 200000, sum 65536 gives 6553600 / 200000 = 32 percent. The long cast
        // keeps sum*100 from overflowing, and the cap at 99 leaves 100 for completion.
        setState( (int) Math.min( (long) sum*100/streamlen , 99 ) );
        dos.write( content, 0, read );
      }

      dis.close();
      System.out.println( "read " + sum + " bytes." );

      // Integer kilobytes, e.g. 150000 bytes is stored as "146 kB".
      webInfo.getInfoProps().setProperty( Configuration.KEY_DOWNLOAD_SIZE, sum/1024 + " kB" );

      dos.close();

      setState( 100 );
    } 
    catch ( FileNotFoundException fe )
    {
      setException( fe, "Datei kann nicht gefunden werden: " + fe.getMessage() );
    }
    catch (Exception e)
    {            
      // Builds the error text from the HTTP status and message if the server answered; a code of 0
      // means none was read.
      String s = "";
      if( urlc != null )
      {
        int code = 0;
        String msg = null;
        try
        {
          code = urlc.getResponseCode();
          msg = urlc.getResponseMessage();
        }
        catch( IOException ie )
        {
          // $JL-EXC$
        }

        if( code != 0 )
          s += "[" + code + "] ";

        if( msg != null )
          s += "Server message: " + msg + "\n";
      }
      s += e.toString();
      
      setException( e, s );
      
      e.printStackTrace();
    }
  }

  boolean connectToday()
  {
    // $JL-WRONG_RET$
    return false;
  }

  void finish() throws Exception
  {
    // A cancelled download writes no info file.
    if( cancelled )
      return;

    super.finish();

    FileOutputStream lastDnldInfo = new FileOutputStream( Configuration.DEF_DWNLDINFO_LOC );

    setStateString("Download beendet");
    System.out.println("Saving " + Configuration.DEF_DWNLDINFO_LOC);
    // Saves the info properties, including the download size set in run, so the last download can
    // be looked up later.
    webInfo.getInfoProps().save( lastDnldInfo, "Last Downloaded Info" );
    lastDnldInfo.close();

    setState( 100 );
  }
}
