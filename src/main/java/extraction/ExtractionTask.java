/*
 * Names a session and its pack coordinates. AssetStorage builds paths from packName, versionCode
 * and packVersion, and SessionManager drops a session's waiting tasks by sessionId.
 */
package extraction;

public class ExtractionTask {

    public final int sessionId;

    public final String packName;

    public final int versionCode;

    public final long packVersion;

    public ExtractionTask(final int sessionId, final String packName, final int versionCode, final long packVersion) {
        this.sessionId = sessionId;
        this.packName = packName;
        this.versionCode = versionCode;
        this.packVersion = packVersion;
    }

    /**
     * Lets each kind of task copy all four fields from the session it belongs to.
     */
    protected ExtractionTask(final ExtractionTask session) {
        this(session.sessionId, session.packName, session.versionCode, session.packVersion);
    }
}
