/*
 * Stand-in for the PDFTron SDK (pdftron.Common.PDFNetException), not the real thing and not a
 * renderer. Only the members this project calls.
 */
package pdftron.Common;

/**
 * Thrown when the stand-in cannot open or show a document.
 */
public class PDFNetException extends Exception {
    public PDFNetException(String message, Throwable cause) {
        super(message, cause);
    }
}
