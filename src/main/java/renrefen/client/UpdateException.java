package renrefen.client;

import java.io.IOException;

/**
 * Diese Exception signalisiert alle Fehler, die im Rahmen des Updatens auftreten
 * und dem Endanwender ordentlich angezeigt werden sollen. UpdateExceptions werden
 * an manchen Stellen deshalb auch bewusst gefangen und neu geworfen.
 */
public class UpdateException extends IOException {

	/**
	 * Signalisiert, ob der Fehler schon angezeigt wurde.
	 */
	public boolean alreadyDisplay = false;

	/**
	 * Tiefer genestete Exception ggf. speichern.
	 */
	public Exception embeddedException = null;

	/**
	 * Legt eine neue <tt>UpdateException</tt> mit der angegebenen Fehlermeldung an.
	 * @param message die Fehlermeldung
	 */
	public UpdateException( String message ) {
		super(message);
	}

	/**
	 * Legt eine neue <tt>UpdateException</tt> an und speichert die gekapselte Exception ab.
	 * Als Fehlernachricht wird die Nachricht der gekapselten Exception genutzt.
	 * @param e die Fehlermeldung
	 */
	public UpdateException( Exception e ) {
		// The message is taken from e, so it is null when e has no message.
		super( e.getMessage() );
		embeddedException = e;
	}

}
