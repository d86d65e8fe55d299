/*
 * Resolves a free-text address on a new thread for each call and reports through a single Message
 * to the caller's handler, which handles it on that handler's own thread. The message starts as
 * MSG_NOT_FOUND and becomes MSG_FOUND only after the JSON has been built. The finally block sends
 * it, so each call answers once.
 */
package god.hsuan.speechlauncherLib.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import god.hsuan.speechlauncherLib.system.DebugMessage;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks an address up with the Geocoder on a worker thread and answers the handler: MSG_FOUND with
 * the JSON of the first match under the string "address", MSG_NOT_FOUND when nothing is found or
 * the lookup fails.
 */
public class GeoCodingLocation {
    private static final String TAG = "debug_GeoCodingLocation";

    public static final int MSG_FOUND = 1;
    public static final int MSG_NOT_FOUND = 2;

    public static void getAddressFromLocation(final String locationAddress,
                                              final Context context, final Handler handler) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                // Message.obtain(handler) sets the target, so sendToTarget in the finally block
                // posts to that handler whatever happened in the try.
                Message message = Message.obtain(handler);
                message.what = MSG_NOT_FOUND;
                try {
                    // Asks for at most one match; a null or empty list leaves MSG_NOT_FOUND.
                    List<Address> addressList = geocoder.getFromLocationName(locationAddress, 1);
                    if (addressList != null && addressList.size() > 0) {
                        Address address = addressList.get(0);
                        StringBuilder addressLines = new StringBuilder();
                        // getMaxAddressLineIndex is -1 for an address with no lines, so the loop
                        // is skipped and data_address is empty; lines "A" and "B" give "A, B".
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            if (i > 0) {
                                addressLines.append(", ");
                            }
                            addressLines.append(address.getAddressLine(i));
                        }

                        JSONObject jInfo = new JSONObject();
                        jInfo.put("input_address", locationAddress);
                        jInfo.put("data_address", addressLines.toString());
                        jInfo.put("data_feature", address.getFeatureName() != null ? address.getFeatureName() : "");
                        jInfo.put("data_has_latitude", address.hasLatitude());
                        jInfo.put("data_has_longitude", address.hasLongitude());
                        // Address throws for a coordinate it does not have.
                        jInfo.put("data_latitude", address.hasLatitude() ? address.getLatitude() : 0);
                        jInfo.put("data_longitude", address.hasLongitude() ? address.getLongitude() : 0);

                        Bundle bundle = new Bundle();
                        bundle.putString("address", jInfo.toString());
                        message.setData(bundle);
                        message.what = MSG_FOUND;
                    }
                } catch (IOException | IllegalArgumentException | JSONException e) {
                    DebugMessage.getInstance().debug(TAG, "getAddressFromLocation() failed: " + e);
                } finally {
                    message.sendToTarget();
                }
            }
        };
        thread.start();
    }
}
