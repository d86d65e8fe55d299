/*
 * Receives an HTTP outcome keyed by command type: the body on success or an ErrorEnum ordinal on
 * failure.
 */
package god.hsuan.speechlauncherLib.interfaces;

public interface IHttpRequestCallback {
    int HTTP_NO_NEED_TO_MARK=0;
    void onSuccess(int commandType, String response);
    void onFailed(int commandType, int errorCode);
}
