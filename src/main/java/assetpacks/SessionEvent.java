/*
 * Immutable notice about one session, identified by its id.
 */
package assetpacks;

public class SessionEvent {

    public final int sessionId;

    public SessionEvent(final int sessionId) {
        this.sessionId = sessionId;
    }
}
