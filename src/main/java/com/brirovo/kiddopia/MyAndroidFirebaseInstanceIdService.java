package com.brirovo.kiddopia;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyAndroidFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "MyAndroidFCMIIDService";

    /**
     * Called when a registration token is first issued or later rotated. The token may be null if
     * it is not available yet, and only its presence is logged.
     */
    @Override
    public void onTokenRefresh() {

        //Get hold of the registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Log that a token was received, without its value
        Log.d(TAG, "Refreshed token: " + (refreshedToken != null ? "received" : "null"));
    }

    private void sendRegistrationToServer(String token) {
        //Implement this method if you want to store the token on your server
    }
}
