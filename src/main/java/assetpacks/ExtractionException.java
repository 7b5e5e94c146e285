/*
 * Unchecked; SessionManager.next throws it with the id of a session whose bundle has no slice ids.
 */
package assetpacks;

/**
 * A session's data could not make its next task; sessionId is -1 when the error is no session's.
 */
public class ExtractionException extends RuntimeException {

    public final int sessionId;

    public ExtractionException(final String message, final int sessionId) {
        super(message);
        this.sessionId = sessionId;
    }
}
