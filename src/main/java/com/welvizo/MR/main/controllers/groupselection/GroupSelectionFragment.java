/*
 * Shows a grid of groups and documents in which the user can open a set, filter by search text,
 * toggle public groups and a show-all-documents mode, and pull to refresh. The toggles, the search
 * query and the last visited set id are kept in the default shared preferences, so onCreate can
 * restore them. Each menu toggle calls openDocumentSet, which passes visitedSetId,
 * showAllDocuments, showPublicGroups and searchQuery to the GroupSelectionLoader.
 * onDocumentSetReceived takes the resulting set, updates documentSet and sets the action bar
 * title. Network refreshes run as a RefreshController task. onPause either cancels that task and
 * the other work or only hides it, and onResume reattaches it.
 */
package com.welvizo.MR.main.controllers.groupselection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.GridLayoutManager;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.AuthGuardActivity;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.datamodel.GroupRecord;
import com.welvizo.MR.main.controllers.groupselection.helpers.DocumentLoader;
import com.welvizo.MR.main.controllers.groupselection.helpers.GroupJoiner;
import com.welvizo.MR.main.controllers.groupselection.helpers.JoinClickListener;
import com.welvizo.MR.main.controllers.groupselection.helpers.RefreshCallback;
import com.welvizo.MR.main.controllers.groupselection.helpers.RefreshController;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.NetworkTask;
import com.welvizo.MR.sync.DocumentUpdater;

public class GroupSelectionFragment extends Fragment {
    final static String TAG = GroupSelectionFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the running network refresh task and the swipe spinner it drives. Its task is non-null
     * while a refresh is pending, and onResume reads that to decide whether to show the spinner
     * again.
     */
    private RefreshController listLoader;
    DocumentLoader presenter;
    private GroupJoiner joinHelper;
    /**
     * Both items stay null until onCreateOptionsMenu runs, which is why updateMenuItems checks
     * each one before using it.
     */
    private MenuItem publicGroupsMenuItem;
    private MenuItem showAllMenuItem;
    private SearchView searchView;
    private boolean showPublicGroups;
    private boolean showAllDocuments;
    /**
     * The last text typed in the search view. QueryListener writes it, onPause saves it and
     * onCreate restores it. It may be null when nothing was saved.
     */
    String searchQuery;

    /**
     * A new adapter is built on every onCreateView and handed to the loader as its listener.
     * ActionModeCallback and SpanSizeLookup read it through this field.
     */
    GroupSelectionAdapter adapter;
    GroupSelectionLoader loader;
    /**
     * Id of the set being shown. 0 is the root groups view, and in single-group mode
     * openDocumentSet replaces 0 with BaseApplication.singleGroupValue.
     */
    long visitedSetId = 0;
    /**
     * Cleared by openDocumentSet whenever a new load starts, so the title falls back to the
     * generic text until onDocumentSetReceived supplies the set.
     */
    GroupRecord documentSet = null;

    /**
     * The contextual action mode currently open, or null. ActionModeCallback also nulls it after a
     * delete.
     */
    ActionMode actionMode = null;
    private ActionMode.Callback actionModeCallback = new ActionModeCallback(this);

