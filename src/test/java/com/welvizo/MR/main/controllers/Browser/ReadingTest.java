/*
 * Robolectric tests that drive MainActivity against a stub server through whole reading sessions:
 * opening a document, moving through sections, answering questions, bookmarks, search, images,
 * audio, video and the PDF. Each test starts from setUp's fresh singletons, running stub, sign-in
 * and installed document 101. Most tests then call open, which answers the group-selection request
 * with a document id and keeps controller, main and list for the helpers. The helpers read the
 * list's rows and texts through TestSupport and poll with its wait methods, because loads and
 * syncs finish later than the taps that start them. Screens launched for a result are built from
 * the recorded intent, and their results are handed back through returnResult.
 */
package com.welvizo.MR.main.controllers.Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.mrendering.unikron.android.R;
import com.mrendering.unikron.stub.StubServer;
import com.welvizo.MR.TestSupport;
import com.welvizo.MR.data.DocumentStore;
import com.welvizo.MR.data.mainprovider.tables.UscContract;
import com.welvizo.MR.datamodel.nodes.AudioNode;
import com.welvizo.MR.datamodel.nodes.CheckBoxNode;
import com.welvizo.MR.datamodel.nodes.MultipleChoiceAnswerNode;
import com.welvizo.MR.datamodel.nodes.RatingBarNode;
import com.welvizo.MR.datamodel.nodes.SectionNode;
import com.welvizo.MR.datamodel.nodes.SliderBarNode;
import com.welvizo.MR.datamodel.nodes.TextInputNode;
import com.welvizo.MR.main.controllers.BookmarksActivity;
import com.welvizo.MR.main.controllers.SearchActivity;
import com.welvizo.MR.main.controllers.Browser.audioVideo.LocalVideoActivity;
import com.welvizo.MR.main.controllers.Browser.audioVideo.StreamAudioActivity;
import com.welvizo.MR.main.controllers.Browser.audioVideo.VideoActivity;
import com.welvizo.MR.main.views.AudioPlayerView;
import com.welvizo.MR.main.views.ButtonView;
import com.welvizo.MR.main.views.CheckListItemView;
import com.welvizo.MR.main.views.ChoiceViewHolder;
import com.welvizo.MR.main.views.ImageGalleryView;
import com.welvizo.MR.main.views.MultipleChoiceAnswerView;
import com.welvizo.MR.main.views.MultipleChoiceView;
import com.welvizo.MR.main.views.RatingBarView;
import com.welvizo.MR.main.views.SectionView;
import com.welvizo.MR.main.views.SliderBarView;
import com.welvizo.MR.main.views.TextInputView;
import com.welvizo.MR.main.controllers.groupselection.GroupSelectionActivity;

