/*
 * Sends one HTTP request with Basic authentication on a worker thread and reports the outcome to
 * an IHttpRequestCallback. The caller must call initWithArgs before start(). initWithArgs sets up
 * the connection, its timeouts and headers, and for POST it writes the body on the calling thread.
 * run then reads the status and body and maps the status to onSuccess or to an ErrorEnum ordinal
 * passed to onFailed. The command type is handed back unchanged, so one callback can tell requests
 * apart.
 */
package god.hsuan.speechlauncherLib.utils;

import android.util.Base64;

import god.hsuan.speechlauncherLib.contants.ErrorEnum;
import god.hsuan.speechlauncherLib.interfaces.IHttpRequestCallback;
import god.hsuan.speechlauncherLib.system.DebugMessage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsynHttpRequest extends Thread {
    private static final String TAG="debug_AsynHttpRequest";

    public static final int HTTP_METHOD_GET=0;
    public static final int HTTP_METHOD_POST=1;

    private int cmdType;

    private IHttpRequestCallback callback;

    private HttpURLConnection urlConnection;

    /**
     * Each run ends in exactly one onSuccess or onFailed call on cb, so cb must not be null. That
     * call runs on this worker thread, not the UI thread.
     */
    public AsynHttpRequest(IHttpRequestCallback cb) {
        this.callback = cb;
    }

    /**
     * method should be HTTP_METHOD_GET or HTTP_METHOD_POST. Any other value keeps
     * HttpURLConnection's default GET and sends no body. data is read only for POST.
     */
    public void initWithArgs(String username, String password, String urlString, int commandType, int method, String data) {
        try {
            URL url = new URL(urlString);
            // openConnection does not contact the server yet. The network is first used by
            // getOutputStream for POST, or by getResponseCode in run.
            urlConnection = ((HttpURLConnection) url.openConnection());

            // First, set connect timeout=10 seconds
            urlConnection.setConnectTimeout(10000);
            // Then, set read timeout=5 seconds
            urlConnection.setReadTimeout(5000);

            // Headers must be set before the connection is opened by writing the body
            urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));

            if (method == HTTP_METHOD_GET)
                urlConnection.setRequestMethod("GET");
            else if (method == HTTP_METHOD_POST) {
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                // getOutputStream connects and sends the headers, so the POST body goes out here
                // on the caller's thread.
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.write(data.getBytes("UTF-8"));
                wr.flush();
                wr.close();

            }

        } catch (IOException e) {
            // If the failure happens after openConnection, urlConnection stays set, and run learns
            // of it through getResponseCode.
            e.printStackTrace();
        }
        // This is set even when the try fails, so run can still report the failure under the
        // caller's command type.
        this.cmdType = commandType;
    }

    @Override
    public void run() {
        super.run();
        // initWithArgs only prints its error, so a bad URL leaves no connection
        if(urlConnection==null){
            callback.onFailed(cmdType, ErrorEnum.ERROR_UNKNOWN.ordinal());
            return;
        }
        boolean isSuccess=true;
        int response=0;
        try {
            // For GET this is where the request is sent. It blocks up to 10 s to connect and 5 s
            // per read.
            response = urlConnection.getResponseCode();
        }
        catch (IOException IOex){
            DebugMessage.getInstance().debug(TAG, "Http Command Failed(IOException): " + urlConnection.getURL());
            IOex.printStackTrace();
            isSuccess=false;
        }

        if(!isSuccess){
            urlConnection.disconnect();
            // A timeout or any other transport failure arrives as ERROR_UNKNOWN's ordinal, 5.
            callback.onFailed(cmdType, ErrorEnum.ERROR_UNKNOWN.ordinal());
        }
        else{

            try {
                // getInputStream throws for 4xx/5xx; getErrorStream is null when such a reply has no body
                InputStream stream = response < HttpURLConnection.HTTP_BAD_REQUEST ? urlConnection.getInputStream() : urlConnection.getErrorStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(stream != null ? stream : new ByteArrayInputStream(new byte[0])));
                String inputLine;
                StringBuilder stringBuilder = new StringBuilder();
                // readLine drops line breaks, so a body "a\nb" reaches the callback as "ab".
                while ((inputLine = in.readLine()) != null)
                    stringBuilder.append(inputLine);
                in.close();
                // got result string from server
                String sRet=stringBuilder.toString();
                // Handle callback
                switch (response)
                {
                    // Only 200 succeeds. For example, 201 or 204 falls to default and fails with
                    // ordinal 5. 401 gives ERROR_AUTH (1) and 404 gives ERROR_WRONGDEVICE (2).
                    case HttpURLConnection.HTTP_OK:
                        callback.onSuccess(cmdType, sRet);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        callback.onFailed(cmdType, ErrorEnum.ERROR_AUTH.ordinal());
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        callback.onFailed(cmdType, ErrorEnum.ERROR_WRONGDEVICE.ordinal());
                        break;
                    default:
                        callback.onFailed(cmdType, ErrorEnum.ERROR_UNKNOWN.ordinal());
                        break;
                }
                // This runs after the callback returns, and it always goes to Logcat even when the
                // on-screen log is hidden.
                DebugMessage.getInstance().debug(TAG, sRet);
            } catch (IOException ex) {
                ex.printStackTrace();
                // This is reached only when opening or reading the body fails, before any callback
                // has run, so onFailed is never a second call.
                callback.onFailed(cmdType, ErrorEnum.ERROR_UNKNOWN.ordinal());
            }finally {
                try{
                    // This runs on every path after a status was read. If the callback throws, the
                    // connection is still closed and the exception then leaves run.
                    urlConnection.disconnect();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

}
