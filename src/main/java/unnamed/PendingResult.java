/*
 * The waiting answer to a screen-capture consent request: resolved once with whether capture started.
 */
package unnamed;

public interface PendingResult {

    void resolve(Boolean result);
}
