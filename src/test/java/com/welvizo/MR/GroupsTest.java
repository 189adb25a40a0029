package com.welvizo.MR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.mrendering.unikron.android.R;
import com.mrendering.unikron.stub.StubServer;
import com.welvizo.MR.main.controllers.groupselection.GroupSelectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    private StubServer stub;
    private GroupSelectionActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        stub = TestSupport.startStub();
        TestSupport.signIn(TestSupport.EMAIL, TestSupport.PASSWORD);
        ActivityController<GroupSelectionActivity> controller = Robolectric.buildActivity(GroupSelectionActivity.class).setup();
        activity = controller.get();
        list = (RecyclerView) activity.findViewById(R.id.groupselection_fragment_recycler_view);
        final SwipeRefreshLayout spinner = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !spinner.isRefreshing() && list.getAdapter().getItemCount() > 0;
            }
        });
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void showing(final String... titles) throws Exception {
        try {
            TestSupport.waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return TestSupport.titles(list).equals(Arrays.asList(titles));
                }
            });
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(titles), TestSupport.titles(list));
        }
    }

    /** What a swipe down on the list does. */
    private void swipeToRefresh() throws Exception {
        final SwipeRefreshLayout spinner = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(spinner)).onRefresh();
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !spinner.isRefreshing();
            }
        });
    }

    @Test
    public void refreshShowsTheJoinedGroups() throws Exception {
        showing("Course materials");
        assertEquals(activity.getString(R.string.title_activity_groupsselection), activity.getActionBar().getTitle());
    }

    @Test
    public void browseIntoSetsAndBackUp() throws Exception {
        TestSupport.select(activity, R.id.action_show_public_groups);
        swipeToRefresh();
        showing("Course materials", "Open library");
        TestSupport.row(list, "Open library").performClick();
        showing("Short reads");
        assertEquals("Open library", activity.getActionBar().getTitle());
        TestSupport.row(list, "Short reads").performClick();
        showing("Quick start");
        assertEquals("Short reads", activity.getActionBar().getTitle());
        activity.onBackPressed();
        showing("Short reads");
        TestSupport.select(activity, android.R.id.home);
        showing("Course materials", "Open library");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
