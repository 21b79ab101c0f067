// Replaces fox.base, the maker's separate extension registry library (not served by any registry).
package fox.base;

/**
 * Thrown for an extension file that is not a root element holding extension elements with a point.
 */
public class IllegalFormatException extends Exception {
    public IllegalFormatException(String message) {
        super(message);
    }
}
