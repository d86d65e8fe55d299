/*
 * Lets DebugMessage tell its host activity that the report button was clicked.
 */
package god.hsuan.speechlauncherLib.interfaces;

public interface IShareLogCallback {
    void onClickShareBtn();
}
