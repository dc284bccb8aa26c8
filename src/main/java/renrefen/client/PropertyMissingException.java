/*
 * Exception whose message names a configuration key that is missing or has a null value.
 */
package renrefen.client;

public class PropertyMissingException extends UpdateException {
    public PropertyMissingException(String missingKey) {
        super("Der Schl\u00fcssel "+missingKey+
		" fehlt oder hat den Wert NULL!");
    }
}