    /**
     * Refreshes the options menu and then picks the title. At the root, or at the single-group
     * value, the title is the documents title or the groups title depending on showAllDocuments;
     * otherwise it is the set's name. It does nothing while the fragment is detached.
     */
    private void updateActionBarTitle() {

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();

            if (getActivity().getActionBar() != null) {

                if (documentSet == null || documentSet.id == BaseApplication.singleGroupValue) {
                    if (showAllDocuments) {
                        getActivity().getActionBar().setTitle(R.string.title_activity_documentselection);

                    } else {
                        getActivity().getActionBar().setTitle(R.string.title_activity_groupsselection);

                    }

                } else {
                    getActivity().getActionBar().setTitle(this.documentSet.name);

                }
            }
        }

    }

    private void updateMenuItems() {
        if (this.publicGroupsMenuItem != null) {
            this.publicGroupsMenuItem.setTitle(
                    this.showPublicGroups ? R.string.action_hide_public_groups
                            : R.string.action_show_public_groups);

            // updateMenuItems runs after onCreateOptionsMenu has made this item visible for
            // signed-in users, so in single-group mode this hide wins.
            if (BaseApplication.singleGroup) {
                this.publicGroupsMenuItem.setVisible(false);
            }
        }

        if (this.showAllMenuItem != null) {

            if (!this.showAllDocuments) {
                this.showAllMenuItem.setTitle(R.string.action_showall);
                this.showAllMenuItem.setIcon(R.drawable.ic_menu_list);

            } else {
                this.showAllMenuItem.setTitle(R.string.action_showgroup);
                this.showAllMenuItem.setIcon(R.drawable.ic_menu_folder);
            }
        }
    }

    /**
     * Starts a fresh DocumentUpdater request on a new NetworkTask, using the current public-groups
     * flag, and shows the spinner. From onCreate this runs before onCreateView has created
     * swipeRefreshLayout, so the controller gets a null layout; onResume later rebinds it while
     * the task is still set.
     */
    public final void reloadGroups() {
        final RefreshController controller = this.listLoader;
        final boolean showPublic = this.showPublicGroups;
        final SwipeRefreshLayout refreshLayout = this.swipeRefreshLayout;
        controller.hideRefresh();
        controller.refreshLayout = refreshLayout;
        final DocumentUpdater request = new DocumentUpdater(showPublic);
        controller.task = new NetworkTask(null, new RefreshCallback(controller), request);
        controller.task.execute(new Void[0]);
        controller.showRefresh();
    }

    /**
     * Decides whether the loaded set is usable. For example, with visitedSetId 42 and a null set,
     * error becomes true, visitedSetId is reset to 0, and openDocumentSet(0, false) reloads the
     * root, because id 0 always passes its reload check.
     */
    public final void onDocumentSetReceived(GroupRecord documentSet) {

        boolean error = false;
        if (documentSet == null && this.visitedSetId != 0) {
            error = true;
        }

        // Replaces the result above rather than adding to it: in single-group mode a null set is
        // an error only when the visited id is not the single group's own id.
        if (BaseApplication.singleGroup) {
            error = documentSet == null && this.visitedSetId != BaseApplication.singleGroupValue;
        }

        if (error) {
            // the requested set is gone, fall back to the root groups view
            this.visitedSetId = 0;
            this.openDocumentSet(this.visitedSetId, false);

        } else {
            this.documentSet = documentSet;
            updateActionBarTitle();
        }
    }

    /**
     * Finishing the old mode first keeps at most one mode open. Finishing it also runs
     * ActionModeCallback.onDestroyActionMode, which clears the adapter's selection, so enabling
     * again starts with an empty selection.
     */
    public final void setActionModeEnabled(boolean enabled) {
        if (getActivity() != null) {
            if (this.actionMode != null) {
                this.actionMode.finish();
            }
            this.actionMode = null;

            if (enabled) {
                this.actionMode = getActivity().startActionMode(this.actionModeCallback);
            }
        }
    }

    public final boolean openDocumentSet(long documentSetId, boolean forceReload) {
        final String LAST_VISITED_SET_TAG = GroupSelectionActivity.class.getSimpleName() + "-LAST_VISITED_SET_TAG";
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        // The id is stored before the single-group substitution below, so 0 is what gets stored
        // and restored for the root. It is stored even when no reload follows.
        prefs.edit().putLong(LAST_VISITED_SET_TAG, documentSetId).apply();

        // A reload happens when the id changes, when the id is the root 0, or when the caller
        // forces it; asking again for the same non-root set is a no-op.
        if (this.visitedSetId != documentSetId || documentSetId == 0 || forceReload) {
            if (BaseApplication.singleGroup && documentSetId == 0) {
                documentSetId = BaseApplication.singleGroupValue;
            }

            this.visitedSetId = documentSetId;
            this.documentSet = null;
            this.loader.load(this.visitedSetId, this.showAllDocuments,
                    this.showPublicGroups, this.searchQuery);
        }
        return true;
    }

    /**
     * The preference keys built here must match the ones written in onOptionsItemSelected,
     * openDocumentSet and onPause, or the saved state will not be found.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        final String LocalShowPublicGroupsTag = GroupSelectionActivity.class.getSimpleName()
                + "ShowPublicGroupsTag";
        final String LastQueryTag = GroupSelectionActivity.class.getSimpleName()
                + "-LAST_QUERY_TAG";

        this.showPublicGroups = prefs.getBoolean(LocalShowPublicGroupsTag, false);
        this.searchQuery = prefs.getString(LastQueryTag, null);

        // Anonymous sessions and single-group builds always show public groups. This changes only
        // the field, not the stored preference.
        if (NetworkSession.getInstance().anonymous || BaseApplication.singleGroup) {
            this.showPublicGroups = true;
        }

        final String SHOW_ALL_TAG = GroupSelectionActivity.class.getSimpleName()
                + "2ShowAllDocumentsTag";
        this.showAllDocuments = prefs.getBoolean(SHOW_ALL_TAG, false);

        this.setHasOptionsMenu(true);
        // A retained instance keeps these fields and helpers across configuration changes.
        // onCreate then runs only once, so the restore and the initial network refresh below are
        // not repeated on rotation.
        this.setRetainInstance(true);

        this.presenter = new DocumentLoader(this);
        this.joinHelper = new GroupJoiner(this);
        this.listLoader = new RefreshController();
        // The loader must exist before openDocumentSet below, which calls load on it.
        this.loader = new GroupSelectionLoader(this.adapter, this.getLoaderManager(), this);

        final String LAST_VISITED_SET_TAG = GroupSelectionActivity.class.getSimpleName()
                + "-LAST_VISITED_SET_TAG";
        this.visitedSetId = prefs.getLong(LAST_VISITED_SET_TAG, 0);

        // Starts loading the last visited set from local data first, then starts the network
        // refresh.
        this.openDocumentSet(this.visitedSetId, false);
        this.reloadGroups();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.documents_item_context, menu);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.groupselection, menu);

        // Builds that only allow anonymous use hide the login/logout entry.
        if (this.getResources()
                .getBoolean(R.bool.anonym_only)) {
            menu.findItem(R.id.action_authenticate)
                    .setVisible(false);
        }

        this.publicGroupsMenuItem = menu.findItem(R.id.action_show_public_groups);
        this.showAllMenuItem = menu.findItem(R.id.action_showall);

        final MenuItem searchMenuItem = menu.findItem(R.id.menu_item_search);
        this.searchView = (SearchView) searchMenuItem.getActionView();
        this.searchView.setQuery(this.searchQuery, false);

        // The search view is expanded only when a non-empty query was restored, so the active
        // filter stays visible.
        if (this.searchQuery != null && !this.searchQuery.equals("")) {
            this.searchView.setIconified(false);
        } else {
            this.searchView.setIconified(true);
        }

        this.searchView.setSubmitButtonEnabled(false);
        this.searchView.clearFocus();
        // Keeps the restored query from leaving the field focused when the menu is rebuilt.
        this.searchView.setFocusable(false);
        this.searchView.setOnQueryTextListener(new QueryListener(this));

        // Anonymous users cannot join private groups or redeem, so those items are hidden and the
        // auth item reads as login; signed-in users see logout instead.
        if (NetworkSession.getInstance().anonymous) {
            this.publicGroupsMenuItem.setVisible(false);
            menu.findItem(R.id.action_redeem)
                    .setVisible(false);
            menu.findItem(R.id.action_authenticate)
                    .setTitle(R.string.action_login);
        } else {
            this.publicGroupsMenuItem.setVisible(true);
            menu.findItem(R.id.action_redeem)
                    .setVisible(BaseApplication.showRedeem);
            menu.findItem(R.id.action_authenticate)
                    .setTitle(R.string.action_logout);
        }
        // Runs last so that the flag-dependent titles, icons and the single-group hide override
        // the visibility set above.
        this.updateMenuItems();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        adapter = new GroupSelectionAdapter(this);

        // hand the adapter to the loader together with the data it already holds
        final GroupSelectionLoader groupLoader = this.loader;
        // Gives the new adapter whatever sets and documents the loader already holds, so a rebuilt
        // view shows them before any reload finishes.
        groupLoader.listener = adapter;
        groupLoader.listener.setSets(groupLoader.sets);
        groupLoader.listener.setDocuments(groupLoader.documents);

        View rootView = inflater.inflate(R.layout.fragment_groupselection3, container, false);
        if (BaseApplication.showBanner) {
            ((ImageView) rootView.findViewById(R.id.groupselection_fragment_banner_view))
                    .setImageDrawable(BaseApplication.getInstance()
                            .getResources()
                            .getDrawable(R.drawable.banner));
        }
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.groupselection_fragment_recycler_view);

        this.recyclerView.addItemDecoration(new SpacingDecoration(this));

        this.recyclerView.setAdapter(adapter);

        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Columns come from the screen width in dp divided by 170. For example, 1080 px at density
        // 3 gives 360 dp and 2 columns.
        float density = getResources().getDisplayMetrics().density;
        int dpHeight = outMetrics.heightPixels;
        int dpWidth = (int) (outMetrics.widthPixels / density);

        final int minWidth = 170; // desired item width
        final int spanCount = dpWidth / minWidth;

        GridLayoutManager layoutManager = new GridLayoutManager(this.getActivity(), spanCount);

        layoutManager.setSpanSizeLookup(new SpanSizeLookup(this, spanCount));

        this.recyclerView.setLayoutManager(layoutManager);

        // Forced, so the same set id still reloads into the freshly built adapter.
        this.openDocumentSet(this.visitedSetId, true);


        // Lookup the swipe container view
        this.swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // Setup refresh listener which triggers new data loading
        this.swipeRefreshLayout.setOnRefreshListener(new RefreshListener(this));


        if (!BaseApplication.showPoweredBy) {
            // INVISIBLE rather than GONE, so the text's space in the layout is kept.
            rootView.findViewById(R.id.powered_by_mrendering_text_view)
                    .setVisibility(View.INVISIBLE);
        }

        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_authenticate: {
                final AuthGuardActivity activity = (AuthGuardActivity) getActivity();
                activity.openAuthScreen();
                return true;
            }

            // Flips the flag, saves it, and forces a reload of the current set so the list
            // reflects the change.
            case R.id.action_show_public_groups: {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
                final String LocalShowPublicGroupsTag = GroupSelectionActivity.class.getSimpleName()
                        + "ShowPublicGroupsTag";

                this.showPublicGroups = !this.showPublicGroups;
                this.updateMenuItems();

                prefs.edit().putBoolean(LocalShowPublicGroupsTag, this.showPublicGroups).apply();

                this.openDocumentSet(this.visitedSetId, true);
                return true;
            }

            // The title also depends on this flag at the root level, so it is refreshed after the
            // reload starts.
            case R.id.action_showall: {
                this.showAllDocuments = !this.showAllDocuments;
                this.updateMenuItems();

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());

                final String SHOW_ALL_TAG = GroupSelectionActivity.class.getSimpleName()
                        + "2ShowAllDocumentsTag";
                prefs.edit().putBoolean(SHOW_ALL_TAG, this.showAllDocuments).apply();

                this.openDocumentSet(this.visitedSetId, true);
                this.updateActionBarTitle();
                return true;
            }

            case R.id.action_redeem: {
                final GroupSelectionActivity activity = (GroupSelectionActivity) getActivity();
                activity.startRedeem((Uri) null);
                return true;
            }

            case R.id.action_joingroup: {
                final GroupJoiner joiner = this.joinHelper;
                final long setId = this.visitedSetId;
                // The dialog is shown only while the joiner's host fragment is still attached to
                // an activity. Confirming passes the current set id to JoinClickListener.
                if (joiner.host.get() != null && joiner.host.get().getActivity() != null) {
                    final Activity activity = joiner.host.get().getActivity();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.join_group_offer).setCancelable(true)
                            .setPositiveButton(R.string.ok, new JoinClickListener(joiner, activity, setId))
                            .setNegativeButton(R.string.cancel, null).setTitle(R.string.warning);
                    builder.create().show();
                }
                return true;
            }

            // The up arrow behaves exactly like the back button.
            case android.R.id.home: {
                GroupSelectionFragment.this.getActivity().onBackPressed();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // On a real pause, not a configuration change, all pending work is cancelled and the
        // loader is detached. During a configuration change the work keeps running and only its
        // dialogs and spinner are hidden, so onResume can show them again on the new views.
        if (getActivity() != null) {
            if (!getActivity().isChangingConfigurations()) {
                this.presenter.cancel();
                this.joinHelper.cancel();
                final RefreshController controller = this.listLoader;
                if (controller.task != null) {
                    controller.task.cancelTask();
                }
                controller.task = null;
                controller.hideRefresh();
                // Clearing the loader's view is what makes onResume reattach it and reload.
                this.loader.setView(null);
            } else {
                this.joinHelper.dismissDialog();
                this.listLoader.hideRefresh();
                this.presenter.dismissDialog();
            }
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        final String LastQueryTag = GroupSelectionActivity.class.getSimpleName()
                + "-LAST_QUERY_TAG";
        // The query is saved on every pause, whatever happened above.
        prefs.edit().putString(LastQueryTag, this.searchQuery).apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If a refresh survived a configuration change, its spinner moves to the new swipe layout.
        final RefreshController controller = this.listLoader;
        if (controller.task != null) {
            controller.refreshLayout = this.swipeRefreshLayout;
            controller.showRefresh();
        } else {
            controller.hideRefresh();
        }
        if (this.presenter.task != null) {
            this.presenter.showDialog();
        }
        if (this.joinHelper.joinTask != null) {
            this.joinHelper.showDialog();
        }
        this.updateActionBarTitle();
        // The loader is detached after a real pause, so coming back reattaches it and reloads with
        // the current set, filters and query.
        if (this.loader.viewRef.get() == null) {
            this.loader.setView(this);
            this.loader.load(this.visitedSetId, this.showAllDocuments, this.showPublicGroups,
                    this.searchQuery);
        }
    }
}
