/*
 * Backs a RecyclerView that lists group records (sets) first and book records (documents) after
 * them in one position range, and routes taps on those rows. A tap on a set asks the fragment to
 * open it. A tap on an installed document starts a sync task and finishes the activity with the
 * document id as its result, while a tap on an uninstalled one starts a download through the
 * fragment's presenter. A long press on an installed document enters selection mode, which tracks
 * adapter positions in selectedPositions, and replacing either list clears that selection and
 * turns the fragment's action mode off.
 */
package com.welvizo.MR.main.controllers.groupselection;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mrendering.unikron.android.R;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.DocumentStore;
import com.welvizo.MR.datamodel.BookRecord;
import com.welvizo.MR.datamodel.GroupRecord;
import com.welvizo.MR.main.controllers.groupselection.helpers.DocumentLoadCallback;
import com.welvizo.MR.main.controllers.groupselection.helpers.DocumentLoader;
import com.welvizo.MR.main.controllers.groupselection.helpers.DownloadProgressListener;
import com.welvizo.MR.network.DocUpdateListener;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.NetworkTask;
import com.welvizo.MR.download.PublishedDocumentDownload;
import com.welvizo.MR.sync.DocumentSyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GroupSelectionAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = GroupSelectionAdapter.class.getSimpleName();

    /**
     * Raw lists whose items are cast to GroupRecord and BookRecord when read; a null list counts
     * as empty in the item count.
     */
    private ArrayList documents = null;
    private ArrayList sets = null;
    /**
     * True from a long press that selects an installed document until the next reset; while true,
     * onClick toggles selection instead of opening rows.
     */
    private boolean selectionMode = false;

    /**
     * Held weakly so the adapter does not keep the fragment alive; the fragment is fetched and
     * null-checked before it is used.
     */
    private WeakReference<GroupSelectionFragment> viewRef;
    /**
     * Holds adapter positions, not record ids, so they only make sense while the lists are
     * unchanged; setSets and setDocuments clear them for that reason.
     */
    Set<Integer> selectedPositions = new HashSet<>();


    public GroupSelectionAdapter(GroupSelectionFragment view) {

        viewRef = new WeakReference<>(view);

    }


    /**
     * View types returned by getItemViewType and passed on to onCreateViewHolder and the view
     * holder.
     */
    private static final int TYPE_SET = 1;
    private static final int TYPE_DOCUMENT = 2;

    //--------------
    // Data
    //--------------

    private boolean hasSets() {
        // A null list and an empty list both mean no sets, so positions then start directly at the
        // documents.
        return sets != null && sets.size() > 0;
    }

    private GroupRecord getSet(int position) {

        // Sets occupy the first positions, so the adapter position is also the index into sets.
        return (GroupRecord) sets.get(position);

    }

    final BookRecord getDocument(int position) {

        // Documents follow the sets, so the sets count is subtracted: with 3 sets, adapter
        // position 4 reads documents index 1.
        position = hasSets() ? (position - sets.size()) : position;
        return (BookRecord) documents.get(position);

    }


    //------------------
    // Mode manipulation
    //------------------

    private void resetSelectionState() {

        // Leaves selection mode in both places: the adapter's own state and the fragment's action
        // mode.
        clearSelection();
        if (viewRef != null && viewRef.get() != null)
            viewRef.get().setActionModeEnabled(false);

    }

    //----------------------
    // Data updates section
    //----------------------


    public final void setSets(ArrayList sets) {

        this.sets = sets;
        // A new list shifts positions, so the old selection is dropped before the views are
        // rebound.
        resetSelectionState();
        notifyDataSetChanged();

    }


    public final void setDocuments(ArrayList documents) {


        this.documents = documents;
        // Same reset as in setSets, because stale positions would point at different documents.
        resetSelectionState();
        notifyDataSetChanged();

    }



    //--------------
    // views
    //--------------

    @Override
    public final int getItemCount() {

        // Sums both lists and treats null as zero; for 3 sets and 5 documents the count is 8, with
        // sets at positions 0 to 2.
        int count = 0;
        if (hasSets())
            count = count + sets.size();
        if (documents != null && documents.size() > 0)
            count = count + documents.size();

        return count;

    }


    @Override
    public final int getItemViewType(final int position) {


        // Positions below the sets count are sets and the rest are documents; with no sets, every
        // position is a document.
        final int setsCount = sets != null ? sets.size() : 0;
        int result = 0;


        if (setsCount != 0) {

            if (position < setsCount) {

                result = TYPE_SET;

            } else {

                result = TYPE_DOCUMENT;

            }

        } else {

            result = TYPE_DOCUMENT;

        }


        return result;

    }


    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        GroupSelectionViewHolder holder = null;
        switch (viewType) {

            case TYPE_SET:
                // The layout comes from the global BaseApplication.setsAsList flag, which is read
                // when the holder is created, so a change only affects holders inflated
                // afterwards.
                int setLayout = BaseApplication.setsAsList ? R.layout.list_item_groupselection_set_list : R.layout.list_item_groupselection_set;
                final View viewSet = LayoutInflater.from(parent.getContext()).inflate(setLayout,
                        parent, false);
                holder = new GroupSelectionViewHolder(this, viewSet, TYPE_SET);
                // The adapter handles clicks and long presses itself and finds the row again
                // through the position tag set in onBindViewHolder.
                holder.itemView.setOnClickListener(this);
                holder.itemView.setOnLongClickListener(this);
                break;

            case TYPE_DOCUMENT:

                final View viewDoc = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_groupselection_doc,
                        parent, false);
                holder = new GroupSelectionViewHolder(this, viewDoc, TYPE_DOCUMENT);
                holder.itemView.setOnClickListener(this);
                holder.itemView.setOnLongClickListener(this);
                break;

        }

        return holder;

    }



    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder hold, int position) {

        final GroupSelectionViewHolder holder = (GroupSelectionViewHolder) hold;
        TextView titleView = (TextView) holder.itemView.findViewById(R.id.groupselection_list_item_title);
        ImageView thumbnailView = (ImageView) holder.itemView.findViewById(R.id.groupselection_list_item_thumbnail);

        // The position tag lets onClick and onLongClick map a view back to its row; the activated
        // state shows whether that position is selected.
        holder.itemView.setTag(position);
        holder.itemView.setActivated(selectedPositions.contains(position));
        final int type = getItemViewType(position);

        switch (type) {

            case TYPE_SET:

                holder.set = getSet(position);

                titleView.setText(holder.set.name);

                // Sets that are not installed are drawn half transparent.
                if (!holder.set.installed) {
                   holder.itemView.setAlpha(0.5f);
                } else {
                   holder.itemView.setAlpha(1f);
                }

                if (thumbnailView != null) {

                    int thumbW = thumbnailView.getLayoutParams().width;
                    int thumbH = thumbnailView.getLayoutParams().height;

                    // The open folder icon is used only for a group that is public and open and
                    // that the user has not joined; every other set gets the plain folder icon.
                    if (holder.set.joined || !holder.set.isGroup || !holder.set.isPublic || !holder.set.open) {
                        Picasso.with(holder.itemView.getContext())
                            .load(R.drawable.folder_icon)
                            .resize(thumbW, thumbH)
                            .into(thumbnailView, null);
                    } else {
                        Picasso.with(holder.itemView.getContext())
                             .load(R.drawable.folder_icon_open)
                             .resize(thumbW, thumbH)
                             .into(thumbnailView, null);
                    }

                }

                break;

            case TYPE_DOCUMENT:

                holder.document = getDocument(position);

                titleView.setText(holder.document.title);

                String coverName = holder.document.thumbnailFileName;
                // Covers are resized to the width and height in the thumbnail view's layout
                // params.
                int thumbW = thumbnailView.getLayoutParams().width;
                int thumbH = thumbnailView.getLayoutParams().height;

                if (!holder.document.installed) {
                    holder.itemView.setAlpha(0.5f);
                    // Uninstalled documents load their cover remotely, from the thumbnail name if
                    // one is set and otherwise from the cover URL NetworkSession builds from the
                    // storage key.
                    if (coverName == null) {
                        coverName = NetworkSession.getCoverUrl(holder.document.storageKey);
                    }
                    Picasso.with(holder.itemView.getContext())
                         .load(coverName)
                         .resize(thumbW, thumbH)
                         .into(thumbnailView, null);
                } else {
                    // Installed documents read the cover from disk, at content dir /
                    // contentPathName / thumbnail file name.
                    File coverPath = new File(DocumentStore.getContentDir().getAbsolutePath() + "/" + holder.document.contentPathName + "/" + coverName);
                    holder.itemView.setAlpha(1f);
                    Picasso.with(holder.itemView.getContext())
                             .load(coverPath)
                             .resize(thumbW, thumbH)
                             .into(thumbnailView, null);
                }

                break;

        }

    }


    //-----------------------------
    // Selection mode data handling
    //-----------------------------

    public final void clearSelection() {
        // Views lose their highlight only when they are next bound, because onBindViewHolder reads
        // selectedPositions.
        selectionMode = false;
        int count = sets != null ? sets.size() : 0;
        selectedPositions.clear();
    }



    //-------------
    // Interaction
    //-------------


    @Override
    public void onClick(View v) {


        // In selection mode only installed document rows react; sets and uninstalled documents are
        // ignored.
        if (selectionMode) {

            if (v.getTag() != null) {

                int position = (int) v.getTag();
                if (getItemViewType(position) == TYPE_DOCUMENT) {
                    BookRecord doc = getDocument(position);
                    if (!doc.installed) return;

                    if (selectedPositions.contains(position)) {
                        selectedPositions.remove(position);
                        v.setActivated(false);
                        // Deselecting the last document leaves selection mode and turns the action
                        // mode off.
                        if (selectedPositions.size() == 0) resetSelectionState();
                    } else {
                        selectedPositions.add((position));
                        v.setActivated(true);
                    }

                }

            }


        } else { //non-selection mode


            // Needs both the position tag and a live fragment, because both branches call into the
            // fragment.
            if (v.getTag() == null || viewRef.get() == null) return;
            int position = (int) v.getTag();

            switch (getItemViewType(position)) {

                case TYPE_SET:

                    GroupSelectionFragment fragment = viewRef.get();
                    GroupRecord set = getSet(position);
                    // Navigation into the set is left to the fragment, which is given the set id.
                    fragment.openDocumentSet(set.id, false);

                    break;

                case TYPE_DOCUMENT:
                    GroupSelectionFragment fragmentDoc = viewRef.get();
                    BookRecord doc = getDocument(position);

                    if (doc.installed) { //start opening

                        fragmentDoc.searchQuery = null;

                        // The hosting activity must be a GroupSelectionActivity, or this cast
                        // throws.
                        GroupSelectionActivity activity = (GroupSelectionActivity) fragmentDoc.getActivity();
                        long id = doc.id;

                        NetworkSession session = NetworkSession.getInstance();

                        // Starts a sync for this document with no progress listener and a
                        // DocUpdateListener on the shared session; the activity then finishes
                        // without waiting for it.
                        NetworkTask task = new NetworkTask(null,
                                new DocUpdateListener(session),
                                new DocumentSyncTask(id));
                        task.execute();

                        // The caller receives the chosen id under the extra "selectedDocument"
                        // with RESULT_OK.
                        Intent result = new Intent();
                        result.putExtra("selectedDocument", id);
                        activity.setResult(Activity.RESULT_OK, result);
                        activity.finish();


                    } else { //start loading
                        // Downloads go through the fragment's presenter, which keeps the running
                        // download in its task field.
                        DocumentLoader loader = fragmentDoc.presenter;
                        long id = doc.id;

                        // Abort a previous download before starting a new one
                        if (loader.task != null) {
                            loader.task.cancelTask();
                        }
                        // The new task reports progress and completion back to the same presenter,
                        // which then shows its dialog.
                        loader.task = new NetworkTask(new DownloadProgressListener(loader),
                                new DocumentLoadCallback(loader),
                                new PublishedDocumentDownload(id));
                        loader.task.execute();
                        loader.showDialog();
                    }

                    break;

            }


        }

    }

    @Override
    public boolean onLongClick(View v) {

        // A long press on anything other than an installed document returns false, so the press is
        // not consumed.
        if (v.getTag() == null) return false;
        int position = (int) v.getTag();
        if (getItemViewType(position) != TYPE_DOCUMENT) return false;

        BookRecord doc = getDocument(position);
        if (!doc.installed) return false;

        // Enters selection mode with this document as the first pick and asks the fragment to
        // enable its action mode.
        selectionMode = true;
        selectedPositions.add(position);
        v.setActivated(true);
        if (viewRef != null && viewRef.get() != null) {
            viewRef.get().setActionModeEnabled(true);
        }
        return true;

    }


}
