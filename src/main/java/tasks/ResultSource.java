/*
 * Owns a fresh AsyncResultImpl for its holder to complete.
 */
package tasks;

public class ResultSource {

    public final AsyncResultImpl result = new AsyncResultImpl();
}
