/*
 * Checked exception with a message; the server-list fetch catches it separately from other
 * failures.
 */
package co.mellevel.lib.net;

public class UnauthorizedException extends Exception {
    public UnauthorizedException(String message) {
        super(message);
    }
}
