/*
 * Application subclass that exposes itself, its context and a lazily made DocumentStore through
 * static getters, and holds a shared thread pool. The constructor stores the instance before
 * onCreate, so the getters work as soon as the object exists; before that, getStringById returns
 * null. onCreate copies boolean, string and integer settings from resources into public static
 * fields, which other code reads after startup.
 */
package com.welvizo.MR;

import android.app.Application;
import android.content.Context;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.data.DocumentStore;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BaseApplication extends Application {

    private static BaseApplication instance;
    private static Context appContext;
    private static DocumentStore dataStore;
    private static final String tag = BaseApplication.class.getSimpleName();

    private static final ThreadFactory threadFactory = new PoolThreadFactory();
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(256);
    /**
     * Keeps 20 core threads and allows up to 256, and threads above the core count end after one
     * idle second. A ThreadPoolExecutor adds threads past the core only when the queue is full. If
     * no task finishes, tasks 1 to 20 start core threads, tasks 21 to 276 wait in the queue, and
     * tasks 277 to 512 start threads 21 to 256. Task 513 is rejected with
     * RejectedExecutionException.
     */
    public static final Executor executor = new ThreadPoolExecutor(20, 256, 1L, TimeUnit.SECONDS, workQueue, threadFactory);
    /**
     * The system builds the application object before calling onCreate, so the instance is set
     * this early.
     */
    public BaseApplication() {
        instance = this;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public static String getStringById(int id) {
        return instance == null ? null : instance.getResources().getString(id);
    }

    public static Context getAppContext() {
        // Cached on the first call. Calling this before the application object exists fails,
        // because getInstance returns null.
        if (appContext == null) {
            appContext = getInstance().getApplicationContext();
        }
        return appContext;
    }

    public static DocumentStore getDataStore() {
        if (dataStore == null) {
            // Makes sure the application context is cached before the store is first obtained.
            getAppContext();
            dataStore = DocumentStore.getInstance();
        }
        return dataStore;
    }

    /**
     * These stay false until onCreate fills them from resources.
     */
    public static boolean singleGroup, lockedGroups, singleDocument;
    public static boolean anonymAllowed, anonymOnly, signupAllowed, showBanner, autoJoinAfterSignup, showRedeem;
    public static boolean showPoweredBy, showSupportText, setsAsList;

    public static int singleGroupValue, singleDocumentId;
    public static String supportText;
    public static int[] lockedGroupsArray;

    @Override
    public void onCreate() {
        super.onCreate();

        //Fill in boolean config
        showPoweredBy = getResources().getBoolean(R.bool.show_powered_by_mrendering);
        singleGroup = getResources().getBoolean(R.bool.single_group);
        lockedGroups = getResources().getBoolean(R.bool.locked_groups);
        singleDocument = getResources().getBoolean(R.bool.single_document);

        //Fill in onboarding options
        anonymAllowed = getResources().getBoolean(R.bool.anonym_allowed);
        anonymOnly = getResources().getBoolean(R.bool.anonym_only);
        signupAllowed = getResources().getBoolean(R.bool.signup_allowed);
        showBanner = getResources().getBoolean(R.bool.show_banner);
        autoJoinAfterSignup = getResources().getBoolean(R.bool.auto_join_after_signup);
        showRedeem = getResources().getBoolean(R.bool.show_redeem);
        showSupportText = getResources().getBoolean(R.bool.show_support_text);
        setsAsList = getResources().getBoolean(R.bool.sets_as_list);
        supportText = getResources().getString(R.string.support_text);
        // The key is the literal "production", so the production resources are always read. The
        // staging and beta branches name the other resource sets.
        switch ("production") { //Flavor specific configs
            case "staging":
                singleGroupValue = getResources().getInteger(R.integer.single_group_value_staging);
                singleDocumentId = getResources().getInteger(R.integer.single_document_id_staging);
                lockedGroupsArray = getResources().getIntArray(R.array.locked_groups_array_staging);
                break;
            case "beta":
                singleGroupValue = getResources().getInteger(R.integer.single_group_value_beta);
                singleDocumentId = getResources().getInteger(R.integer.single_document_id_beta);
                lockedGroupsArray = getResources().getIntArray(R.array.locked_groups_array_beta);
                break;
            case "production":
                singleGroupValue = getResources().getInteger(R.integer.single_group_value_production);
                singleDocumentId = getResources().getInteger(R.integer.single_document_id_production);
                lockedGroupsArray = getResources().getIntArray(R.array.locked_groups_array_production);
                break;
            default:
                throw new AssertionError("Unknown API flavor: production");
        }
    }
}
