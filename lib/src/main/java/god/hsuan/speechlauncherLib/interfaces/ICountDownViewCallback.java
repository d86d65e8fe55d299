/*
 * Declares one callback for an implementer to run when a countdown finishes.
 */
package god.hsuan.speechlauncherLib.interfaces;

public interface ICountDownViewCallback {
    void onCountDownFinished();
}
