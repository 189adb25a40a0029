package com.welvizo.MR;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mrendering.unikron.android.R;
import com.mrendering.unikron.stub.StubServer;
import com.squareup.picasso.Picasso;
import com.welvizo.MR.data.DocumentStore;
import com.welvizo.MR.data.mainprovider.tables.DocumentsContract;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.datamodel.BookRecord;
import com.welvizo.MR.datamodel.NodeFactory;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.download.PublishedDocumentDownload;
import com.welvizo.MR.main.controllers.auth.AuthActivity;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.sync.DocumentUpdater;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Helpers shared by the tests. Robolectric keeps static state between the tests of one sandbox,
 * while each test gets a new Application: the singletons that hold on to an application are
 * cleared before each test.
 */
public final class TestSupport {

    public static final String EMAIL = "reader@example.com";
    public static final String PASSWORD = "reader-pass";

    /** The data of the last stub started: a copy that a test may change, as the server's editors would. */
    public static File stubData;

    public static StubServer startStub() throws Exception {
        stubData = copyOfStubData();
        return StubServer.start(StubServer.PORT, stubData);
    }

    private static File copyOfStubData() throws IOException {
        final Path from = new File("stubs/data").toPath();
        final Path to = Files.createTempDirectory("stub-data");
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, to.resolve(from.relativize(file).toString()));
                return FileVisitResult.CONTINUE;
            }
        });
        return to.toFile();
    }

    /** The activities that the running test started; endTest takes them through destroy. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts an activity (intent null: its own), kept so that endTest ends it. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    /**
     * Ends what the test started before the next test begins: its activities through destroy, so
     * that their loaders go, then the background work that they began, and last its stub server.
     */
    public static void endTest(StubServer stub) throws Exception {
        try {
            for (int i = started.size() - 1; i >= 0; i--) {
                started.get(i).close();
            }
            started.clear();
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return idle(AsyncTask.THREAD_POOL_EXECUTOR) && idle(BaseApplication.executor)
                            && shadowOf(Looper.getMainLooper()).isIdle();
                }
            });
        } finally {
            if (stub != null) {
                stub.stop();
            }
        }
    }

    private static boolean idle(Executor executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Starts the activity that the given one asked for, as the system would. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return launch(expected, intent);
    }

    /** Signs in on the sign-in screen, as a user does, and waits for it to close. */
    public static void signIn(String email, String password) throws Exception {
        final AuthActivity auth = launch(AuthActivity.class, null).get();
        ((EditText) auth.findViewById(R.id.loginEditText)).setText(email);
        ((EditText) auth.findViewById(R.id.passwordEditText)).setText(password);
        auth.findViewById(R.id.login_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return auth.isFinishing();
            }
        });
    }

    /** The options menu as the framework builds it, fragments' items included. */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Picks an item of the options menu; android.R.id.home is the action bar's Up. */
    public static void select(Activity activity, int itemId) {
        MenuItem item = itemId == android.R.id.home ? new RoboMenuItem(itemId) : optionsMenu(activity).findItem(itemId);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /** A layout pass on a tall screen, so that a list makes a view for each of its rows. */
    private static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /** The titles of the rows that a RecyclerView shows. */
    public static List<String> titles(RecyclerView list) {
        layOut(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.groupselection_list_item_title)).getText().toString());
        }
        return titles;
    }

    public static View row(RecyclerView list, String title) {
        int index = titles(list).indexOf(title);
        assertTrue(title + " in " + titles(list), index >= 0);
        return list.getChildAt(index);
    }

    /** The node as the app's provider stores it. */
    public static BaseNode storedNode(String uid) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(NodesContract.getAllDocsUri(uid), null, null, null, null);
        cursor.moveToFirst();
        BaseNode node = NodeFactory.fromCursor(cursor);
        cursor.close();
        return node;
    }

    /** The document's record as the app's provider stores it. */
    public static BookRecord storedDocument(long id) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DocumentsContract.buildDocumentUri(id), null, null, null, null);
        cursor.moveToFirst();
        BookRecord record = BookRecord.fromCursor(cursor).record;
        cursor.close();
        return record;
    }

    /** Syncs the catalogue and installs a document, as group selection does, without its screen. */
    public static void installDocument(long id) {
        assertEquals(null, new DocumentUpdater(true).execute().error);
        assertEquals(null, new PublishedDocumentDownload(id).execute().error);
    }

    /** The rows that a ListView shows. */
    public static List<View> rows(ListView list) {
        layOut(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The texts a row shows, joined by " | ". */
    public static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }

    public static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(text(row));
        }
        return texts;
    }

    /** The position of the row whose text starts with the given words. */
    public static int position(ListView list, String startOfText) {
        List<String> texts = texts(list);
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).startsWith(startOfText)) {
                return i;
            }
        }
        throw new AssertionError(startOfText + " in " + texts);
    }

    /** Taps the row whose text starts with the given words. */
    public static void tap(ListView list, String startOfText) {
        int i = position(list, startOfText);
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }

    /** A request to the server's user state of a document, with the signed-in user's token. */
    private static HttpURLConnection userState(long documentId, String query) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(NetworkSession.apiHost + "documents/"
                + documentId + "/usc" + query).openConnection();
        connection.setRequestProperty("Authorization", "Token token=\"" + NetworkSession.getInstance().token + "\"");
        return connection;
    }

    /** The user state that the server holds for the signed-in user and a document. */
    public static JSONArray serverUserState(long documentId) throws Exception {
        HttpURLConnection connection = userState(documentId, "?lastSyncCounter=0&lastVersionCounter=0");
        Scanner reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return new JSONObject(reply.next()).getJSONArray("usc");
    }

    /** Sends user state to the server from another device of the signed-in user. */
    public static void sendFromAnotherDevice(long documentId, JSONObject entry) throws Exception {
        HttpURLConnection connection = userState(documentId, "");
        connection.setDoOutput(true);
        connection.getOutputStream().write(new JSONObject().put("lastSyncCounter", 0).put("lastVersionCounter", 0)
                .put("usc", new JSONArray().put(entry)).toString().getBytes("UTF-8"));
        assertEquals(200, connection.getResponseCode());
    }

    /** Waits until the server holds a user state entry for the node with the given value. */
    public static void waitForServerEntry(final long documentId, final String uid, final String key, final Object value)
            throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONArray entries = serverUserState(documentId);
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    if (entry.getString("uid").equals(uid) && entry.has(key) && String.valueOf(entry.get(key)).equals(String.valueOf(value))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public static void resetSingletons() throws Exception {
        setStatic(BaseApplication.class, "appContext", null);
        setStatic(BaseApplication.class, "dataStore", null);
        setStatic(NetworkSession.class, "instance", null);
        setStatic(DocumentStore.class, "sInstance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(Picasso.class, "singleton", null);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Waits until the value is the expected one; if it never is, the assertion tells what it was. */
    public static void waitForEquals(final Object expected, final Callable<?> actual) throws Exception {
        try {
            waitUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return expected.equals(actual.call());
                }
            });
        } catch (AssertionError e) {
            assertEquals(expected, actual.call());
        }
    }

    public static void waitForToast(String text) throws Exception {
        waitForEquals(text, new Callable<String>() {
            public String call() {
                return ShadowToast.getTextOfLatestToast();
            }
        });
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }
}
