/*
 * Signals a file that could not be written, carrying a German user message that names the file.
 */
package renrefen.client;

public class CannotWriteFileException extends UpdateException
{
	public CannotWriteFileException( String filename )
	{
		super( "Kann nicht in Datei " + filename + " schreiben." +
			"\n \nBeenden Sie einen evtl. laufenden RailMaster und versuchen Sie es noch einmal!");
	}
}
