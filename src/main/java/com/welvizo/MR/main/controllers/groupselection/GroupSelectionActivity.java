/*
 * Hosts one GroupSelectionFragment, found again by tag after recreation, and routes back presses
 * and child-activity results to it. Back steps from an open group to its parent until the top
 * level or the configured single group is reached, then finishes with RESULT_CANCELED. A data URI
 * on the launching intent is passed once to RedeemCodeActivity; when that succeeds, the groups are
 * reloaded and the redeemed group is opened.
 */
package com.welvizo.MR.main.controllers.groupselection;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.AuthGuardActivity;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.main.controllers.redeem2.RedeemCodeActivity;

/**
 * Group selection activity.
 *
 */
public class GroupSelectionActivity extends AuthGuardActivity {

    /* constants */
    private static final String TAG = GroupSelectionActivity.class.getSimpleName();
    private static final String FRAGMENT_TAG = TAG + "-GSF";

    /*
    * Group selection fragment.
    * This activity has only one group selection fragment.
    * Maintains GUI and logic.
    */
    private GroupSelectionFragment groupSelectionFragment;

    /**
     * Plain explicit intent; no extras or data are set.
     */
    public static Intent createIntent(Context caller) {
        return new Intent(caller, GroupSelectionActivity.class);
    }

    /**
     * Start redeem activity.
     *
     * @param uri URI with redeem data
     */
    protected final void startRedeem(Uri uri) {
        final Intent redeemIntent = new Intent(this, RedeemCodeActivity.class);
        redeemIntent.setData(uri);
        // Request code 781 is matched in onActivityResult.
        startActivityForResult(redeemIntent, 781);
    }

    /**
     * Handles results from activities that has being called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 338, success opens document set 0 with the true flag, then reloads the
        // groups.
        if (requestCode == 338) {
            if (resultCode == RESULT_OK) {
                groupSelectionFragment.openDocumentSet(0, true);
                groupSelectionFragment.reloadGroups();
            }
        } else if (requestCode == 23112) {
            if (resultCode == RESULT_OK) {
                setResult(resultCode, data);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                if (getResources().getBoolean(R.bool.single_group)) {
                    setResult(resultCode, data);
                    finish();
                }
            }
        } else if (requestCode == 781) {
            if (resultCode == RESULT_OK) {
                groupSelectionFragment.reloadGroups();
                // The group id extra defaults to 0 when missing; without data, only the reload
                // happens.
                if (data != null) {
                    groupSelectionFragment
                            .openDocumentSet(data.getLongExtra(
                                            "redeemactivityGroupTag", 0)
                                    , false
                            );
                }
            }
        }
    }

    /**
     * Returns to the parent group if a group is open,
     * otherwise closes the activity.
     *
     */
    @Override
    public void onBackPressed() {
        // if we are in some group; close it and reopen supergroups
        // if not; finish the activity
        final GroupSelectionFragment gsf = groupSelectionFragment;
        boolean finish = true;
        // Back stays in the activity only when a nonzero set is visited and, in single-group mode,
        // that set is not the configured group. For example, with singleGroupValue 5, visitedSetId
        // 5 finishes while visitedSetId 7 moves to the parent.
        if (gsf.visitedSetId != 0 &&
                (!BaseApplication.singleGroup || (gsf
                        .visitedSetId != BaseApplication.singleGroupValue))) {
            finish = false;
            // If documentSet is null, back neither navigates nor finishes.
            if (gsf.documentSet != null) {
                gsf.openDocumentSet(gsf.documentSet.parentId, false);
            }
        }
        if (finish) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * On activity creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupselection2);

        // find the existing GroupSelectionFragment, or create new one
        FragmentManager fm = getFragmentManager();
        groupSelectionFragment = (GroupSelectionFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (groupSelectionFragment == null) {
            groupSelectionFragment = new GroupSelectionFragment();
            // Added only when none exists, so recreation reuses the fragment instead of stacking a
            // second one in the container.
            fm.beginTransaction().add(R.id.container, groupSelectionFragment, FRAGMENT_TAG)
                    .commit();
        }
        if (getIntent() != null && getIntent().getData() != null) {
            final Uri redeemURI = getIntent().getData();
            // Clearing the data on this intent object keeps the check above from firing again for
            // it.
            getIntent().setData(null);
            startRedeem(redeemURI);
        }
    }
}
