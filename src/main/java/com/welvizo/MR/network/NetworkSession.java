/*
 * Holds process-wide session state for the network layer: the token, the sign-in flags and the
 * login. This state is loaded from default SharedPreferences when the singleton is first built,
 * and each setter writes its value back. The class also starts background requests as NetworkTask
 * instances, and it broadcasts "unauthorized" locally when authentication is switched off. Other
 * code reads the public fields directly, so they show the last setter call even before the
 * preference write finishes.
 */
package com.welvizo.MR.network;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.mainprovider.tables.UscContract;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.network.callback.ResultCallback;
import com.welvizo.MR.network.request.JoinOpenGroupRequest;
import com.welvizo.MR.network.request.RedeemCodeRequest;
import com.welvizo.MR.sync.DocumentSyncTask;

public class NetworkSession {

    public static final String tag = NetworkSession.class.getSimpleName();

    /**
     * Read when the class is initialised. getStringById returns null if the application object
     * does not exist yet, so these fields can end up null.
     */
    public static final String apiHost = BaseApplication.getStringById(R.string.api_host);
    public static String awsBaseUrl = BaseApplication.getStringById(R.string.base_aws);

    public static final String generalHost = BaseApplication.getStringById(R.string.general_host);

    /**
     * Shared Error instances handed to callbacks to describe a failure.
     */
    public static final Error webContentError = new Error("Unable to retrieve web content. URL may be invalid.");
    public static final Error noConnectionError = new Error("No internet connection available");
    public static final Error notFoundError = new Error("404 Not found");
    public static final Error unprocessableError = new Error("422 Unprocessable Entity");

    public static final Error jsonError = new Error("JSON Error");
    public static final Error thumbnailError = new Error("Thumbnail loading error");
    public static final Error unzipError = new Error("Unzipping error");
    public static final Error loginError = new Error("Incorrect login or password");
    public static final Error ioError = new Error("IO Error");
    public static final Error conversionError = new Error("Conversion Error");
    public static final Error redeemMissingError = new Error("Redemption code error. Code does not exist");
    public static final Error redeemUsedError = new Error("Redemption code error. Code is already redeemed");
    public static final Error cancelledError = new Error("Cancelled");

    private static NetworkSession instance;

    public String token;
    public boolean authenticated;
    public boolean anonymous;

    public Context context;
    public SharedPreferences preferences;
    public String login, password;

    /**
     * Starts the request at once and returns the task so the caller can cancel it with cancelTask.
     * Like any AsyncTask, it must be started from the main thread.
     */
    public static BackgroundTask joinOpenGroup(ResultCallback callback, int id) {
        BackgroundTask joinTask = new BackgroundTask(callback, new JoinOpenGroupRequest(id));
        joinTask.execute();
        return joinTask;
    }

    public static BackgroundTask redeemCode(String redeemCode, ResultCallback callback) {
        BackgroundTask redeemTask = new BackgroundTask(callback, new RedeemCodeRequest(redeemCode));
        redeemTask.execute();
        return redeemTask;
    }

    /**
     * Created lazily on the first call. The constructor reads preferences through the application
     * context.
     */
    public static NetworkSession getInstance() {
        if (instance == null) {
            instance = new NetworkSession();
        }
        return instance;
    }

    /**
     * Each field takes its stored value, or the default given here when nothing has been saved.
     */
    private NetworkSession() {
        this.context = BaseApplication.getAppContext();
        this.authenticated = false;
        this.anonymous = false;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.token = preferences.getString("MRNetworkToken", null);
        this.authenticated = preferences.getBoolean("MRNetworkAuthenticated", false);
        this.anonymous = preferences.getBoolean("MRNetworkAnonymous", false);
        this.password = preferences.getString("MRNetworkPassword", "");
        this.login = preferences.getString("MRNetworkLogin", "");
    }

    /**
     * For example, a uid of abc gives awsBaseUrl followed by /abc/published/cover.jpg. The uid is
     * inserted as given.
     */
    public static String getCoverUrl(String documentUid) {
        return awsBaseUrl + "/" + documentUid + "/published/cover.jpg";
    }


    /**
     * Saves the node through the content provider, stamped with the current time, and passes
     * ignore on to UscContract.buildContentValues. An anonymous session saves nothing.
     */
    public final void storeNode(BaseNode node, boolean shouldSync, String... ignore) {
        if(!getInstance().anonymous) {
            ContentResolver resolver = this.context.getContentResolver();
            long time = System.currentTimeMillis();
            ContentValues values = UscContract.buildContentValues(node, time, ignore);
            resolver.insert(UscContract.CONTENT_URI, values);
            // Sync starts only on the main thread, because NetworkTask makes a Handler on the
            // calling thread and an AsyncTask must be executed there. On any other thread the node
            // is stored but not synced.
            boolean runOnMainThread = Looper.getMainLooper().equals(Looper.myLooper());
            if (shouldSync && runOnMainThread) {
                DocumentSyncTask syncTask = new DocumentSyncTask(node.getDocId());
                NetworkTask uploadTask = new NetworkTask(null, new UploadCompleteListener(this), syncTask);
                uploadTask.execute();
            }
        }
    }


    public final void setAuthenticated(boolean authenticated) {
        // apply writes the flag asynchronously, so right after this call the field is the value to
        // rely on.
        this.preferences.edit().putBoolean("MRNetworkAuthenticated", authenticated).apply();
        this.authenticated = authenticated;
        // Sent after the flag changes: the receivers read it, maybe before this thread goes on.
        if (!authenticated) {
            Intent intent = new Intent("unauthorized");
            LocalBroadcastManager.getInstance(BaseApplication.getAppContext()).sendBroadcast(intent);
        }
    }

    /**
     * The field changes first, so readers see the new token before the preference write finishes.
     */
    public final void setToken(String token) {
        this.token = token;
        this.preferences.edit().putString("MRNetworkToken", token).apply();
    }

    public final void setAnonymous(boolean anonymous) {
        this.preferences.edit().putBoolean("MRNetworkAnonymous", anonymous).apply();
        this.anonymous = anonymous;
    }

    public final boolean isNetworkAvailable() {
        boolean res = false;
        if (this.context == null) {
            return false;
        }
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable. A network that is still connecting also counts as unavailable.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            res = true;
        }
        return res;
    }

    /**
     * Persists the login so the constructor restores it on the next start.
     */
    public final void setLogin(String login) {
        this.preferences.edit().putString("MRNetworkLogin", login).apply();
        this.login = login;
    }

    public final void setPassword(String password) {
        // Kept in memory only; a copy stored by an earlier version is removed.
        this.preferences.edit().remove("MRNetworkPassword").apply();
        this.password = password;
    }
}
