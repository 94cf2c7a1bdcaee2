/*
 * Stand-in for javax.jnlp.UnavailableServiceException of the Java Web Start API, which is not
 * served by Maven Central. Outside Web Start every service lookup ends with this exception.
 */
package javax.jnlp;

public class UnavailableServiceException extends Exception {
    public UnavailableServiceException() {
        super();
    }

    public UnavailableServiceException(String message) {
        super(message);
    }
}
