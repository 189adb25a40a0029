/*
 * Hosts the browser fragment and routes everything that selects content into it: search intents,
 * view intents, and bookmark, search and group-selection results. The resultReceived flag decides
 * whether onResume loads the default selection. Handled results and a started group selection
 * suppress it, so the newly chosen node or document is not replaced by loadNodeById(0).
 */
package com.welvizo.MR.main.controllers.Browser;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.AuthGuardActivity;
import com.welvizo.MR.main.controllers.BookmarksActivity;
import com.welvizo.MR.main.controllers.SearchActivity;
import com.welvizo.MR.main.controllers.groupselection.GroupSelectionActivity;
import com.welvizo.MR.network.NetworkSession;

public class MainActivity extends AuthGuardActivity {
    BrowserFragment browserFragment;
    /**
     * Set by onActivityResult, which Android runs before onResume, so the flag is current when
     * onResume checks it.
     */
    private boolean resultReceived = false;

    private void handleIntent(Intent intent) {
        if (null == intent)
            return;
        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_SEARCH)) {
            // The query is forwarded to SearchActivity; its result returns under 172 and opens the
            // chosen node.
            String query = intent.getStringExtra(SearchManager.QUERY);
            Intent searchIntent = new Intent(this, SearchActivity.class);
            searchIntent.putExtra(SearchManager.QUERY, query);
            startActivityForResult(searchIntent, 172);
        } else if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Intent selectIntent = new Intent(this, GroupSelectionActivity.class);
            selectIntent.setData(intent.getData());
            startActivityForResult(selectIntent, 81253);
            // A selection is under way: onResume leaves the default selection to its result.
            resultReceived = true;
        }
    }

    public final void redirectIfUnauthorized() {
        browserFragment.presenter.getCurrentDocument();
        try {
            // Opens search scoped to the current document; with no current document, the lookup
            // throws and the exception is only logged.
            Intent intent = SearchActivity.newIntent(this, browserFragment.presenter.getCurrentDocument().id);
            startActivityForResult(intent, 172);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void openGroupSelection() {
        // Group selection opens only for an authenticated session; its result returns under 23112.
        if (NetworkSession.getInstance().authenticated) {
            browserFragment.presenter.getCurrentDocument();
            startActivityForResult(GroupSelectionActivity.createIntent(this), 23112);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared first so that a cancelled or unhandled result lets onResume load the default
        // selection.
        resultReceived = false;
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 17 && resultCode == Activity.RESULT_OK) {
            String nodeId = BookmarksActivity.getBookmarkUid(data);
            resultReceived = true;
            browserFragment.openNodeByUid(nodeId);
        }

        if (requestCode == 172 && resultCode != Activity.RESULT_CANCELED && resultCode == Activity.RESULT_OK) {
            String nodeId = SearchActivity.getSearchUid(data);
            resultReceived = true;
            browserFragment.openNodeByUid(nodeId);
        }

        if ((requestCode == 23112 || requestCode == 81253) && resultCode != Activity.RESULT_CANCELED && resultCode == Activity.RESULT_OK) {
            // A missing extra gives 0, the same value onResume passes to signal that nothing is
            // chosen.
            long docId = data.getLongExtra("selectedDocument", 0);
            resultReceived = true;
            browserFragment.loadNodeById(docId);
        }

    }

    @Override
    public void onBackPressed() {
        // Back is handed to the fragment's goHome without calling super, so this activity does not
        // close itself on back.
        browserFragment.goHome();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        // Reusing the fragment found by tag keeps a recreated activity from adding a second
        // browser fragment.
        browserFragment = (BrowserFragment)getFragmentManager().findFragmentByTag("BrowserActivity-BF");
        if (null == browserFragment) {
            browserFragment = new BrowserFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.container, browserFragment, "BrowserActivity-BF")
                    .commit();
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        handleIntent(newIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!resultReceived)
            browserFragment.loadNodeById(0); //pass 0 to signal that nothing is chosen
    }

}
