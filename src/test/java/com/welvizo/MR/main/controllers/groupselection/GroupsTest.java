/*
 * Robolectric tests that drive GroupSelectionActivity against a StubServer started for each test.
 * setUp resets singletons, starts the server, signs in and launches the activity, then waits until
 * the first refresh has finished and the list has rows. The helpers poll instead of asserting
 * once, because loading is asynchronous: showing compares the row titles, swipeToRefresh fires the
 * refresh listener and waits for the spinner to stop, and install waits for a clicked row to turn
 * opaque. The tests cover browsing, menu settings kept across launches, search, joining,
 * installing and deleting, and syncing after changes on the server. Tests that stop the server
 * start it again before they return.
 */
package com.welvizo.MR.main.controllers.groupselection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SearchView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.mrendering.unikron.android.R;
import com.mrendering.unikron.stub.StubServer;
import com.welvizo.MR.TestSupport;
import com.welvizo.MR.data.DocumentStore;
import com.welvizo.MR.datamodel.BookRecord;
import com.welvizo.MR.datamodel.nodes.CheckBoxNode;
import com.welvizo.MR.datamodel.nodes.ExtraTextNode;
import com.welvizo.MR.datamodel.nodes.ImageNode;
import com.welvizo.MR.datamodel.nodes.VideoNode;
import com.welvizo.MR.network.request.SignInRequest;
import com.welvizo.MR.network.request.SignUpRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * Replaced whenever a test restarts the server, and tearDown passes whatever this holds to
     * TestSupport.endTest.
     */
    private StubServer stub;
    private ActivityController<GroupSelectionActivity> controller;
    private GroupSelectionActivity activity;
    /**
     * The list that showing reads; a test that launches a second activity points this field at
     * that activity's list.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        stub = TestSupport.startStub();
        TestSupport.signIn(TestSupport.EMAIL, TestSupport.PASSWORD);
        controller = TestSupport.launch(GroupSelectionActivity.class, null);
        activity = controller.get();
        list = (RecyclerView) activity.findViewById(R.id.groupselection_fragment_recycler_view);
        final SwipeRefreshLayout spinner = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // Both conditions are needed: the spinner is also idle before a refresh starts, so the row
        // count shows that the joined groups have loaded.
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !spinner.isRefreshing() && list.getAdapter().getItemCount() > 0;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.endTest(stub);
    }

    /**
     * With no titles, this waits for an empty list.
     */
    private void showing(String... titles) throws Exception {
        TestSupport.waitForEquals(Arrays.asList(titles), new Callable<List<String>>() {
            public List<String> call() {
                return TestSupport.titles(list);
            }
        });
    }

    /** What a swipe down on the list does. */
    private void swipeToRefresh() throws Exception {
        final SwipeRefreshLayout spinner = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // Reads the private listener that a swipe gesture would call; if the support library
        // renames the field, getDeclaredField throws NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(spinner)).onRefresh();
        // Waits only for the spinner, so callers that need particular rows still call showing
        // afterwards.
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !spinner.isRefreshing();
            }
        });
    }

    /** Shows the public groups, refreshes and opens the open public group. */
    private void openTheOpenLibrary() throws Exception {
        TestSupport.select(activity, R.id.action_show_public_groups);
        // Turning on public groups is not enough by itself; the refresh loads them, which adds
        // "Open library" below the joined group.
        swipeToRefresh();
        showing("Course materials", "Open library");
        TestSupport.row(list, "Open library").performClick();
        showing("Short reads");
    }

    @Test
    public void refreshShowsTheJoinedGroups() throws Exception {
        // The signed-in account has joined only "Course materials", and the top level carries the
        // group selection title.
        showing("Course materials");
        assertEquals(activity.getString(R.string.title_activity_groupsselection), activity.getActionBar().getTitle());

        // Signed in to an account that has none of these groups, the list drops them.
        new SignUpRequest("Sam", "New", "sam@example.com", "secret-1").execute();
        new SignInRequest("sam@example.com", "secret-1").execute();
        swipeToRefresh();
        showing();
    }

    @Test
    public void browseIntoSetsAndBackUp() throws Exception {
        openTheOpenLibrary();
        // The action bar title follows the group or set that is open, one level at a time.
        assertEquals("Open library", activity.getActionBar().getTitle());
        TestSupport.row(list, "Short reads").performClick();
        showing("Quick start");
        assertEquals("Short reads", activity.getActionBar().getTitle());
        activity.onBackPressed();
        showing("Short reads");
        // Home returns to the top level, where the public groups are still listed.
        TestSupport.select(activity, android.R.id.home);
        showing("Course materials", "Open library");
        activity.onBackPressed();
        // Back at the top level finishes without a choice, so the result is RESULT_CANCELED.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void publicGroupsAndTheFlatListAreKeptInPreferences() throws Exception {
        TestSupport.select(activity, R.id.action_show_public_groups);
        swipeToRefresh();
        showing("Course materials", "Open library");
        // Once public groups are shown, the menu item switches to its hide label.
        assertEquals(activity.getString(R.string.action_hide_public_groups),
                TestSupport.optionsMenu(activity).findItem(R.id.action_show_public_groups).getTitle());
        // The flat list shows documents from all listed groups in place of groups, under the
        // document selection title.
        TestSupport.select(activity, R.id.action_showall);
        showing("Field guide", "Quick start");
        assertEquals(activity.getString(R.string.title_activity_documentselection), activity.getActionBar().getTitle());

        GroupSelectionActivity again = TestSupport.launch(GroupSelectionActivity.class, null).get();
        RecyclerView againList = (RecyclerView) again.findViewById(R.id.groupselection_fragment_recycler_view);
        // showing reads the field, so it must point at the new activity's list.
        list = againList;
        // The new launch opens straight into the flat list, which shows that both settings outlive
        // the first activity.
        showing("Field guide", "Quick start");
        TestSupport.select(again, R.id.action_showall);
        TestSupport.select(again, R.id.action_show_public_groups);
        // Turning both settings off again leaves only the joined group.
        showing("Course materials");
    }

    /** The search field of the action bar's menu, as the framework built it last. */
    private SearchView searchField() {
        // Reads the menu the shadow recorded last, so after a rebuild this returns the new
        // SearchView and not one held from before.
        return (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_search).getActionView();
    }

    @Test
    public void searchFiltersTheListAndIsKeptAcrossPause() throws Exception {
        TestSupport.select(activity, R.id.action_show_public_groups);
        swipeToRefresh();
        TestSupport.select(activity, R.id.action_showall);
        showing("Field guide", "Quick start");
        // The user taps the search icon of the action bar.
        ArrayList<View> icons = new ArrayList<>();
        // The collapsed search item is found through its content description, and the first match
        // is clicked to expand it.
        activity.getWindow().getDecorView().findViewsWithText(icons, "Search", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        icons.get(0).performClick();
        SearchView search = searchField();
        // Each query filters the flat list: "questions" matches only "Field guide", and an
        // unmatched query empties the list.
        search.setQuery("questions", false);
        showing("Field guide");
        search.setQuery("nothing like this", false);
        showing();
        search.setQuery("guide", false);
        showing("Field guide");
        controller.pause().resume(); // resuming rebuilds the options menu
        // Runs the queued main-looper work, so the menu rebuild has happened before the new search
        // field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("guide", searchField().getQuery().toString());
        showing("Field guide");
        controller.pause().stop().destroy();
        // A fresh launch after destroy still restores the query, so it is kept beyond a single
        // activity instance.
        GroupSelectionActivity again = TestSupport.launch(GroupSelectionActivity.class, null).get();
        SearchView restored = (SearchView) TestSupport.optionsMenu(again).findItem(R.id.menu_item_search).getActionView();
        assertEquals("guide", restored.getQuery().toString());
    }

    @Test
    public void joinTheOpenGroupBeingViewed() throws Exception {
        openTheOpenLibrary();
        TestSupport.select(activity, R.id.action_joingroup);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Joining asks for confirmation first; the positive button sends the request.
        assertEquals(activity.getString(R.string.join_group_offer), shadowOf(offer).getMessage());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitForToast(activity.getString(R.string.successfully_joined_group));
        // With the server stopped, the same confirmation leads to the failure toast in place of
        // the success one.
        stub.stop();
        TestSupport.select(activity, R.id.action_joingroup);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitForToast(activity.getString(R.string.unable_to_join_group));
        // Restarted so that tearDown ends a running server.
        stub = TestSupport.startStub();
    }

    private void install(final String title) throws Exception {
        TestSupport.row(list, title).performClick();
        // Clicking a row that is not installed shows a ProgressDialog while the download runs.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // An alpha of 1 marks an installed row, and 0.5 marks one that is not installed.
                return TestSupport.row(list, title).getAlpha() == 1f;
            }
        });
    }

    private GroupSelectionFragment fragment() {
        // The fragment is looked up by its tag so that the tests can reach its actionMode and
        // presenter fields.
        return (GroupSelectionFragment) activity.getFragmentManager().findFragmentByTag("GroupSelectionActivity-GSF");
    }

    @Test
    public void installOpenAndDeleteADocument() throws Exception {
        TestSupport.row(list, "Course materials").performClick();
        showing("Field guide");
        // Before installing, the document's row is drawn half transparent.
        assertEquals(0.5f, TestSupport.row(list, "Field guide").getAlpha(), 0f);
        // A file missing on the server fails the install, and leaves no files behind.
        File pdf = new File(TestSupport.stubData, "documents/field-guide/pdf.pdf");
        // The bytes are kept so that the file can be written back after the failed attempt.
        byte[] pdfBytes = Files.readAllBytes(pdf.toPath());
        assertTrue(pdf.delete());
        TestSupport.row(list, "Field guide").performClick();
        TestSupport.waitForToast(activity.getString(R.string.error_installing_document));
        // The failed install must leave the content directory empty, not half filled.
        assertEquals(0, DocumentStore.getContentDir().list().length);
        // Restoring the file lets the following install succeed.
        Files.write(pdf.toPath(), pdfBytes);

        install("Field guide");
        // The stored node keeps its position from the downloaded tree.
        assertEquals(2, TestSupport.storedNode("fg-m1-b1").getOrderInParent());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        File documentDir = new File(DocumentStore.getContentDir(), TestSupport.storedDocument(101).contentPathName);
        for (String file : new String[]{"images/cover.jpg", "images/map.png", "pdf/original.pdf",
                "video/intro.mp4", "audio/lecture.wav"}) {
            // The installed files take this layout under the document's own directory, named by
            // contentPathName.
            assertTrue(file, new File(documentDir, file).isFile());
        }

        TestSupport.row(list, "Field guide").performLongClick();
        // A long click opens the action mode, and its delete item is triggered directly through
        // the menu.
        fragment().actionMode.getMenu().performIdentifierAction(R.id.menu_item_delete_document, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.docs_uninstalled_toast)));
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.row(list, "Field guide").getAlpha() == 0.5f;
            }
        });
        assertFalse(documentDir.exists());
        // Uninstalling removes the files and also clears the stored installed flag.
        assertFalse(TestSupport.storedDocument(101).installed);

        install("Field guide");
        // Clicking an installed row chooses it instead of installing it again.
        TestSupport.row(list, "Field guide").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default 0 in getLongExtra makes a missing extra fail this check.
        assertEquals(101L, shadowOf(activity).getResultIntent().getLongExtra("selectedDocument", 0));
    }

    @Test
    public void aFailedOrCancelledInstallLeavesTheDocumentOut() throws Exception {
        TestSupport.row(list, "Course materials").performClick();
        showing("Field guide");
        TestSupport.row(list, "Field guide").performClick();
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels the install; idling the looper lets the dismissal and the
        // cleanup run.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        // Cancelling clears the presenter's task reference.
        assertEquals(null, fragment().presenter.task);

        // With the server down, the install fails with the error toast and the progress dialog is
        // closed.
        stub.stop();
        TestSupport.row(list, "Field guide").performClick();
        TestSupport.waitForToast(activity.getString(R.string.error_installing_document));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        stub = TestSupport.startStub();
    }

    @Test
    public void aNewVersionOnTheServerIsDownloadedAgain() throws Exception {
        TestSupport.row(list, "Course materials").performClick();
        showing("Field guide");
        install("Field guide");
        // Recorded to check that a new version is unpacked into a different directory.
        String firstDir = TestSupport.storedDocument(101).contentPathName;

        File tree = new File(TestSupport.stubData, "documents/field-guide/tree.json");
        String json = new String(Files.readAllBytes(tree.toPath()), StandardCharsets.UTF_8);
        // Editing tree.json changes its SHA-256, so the server's version for document 101 rises
        // from 1 to 2 on the next request.
        Files.write(tree.toPath(), json.replace("Extra reading for the curious.", "Revised extra reading.")
                .getBytes(StandardCharsets.UTF_8));
        // The refresh sees the higher version and downloads the document again.
        swipeToRefresh();

        BookRecord updated = TestSupport.storedDocument(101);
        assertFalse(firstDir.equals(updated.contentPathName));
        assertEquals(2, updated.versionCounter);
        assertEquals(2, TestSupport.storedNode("fg-m1-b1").getOrderInParent());
        // The node keeps its order, and the new text is stored.
        assertEquals("Revised extra reading.", ((ExtraTextNode) TestSupport.storedNode("fg-x1")).getContent());
    }

    @Test
    public void userStateChangedElsewhereIsSyncedOnRefresh() throws Exception {
        TestSupport.row(list, "Course materials").performClick();
        showing("Field guide");
        install("Field guide");
        // The URIs are kept to show that the "source" entries sent below do not overwrite them.
        String videoUri = ((VideoNode) TestSupport.storedNode("fg-v1")).getUri();
        String imageUri = ((ImageNode) TestSupport.storedNode("fg-img1")).getUri();
        // Each call adds one user-state entry, three in all, under this account and document 101.
        TestSupport.sendFromAnotherDevice(101, new JSONObject().put("uid", "fg-v1").put("source", "local"));
        TestSupport.sendFromAnotherDevice(101, new JSONObject().put("uid", "fg-img1").put("source", "local"));
        TestSupport.sendFromAnotherDevice(101, new JSONObject().put("uid", "fg-cb1").put("value", true));
        swipeToRefresh();
        // Waits on the checkbox because the synced state is applied asynchronously after the
        // refresh.
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((CheckBoxNode) TestSupport.storedNode("fg-cb1")).isValue();
            }
        });
        assertEquals(videoUri, ((VideoNode) TestSupport.storedNode("fg-v1")).getUri());
        assertEquals(imageUri, ((ImageNode) TestSupport.storedNode("fg-img1")).getUri());
        // The server counts one sync step per stored entry, so the three entries give 3.
        assertEquals(3, TestSupport.storedDocument(101).syncCounter);
        // The node tree did not change, so the version stays at 1.
        assertEquals(1, TestSupport.storedDocument(101).versionCounter);
    }
}