import com.welvizo.MR.network.NetworkSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    /**
     * Started fresh in each setUp and handed to TestSupport.endTest in tearDown.
     */
    private StubServer stub;
    /**
     * Assigned by open and again by startAgain, so it always refers to the latest launch; pause,
     * stop and resume act on that instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Looked up after every launch, because a new activity has its own view tree and a list from
     * an earlier instance would no longer change.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Runs before the stub starts and before sign-in, so those steps act on freshly reset
        // singletons.
        TestSupport.resetSingletons();
        stub = TestSupport.startStub();
        TestSupport.signIn(TestSupport.EMAIL, TestSupport.PASSWORD);
        // Document 101 is the one most tests open; the anonymous test installs 102 itself.
        TestSupport.installDocument(101);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.endTest(stub);
    }

    /** Starts the app and picks the document in group selection. */
    private void open(long documentId) throws Exception {
        // A null intent launches MainActivity the way the launcher would, with no document named.
        controller = TestSupport.launch(MainActivity.class, null);
        main = controller.get();
        // The first launch must ask for a group selection; if any other screen was started, the
        // class-name assertion fails.
        ShadowActivity.IntentForResult groups = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GroupSelectionActivity.class.getName(), groups.intent.getComponent().getClassName());
        // Pausing before receiveResult and resuming after follows the system's order: the result
        // arrives while the activity is paused, before it comes to the front again. The id travels
        // as a long under "selectedDocument".
        controller.pause();
        shadowOf(main).receiveResult(groups.intent, Activity.RESULT_OK, new Intent().putExtra("selectedDocument", documentId));
        controller.resume();
        // Fails with a ClassCastException if the view with that id is not a ListView.
        list = (ListView) main.findViewById(R.id.browserListView);
    }

    /** The app's process ends in the background, and the user starts the app again. */
    private void startAgain() throws Exception {
        // Resetting the singletons stands for the ended process. Each pass of the loop's condition
        // takes one recorded intent, so the loop ends only when none are left. The assertNull in
        // the first test then sees only what the new launch starts.
        TestSupport.resetSingletons();
        while (shadowOf(main).getNextStartedActivity() != null) {
            continue; // forget the screens started so far
        }
        // No group-selection result is delivered here, so the new instance has to find its
        // document and section without one.
        controller = TestSupport.launch(MainActivity.class, null);
        main = controller.get();
        list = (ListView) main.findViewById(R.id.browserListView);
    }

    /**
     * Waits until the list's texts equal the given texts exactly and in order; an extra, missing
     * or reordered row keeps the wait going.
     */
    private void showing(String... texts) throws Exception {
        TestSupport.waitForEquals(Arrays.asList(texts), new Callable<List<String>>() {
            public List<String> call() {
                return TestSupport.texts(list);
            }
        });
    }

    /** Taps a row and waits until the list shows another section. */
    private void enter(String title) throws Exception {
        // The first row's text is recorded before the tap. The wait ends only once that text
        // changes, so entering a section whose first row has the same text would never end it. An
        // empty list makes get(0) throw.
        final String first = TestSupport.texts(list).get(0);
        TestSupport.tap(list, title);
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !TestSupport.texts(list).get(0).equals(first);
            }
        });
    }

    private View row(String startOfText) {
        // The adapter position is used directly as a child index. That picks the right view only
        // while the first visible row is row 0.
        return list.getChildAt(TestSupport.position(list, startOfText));
    }

    /**
     * Turns rows into their simple class names, so a test can compare which view type each row
     * got, in order.
     */
    private static List<String> classes(List<View> rows) {
        List<String> names = new ArrayList<>();
        for (View row : rows) {
            names.add(row.getClass().getSimpleName());
        }
        return names;
    }


    /**
     * The top-level sections of document 101 in the order the list shows them.
     */
    private static final String[] TOP = {"Getting started", "Media", "Questions"};

    @Test
    public void openTheDocumentAndAgainOnTheNextStart() throws Exception {
        open(101);
        showing(TOP);
        // At the top level the action bar shows the document's title; inside a section it shows
        // the section's title, as the next assertion checks.
        assertEquals("Field guide", main.getActionBar().getTitle());
        enter("Media");
        assertEquals("Media", main.getActionBar().getTitle());

        // Stopping before startAgain puts the activity in the background first, as happens before
        // the process ends. The relaunch must come back inside "Media", whose rows are checked
        // next. The two empty strings are rows that show no text.
        controller.pause().stop();
        startAgain();
        showing("Lecture", "Birdsong", "Intro", "Trail tour", "Night walk", "Case study", "Radio", "", "");
        // Nothing started after the relaunch means the stored document and section were found
        // without asking for a group selection.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aDocumentNoLongerInstalledOpensGroupSelection() throws Exception {
        open(101);
        showing(TOP);
        controller.pause().stop();
        // The stored document is removed between the two launches, so the relaunch has nothing to
        // restore and must ask for a selection.
        DocumentStore.deleteDocument(101);
        startAgain();
        // Only the request code is compared; the started component is not checked here.
        assertEquals(23112, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void navigateIntoSectionsBackUpAndHome() throws Exception {
        open(101);
        showing(TOP);
        enter("Getting started");
        assertEquals("Getting started", main.getActionBar().getTitle());
        // Back inside a section returns to the top level; back at the top level leaves the
        // document and starts a request with the same code as above.
        main.onBackPressed();
        showing(TOP);
        assertEquals("Field guide", main.getActionBar().getTitle());
        main.onBackPressed();
        assertEquals(23112, shadowOf(main).getNextStartedActivityForResult().requestCode);

        // main and list are still the same instances after that request, so the test can go on
        // entering sections.
        enter("Questions");
        // The platform's up button goes one level back to the top sections; R.id.action_home, used
        // next, leaves the document for group selection.
        TestSupport.select(main, android.R.id.home);
        showing(TOP);
        enter("Questions");
        TestSupport.select(main, R.id.action_home);
        ShadowActivity.IntentForResult home = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GroupSelectionActivity.class.getName(), home.intent.getComponent().getClassName());
    }

    @Test
    public void expandAndCollapseANestedSection() throws Exception {
        open(101);
        showing(TOP);
        enter("Getting started");
        // "Details" starts expanded: its paragraph is listed and its icon was created from the
        // collapse drawable.
        assertTrue(TestSupport.texts(list).contains("The details of the trail."));
        SectionView details = (SectionView) row("Details");
        // getCreatedFromResId reports which drawable resource the icon was made from, so the icon
        // is compared by resource and not by pixels.
        assertEquals(R.drawable.ic_action_collapse, shadowOf(details.iconView.getDrawable()).getCreatedFromResId());
        TestSupport.tap(list, "Details");
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !TestSupport.texts(list).contains("The details of the trail.");
            }
        });
        details = (SectionView) row("Details");
        assertEquals(R.drawable.ic_action_expand, shadowOf(details.iconView.getDrawable()).getCreatedFromResId());
        // The collapsed state is checked on stored node fg-s1a as well as in the view, so it is
        // kept beyond the current screen.
        assertTrue(((SectionNode) TestSupport.storedNode("fg-s1a")).isCollapsed());
    }

    @Test
    public void everyNodeTypeHasItsView() throws Exception {
        open(101);
        showing(TOP);
        enter("Getting started");
        // One row per node, in document order; each class name shows which view the adapter chose
        // for that node's type.
        assertEquals(Arrays.asList("TextView", "ImageItemView", "ImageGalleryView", "ListWidgetView", "ItemListView",
                "SectionView", "TextView", "CheckListItemView"), classes(TestSupport.rows(list)));
        assertEquals(Arrays.asList("Welcome to the field guide. See the site.", "Trail map", "Stone | Leaf",
                "* | Water | * | Compass", "1 | Pack | 2 | Walk", "Details", "The details of the trail.", "Staff only"),
                TestSupport.texts(list));
        View staffOnly = row("Staff only");
        // The "Staff only" row is shown at half opacity, with a delta of 0 meaning exactly 0.5,
        // and its checkbox cannot be used.
        assertEquals(0.5f, staffOnly.getAlpha(), 0f);
        assertFalse(((CheckListItemView) staffOnly).checkBox.isEnabled());
        main.onBackPressed();
        showing(TOP);

        enter("Media");
        assertEquals(Arrays.asList("AudioPlayerView", "AudioNodeView", "VideoPreviewView", "VideoPreviewView",
                "VideoPreviewView", "VideoPreviewView", "AudioNodeView", "VideoPreviewView", "TextView"),
                classes(TestSupport.rows(list))); // the last three have no source, title or content
        main.onBackPressed();
        showing(TOP);

        enter("Questions");
        assertEquals(Arrays.asList("CheckListItemView", "MultipleChoiceView", "MultipleChoiceView", "MultipleChoiceView",
                "TextView", "TextInputView", "TextInputView", "SliderBarView", "RatingBarView", "TextView", "SectionView",
                "TextView", "ButtonView", "ButtonView", "ButtonView", "ButtonView"), classes(TestSupport.rows(list)));
        assertEquals("matcher:fg-m1", TestSupport.text(TestSupport.rows(list).get(4))); // stored with no value
        // The first question's answers are Morning and Evening, which choose uses below to find
        // that question.
        assertEquals("Morning | Evening", TestSupport.text(TestSupport.rows(list).get(1)));
    }

    /**
     * Returns the first row of the given view type. On failure the message lists the shown texts,
     * so the reason is visible.
     */
    private View rowOf(Class<?> type) {
        for (View row : TestSupport.rows(list)) {
            if (type.isInstance(row)) {
                return row;
            }
        }
        throw new AssertionError(type.getSimpleName() + " in " + TestSupport.texts(list));
    }

    /**
     * Taps an answer of the question whose first answer starts with the given words, once the
     * question shows what is stored: the question acts on the answers it shows, and a list load
     * begun before the last answer may still bring the state from before it.
     */
    private void choose(final String firstAnswer, String answer) throws Exception {
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The row is looked up again on every poll, because binding the list again can
                // replace the view a question sits in.
                MultipleChoiceView question = (MultipleChoiceView) row(firstAnswer);
                for (int i = 0; i < question.answersLayout.getChildCount(); i++) {
                    ChoiceViewHolder choice = ((MultipleChoiceAnswerView) question.answersLayout.getChildAt(i)).views;
                    // Compares each shown answer with the stored node of the same uid. A
                    // difference means the view still holds state from before the last answer was
                    // stored.
                    if (choice.answer.isValue() != ((MultipleChoiceAnswerNode) TestSupport.storedNode(choice.answer.getUid())).isValue()) {
                        return false;
                    }
                }
                return true;
            }
        });
        MultipleChoiceView question = (MultipleChoiceView) row(firstAnswer);
        for (int i = 0; i < question.answersLayout.getChildCount(); i++) {
            View choice = question.answersLayout.getChildAt(i);
            if (TestSupport.text(choice).equals(answer)) {
                // The click goes to the whole answer item; idling the main looper then runs the
                // work the click posted before the next step.
                choice.findViewById(R.id.item_multiplechoiceitem_fullitem).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No answer of that question has the given text.
        throw new AssertionError(answer);
    }

    /** Waits until the graded question shows the one mark; the list may be bound again meanwhile. */
    private void gradedAs(final boolean correct) throws Exception {
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                MultipleChoiceView graded = (MultipleChoiceView) row("North is up");
                // Only one mark is visible at a time; the other is INVISIBLE rather than GONE, and
                // the check requires exactly that pair of values.
                return graded.correctIcon.getVisibility() == (correct ? View.VISIBLE : View.INVISIBLE)
                        && graded.incorrectIcon.getVisibility() == (correct ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    @Test
    public void answersAreStoredAndSentToTheServer() throws Exception {
        open(101);
        showing(TOP);
        enter("Questions");

        ((CheckListItemView) row("I have read the guide")).checkBox.performClick();
        // Checked below: after Evening, fg-mc1-b is true and fg-mc1-a false. Picking Boots and
        // then Hat leaves both fg-mc2-a and fg-mc2-b true. Picking "North is down" and then "North
        // is up" leaves fg-mc3-a true and fg-mc3-b false.
        choose("Morning", "Evening");
        choose("Boots", "Boots");
        choose("Boots", "Hat");
        choose("North is up", "North is down");
        // The wrong answer shows the incorrect mark; the right one, chosen next, turns it into the
        // correct mark.
        gradedAs(false);
        choose("North is up", "North is up");
        gradedAs(true);

        EditText text = ((TextInputView) rowOf(TextInputView.class)).editText;
        // Focus is given before typing and taken away after, as when a user types into the field
        // and moves on.
        text.requestFocus();
        for (String typed : new String[]{"4", "x", "2"}) { // "x" is refused; the caret stays after "4"
            // Each string is inserted at the current caret, as a keyboard would type it. "4" then
            // "x" then "2" ends as "42".
            text.getText().insert(text.getSelectionStart(), typed);
        }
        assertEquals("42", text.getText().toString());
        text.clearFocus();

        SeekBar slider = ((SliderBarView) rowOf(SliderBarView.class)).seekBar;
        // The seek-bar listener is called directly. Start and stop tracking around setProgress
        // make the change look like a drag that ends at 7.
        SeekBar.OnSeekBarChangeListener sliding = shadowOf(slider).getOnSeekBarChangeListener();
        sliding.onStartTrackingTouch(slider);
        slider.setProgress(7);
        sliding.onStopTrackingTouch(slider);

        RatingBar rating = ((RatingBarView) rowOf(RatingBarView.class)).ratingBar;
        // fromUser is true, so the view handles the call as the user's own rating of 4.
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 4f, true);

        // Each answer must reach the stub server with its own type: booleans for the choices and
        // the checkbox, the string "42", and the integers 7 and 4.
        TestSupport.waitForServerEntry(101, "fg-cb1", "value", true);
        TestSupport.waitForServerEntry(101, "fg-mc1-b", "value", true);
        TestSupport.waitForServerEntry(101, "fg-mc2-b", "value", true);
        TestSupport.waitForServerEntry(101, "fg-mc3-a", "value", true);
        TestSupport.waitForServerEntry(101, "fg-t1", "value", "42");
        TestSupport.waitForServerEntry(101, "fg-sl1", "value", 7);
        TestSupport.waitForServerEntry(101, "fg-r1", "value", 4);
        // The same values must also be in the local store, read back node by node.
        assertTrue(((CheckBoxNode) TestSupport.storedNode("fg-cb1")).isValue());
        assertTrue(((MultipleChoiceAnswerNode) TestSupport.storedNode("fg-mc1-b")).isValue());
        assertFalse(((MultipleChoiceAnswerNode) TestSupport.storedNode("fg-mc1-a")).isValue());
        assertTrue(((MultipleChoiceAnswerNode) TestSupport.storedNode("fg-mc2-a")).isValue());
        assertTrue(((MultipleChoiceAnswerNode) TestSupport.storedNode("fg-mc3-a")).isValue());
        assertFalse(((MultipleChoiceAnswerNode) TestSupport.storedNode("fg-mc3-b")).isValue());
        assertEquals("42", ((TextInputNode) TestSupport.storedNode("fg-t1")).getValue());
        assertEquals(7, ((SliderBarNode) TestSupport.storedNode("fg-sl1")).getValue());
        assertEquals(4, ((RatingBarNode) TestSupport.storedNode("fg-r1")).getValue());

        // A field that holds nothing yet, and whose rule refuses an empty text, refuses "x" too.
        List<View> rows = TestSupport.rows(list);
        // lastIndexOf picks the second text field, the last TextInputView among the rows.
        TextInputView second = (TextInputView) rows.get(classes(rows).lastIndexOf("TextInputView"));
        second.editText.getText().insert(0, "x");
        assertEquals("", second.editText.getText().toString());
        // A row bound again to another field leaves the first field's answer alone.
        TextInputView first = (TextInputView) rowOf(TextInputView.class);
        // The first field's node is kept before the row is bound again, so its value can still be
        // checked afterwards.
        TextInputNode firstNode = (TextInputNode) first.getWidget().node;
        first.bind(second.getWidget(), main.browserFragment);
        first.editText.getText().insert(0, "7");
        // Had the insert gone to the old field, it would read "742"; it stays "42".
        assertEquals("42", firstNode.getValue());
    }

    @Test
    public void buttonsRunTheirActions() throws Exception {
        open(101);
        showing(TOP);
        enter("Questions");
        ((ButtonView) row("Mark as read")).button.performClick();
        TestSupport.waitForServerEntry(101, "fg-cb1", "value", true);
        assertTrue(((CheckBoxNode) TestSupport.storedNode("fg-cb1")).isValue());

        ((ButtonView) row("Hide the hint")).button.performClick();
        // Hiding removes the hint's row from the list and marks fg-hint invisible, both locally
        // and on the server.
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !TestSupport.texts(list).contains("Hint: the compass points north.");
            }
        });
        assertTrue(TestSupport.storedNode("fg-hint").isInvisible());
        TestSupport.waitForServerEntry(101, "fg-hint", "invisible", true);

        ((ButtonView) row("Close the bonus")).button.performClick();
        // The server receives inactive 2 for section fg-s3x. The paragraph fg-p5, which the search
        // test finds inside "Bonus", is disabled along with it.
        TestSupport.waitForServerEntry(101, "fg-s3x", "inactive", 2);
        assertTrue(TestSupport.storedNode("fg-s3x").isDisabled());
        assertTrue(TestSupport.storedNode("fg-p5").isDisabled());

        ((ButtonView) row("Go to the media")).button.performClick();
        // This button leaves "Questions" and lists the rows of "Media".
        showing("Lecture", "Birdsong", "Intro", "Trail tour", "Night walk", "Case study", "Radio", "", "");
    }

    private static int pendingUserState(long documentId) {
        // Counts the rows the content provider returns for the document's UscContract URI. The
        // tests treat zero as nothing left to send.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(UscContract.buildUriForDocId(documentId), null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void userStateIsSyncedBothWaysAndByTheHeartbeat() throws Exception {
        open(101);
        showing(TOP);
        enter("Questions");
        ((CheckListItemView) row("I have read the guide")).checkBox.performClick();
        TestSupport.waitForServerEntry(101, "fg-cb1", "value", true);
        // Once the server has the checkbox value, the local rows for document 101 must drop to
        // zero.
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return pendingUserState(101) == 0;
            }
        });

        // The stub records a rating of 3 for fg-r1 as if it came from another device, so this
        // device sees it only after it syncs.
        TestSupport.sendFromAnotherDevice(101, new JSONObject().put("uid", "fg-r1").put("value", 3));
        // Moving the clock ahead and then idling the fragment's handler-thread looper runs the
        // tasks posted there with a delay of up to 61 seconds. The wait expects one of them to
        // pull the rating of 3.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        shadowOf(main.browserFragment.handlerThread.getLooper()).idle();
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((RatingBarNode) TestSupport.storedNode("fg-r1")).getValue() == 3;
            }
        });
    }

    @Test
    public void anonymousAnswersStayOnTheDevice() throws Exception {
        NetworkSession session = NetworkSession.getInstance();
        // An authenticated anonymous session with an empty token. The answer must be stored
        // locally, yet nothing is queued and the server has no user state for 102.
        session.setAuthenticated(true);
        session.setAnonymous(true);
        session.setToken("");
        TestSupport.installDocument(102);
        open(102);
        // The three rows of document 102.
        showing("Swipe through the groups, install a document and open it.", "Sunrise", "I am ready");
        ((CheckListItemView) row("I am ready")).checkBox.performClick();
        assertTrue(((CheckBoxNode) TestSupport.storedNode("qs-cb1")).isValue());
        assertEquals(0, pendingUserState(102));
        assertEquals(0, TestSupport.serverUserState(102).length());
    }

    private void longPress(String startOfText) {
        int i = TestSupport.position(list, startOfText);
        // Calls the long-click listener directly with the child at that position and its item id;
        // this relies on row 0 being first visible, as row does.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }

    /**
     * Checks that the recorded intent names the expected activity and request code, then launches
     * that activity with the same intent. Calling it again with the same record gives a fresh
     * instance.
     */
    private <T extends Activity> T follow(ShadowActivity.IntentForResult started, Class<T> type, int requestCode) {
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return TestSupport.launch(type, started.intent).get();
    }

    /** Hands a screen's result back to MainActivity, as the system does. */
    private void returnResult(ShadowActivity.IntentForResult started, Activity from) {
        // Same pause, receive and resume order as in open.
        controller.pause();
        shadowOf(main).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        controller.resume();
    }

    @Test
    public void bookmarkNodesListThemAndOpenOne() throws Exception {
        open(101);
        showing(TOP);
        enter("Getting started");
        longPress("The details of the trail.");
        // The toast is "Bookmarked: " followed by the node's text, and fg-p2 is stored as
        // bookmarked and sent to the server.
        assertEquals("Bookmarked: The details of the trail.", ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.storedNode("fg-p2").isBookmarked());
        TestSupport.waitForServerEntry(101, "fg-p2", "bookmarked", true);
        main.onBackPressed();
        showing(TOP);
        enter("Questions");

        TestSupport.select(main, R.id.action_bookmarks);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        BookmarksActivity bookmarks = follow(started, BookmarksActivity.class, 17);
        // The list shows "Questions" at this point, so adding a bookmark from this screen marks
        // section fg-s3.
        TestSupport.select(bookmarks, R.id.action_addbookmark);
        assertEquals(bookmarks.getString(R.string.current_section_bookmarked), ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.storedNode("fg-s3").isBookmarked());
        TestSupport.waitForServerEntry(101, "fg-s3", "bookmarked", true);
        // Robolectric tells a list of one document's nodes of no change made through another node
        // address, so the list is opened again.
        bookmarks = follow(started, BookmarksActivity.class, 17);
        // The two bookmarks are expected in this order: the paragraph bookmarked first, then the
        // section.
        final ListView marks = bookmarks.getListView();
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.texts(marks).equals(Arrays.asList("The details of the trail.", "Questions"));
            }
        });
        // Tapping a bookmark finishes with RESULT_OK, which returnResult then hands back to
        // MainActivity.
        marks.performItemClick(TestSupport.rows(marks).get(0), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(bookmarks).getResultCode());
        returnResult(started, bookmarks);
        // The bookmark lies in the nested section "Details": the list and the title show the
        // section that holds it.
        showing("Welcome to the field guide. See the site.", "Trail map", "Stone | Leaf", "* | Water | * | Compass",
                "1 | Pack | 2 | Walk", "Details", "The details of the trail.", "Staff only");
        assertEquals("Getting started", main.getActionBar().getTitle());
    }

    @Test
    public void deleteBookmarksInTheActionMode() throws Exception {
        open(101);
        showing(TOP);
        enter("Getting started");
        longPress("Trail map");
        TestSupport.select(main, R.id.action_bookmarks);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        BookmarksActivity bookmarks = follow(started, BookmarksActivity.class, 17);
        final ListView marks = bookmarks.getListView();
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.texts(marks).equals(Arrays.asList("Trail map"));
            }
        });
        // Checking an item starts the list's selection action mode. AbsListView offers no public
        // getter for it, so its private field is read by reflection to run the delete item.
        marks.setItemChecked(0, true);
        Field choiceMode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        choiceMode.setAccessible(true);
        ((ActionMode) choiceMode.get(marks)).getMenu().performIdentifierAction(R.id.menu_item_delete_bookmark, 0);
        // Deleting clears fg-img1's bookmark in the store and sends bookmarked false to the
        // server.
        assertFalse(TestSupport.storedNode("fg-img1").isBookmarked());
        TestSupport.waitForServerEntry(101, "fg-img1", "bookmarked", false);
        final ListView again = follow(started, BookmarksActivity.class, 17).getListView();
        // Idling lets the new instance's posted work run. The null check separates "not loaded
        // yet" from "loaded and empty", so the wait ends only on a loaded cursor with no rows.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                CursorAdapter adapter = (CursorAdapter) again.getAdapter();
                return adapter.getCursor() != null && adapter.getCount() == 0;
            }
        });
    }

    @Test
    public void searchTheDocumentAndOpenAResult() throws Exception {
        open(101);
        showing(TOP);
        TestSupport.select(main, R.id.action_search);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        final SearchActivity search = follow(started, SearchActivity.class, 172);
        SearchView field = (SearchView) TestSupport.optionsMenu(search).findItem(R.id.menu_item_search).getActionView();
        // A shorter query comes first; the results must match only the last query, "compass".
        field.setQuery("c", false);
        field.setQuery("compass", false);
        final ListView results = search.getListView();
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.texts(results).equals(Arrays.asList("Compass", "Hint: the compass points north."));
            }
        });
        // In the hint the lowercase "compass" is highlighted, the matched part of that text.
        assertEquals(Arrays.asList("compass"), highlighted(TestSupport.rows(results).get(1)));

        // A text that holds "<" is shown whole; its node lies in "Bonus", a section nested in "Questions".
        field.setQuery("depth", false);
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.texts(results).equals(Arrays.asList("Rule of thumb: draft<depth, always."));
            }
        });
        assertEquals(Arrays.asList("depth"), highlighted(TestSupport.rows(results).get(0)));
        // Tapping the result puts the node's uid under "searchUid" in the result intent.
        results.performItemClick(TestSupport.rows(results).get(0), 0, 0);
        assertEquals("fg-p5", shadowOf(search).getResultIntent().getStringExtra("searchUid"));
        returnResult(started, search);
        // After the result comes back, the list must show the section that holds fg-p5, and the
        // title reads "Questions".
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.texts(list).contains("Rule of thumb: draft<depth, always.");
            }
        });
        assertEquals("Questions", main.getActionBar().getTitle());
    }

    /** The parts of a search result that are highlighted. */
    private static List<String> highlighted(View row) {
        // Assumes the row is a TextView holding Spanned text. Each BackgroundColorSpan yields the
        // substring between its start and end, in the order getSpans returns them.
        Spanned text = (Spanned) ((TextView) row).getText();
        List<String> parts = new ArrayList<>();
        for (BackgroundColorSpan mark : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
            parts.add(text.subSequence(text.getSpanStart(mark), text.getSpanEnd(mark)).toString());
        }
        return parts;
    }

    @Test
    public void imagesOpenFullScreenAndTheGalleryPages() throws Exception {
        open(101);
        showing(TOP);
        enter("Getting started");
        TestSupport.tap(list, "Trail map");
        Intent image = shadowOf(main).getNextStartedActivity();
        BrowserImageActivity full = TestSupport.launch(BrowserImageActivity.class, image).get();
        String page = shadowOf((WebView) full.findViewById(R.id.image_webview)).getLastLoadDataWithBaseURL().data;
        Matcher source = Pattern.compile("src='file://([^']*)'").matcher(page);
        assertTrue(page, source.find());
        assertTrue(source.group(1).endsWith("/images/map.png"));
        assertTrue(new File(source.group(1)).isFile());

        ImageGalleryView gallery = (ImageGalleryView) rowOf(ImageGalleryView.class);
        // The gallery has two pages; moving to index 1 must take effect on the pager.
        assertEquals(2, gallery.pager.getAdapter().getCount());
        gallery.pager.setCurrentItem(1);
        assertEquals(1, gallery.pager.getCurrentItem());
        assertEquals("Stone | Leaf", TestSupport.text(gallery.pager));
    }

    @Test
    public void audioPlaysPausesSeeksAndStreams() throws Exception {
        open(101);
        showing(TOP);
        enter("Media");
        // The audio file lies under the content directory at the node's relative URI and must
        // exist.
        String file = DocumentStore.getContentDir().getAbsolutePath() + "/" + ((AudioNode) TestSupport.storedNode("fg-a1")).getUri();
        assertTrue(new File(file).isFile());
        // ShadowMediaPlayer plays only data sources it has media info for. This one gets a
        // duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioPlayerView player = (AudioPlayerView) row("Lecture");
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(player.seekBar).getOnSeekBarChangeListener();
        // The play click that follows must still work after this touch.
        seeking.onStartTrackingTouch(player.seekBar); // a touch before anything played
        seeking.onStopTrackingTouch(player.seekBar);
        player.playButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The player is taken from the fragment after the first play. The second click on the same
        // button pauses it.
        MediaPlayer media = main.browserFragment.getPlayer().mediaPlayer;
        assertTrue(media.isPlaying());
        player.playButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(media.isPlaying());
        seeking.onStartTrackingTouch(player.seekBar);
        // A user drag to 500 of the 1000 ms; after the stop and an idle, the player's position
        // must be 500.
        seeking.onProgressChanged(player.seekBar, 500, true);
        seeking.onStopTrackingTouch(player.seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, media.getCurrentPosition());

        // Peeking leaves the queue as it is, so if tapping "Radio" starts nothing, the same intent
        // is still next.
        Intent last = shadowOf(main).peekNextStartedActivity();
        TestSupport.tap(list, "Radio"); // no source: nothing to open
        assertEquals(last, shadowOf(main).peekNextStartedActivity());
        TestSupport.tap(list, "Birdsong");
        // A stream opens a WebView on a player page; the track URL is encoded into its url
        // parameter.
        Activity stream = TestSupport.launch(StreamAudioActivity.class, shadowOf(main).getNextStartedActivity()).get();
        assertEquals("https://w.soundcloud.com/player/?auto_play=true&url="
                        + Uri.encode("https://soundcloud.com/field-guide/birdsong"),
                shadowOf((WebView) content(stream)).getLastLoadedUrl());
    }

    private static View content(Activity activity) {
        // The first child of the platform's content frame is the view the activity set as its
        // content.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void videosOpenThePlayerTheirSourceNeeds() throws Exception {
        open(101);
        showing(TOP);
        enter("Media");
        TestSupport.tap(list, "Intro");
        Activity local = TestSupport.launch(LocalVideoActivity.class, shadowOf(main).getNextStartedActivity()).get();
        String played = shadowOf((VideoView) content(local)).getVideoURIString();
        assertTrue(played, played.startsWith("file://") && played.endsWith("/video/intro.mp4"));
        assertTrue(new File(Uri.parse(played).getPath()).isFile());

        TestSupport.tap(list, "Case study");
        local = TestSupport.launch(LocalVideoActivity.class, shadowOf(main).getNextStartedActivity()).get();
        // This video has no packaged file, so the same local player gets a URL on the local HTTP
        // server.
        assertEquals("http://localhost:8642/files/field-guide/original/videos/intro.mp4",
                shadowOf((VideoView) content(local)).getVideoURIString());

        TestSupport.tap(list, "Trail tour");
        Activity hosted = TestSupport.launch(VideoActivity.class, shadowOf(main).getNextStartedActivity()).get();
        // Hosted videos open in a WebView on their embed URLs.
        assertEquals("https://www.youtube.com/embed/M7lc1UVf-VE", shadowOf((WebView) content(hosted)).getLastLoadedUrl());
        TestSupport.tap(list, "Night walk");
        hosted = TestSupport.launch(VideoActivity.class, shadowOf(main).getNextStartedActivity()).get();
        assertEquals("https://player.vimeo.com/video/76979871", shadowOf((WebView) content(hosted)).getLastLoadedUrl());
    }

    @Test
    public void thePdfGoesToAViewerOrShowsAnError() throws Exception {
        open(101);
        showing(TOP);
        TestSupport.select(main, R.id.action_pdf);
        // With no app able to view the PDF, the action only shows the pdf_error toast.
        assertEquals(main.getString(R.string.pdf_error), ShadowToast.getTextOfLatestToast());

        String folder = TestSupport.storedDocument(101).contentPathName;
        // The viewer is registered for an intent with this exact content URI and type, so the app
        // must build the same intent to find it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://" + main.getPackageName() + "/" + folder + "/pdf/original.pdf"), "application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "a.pdf.viewer";
        viewer.activityInfo.name = "a.pdf.viewer.View";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(view, viewer);

        TestSupport.select(main, R.id.action_pdf);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("application/pdf", started.getType());
        // The started intent must carry the read-URI permission, so the viewer can read the
        // provider's file.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        InputStream pdf = main.getContentResolver().openInputStream(started.getData());
        byte[] start = new byte[5];
        assertEquals(5, pdf.read(start));
        pdf.close();
        // Reading the first five bytes through the content resolver must give "%PDF-", the header
        // every PDF file starts with.
        assertEquals("%PDF-", new String(start, "US-ASCII"));
    }
}
