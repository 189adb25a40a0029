/*
 * Drives three cursor loaders through a LoaderManager: one for the parent set and one each for the
 * document and set lists. load stores the target set id and the filters; for a non-root id it
 * loads the parent set first and starts the list loaders only once that set is found, while id 0
 * starts them at once. Each finished list cursor becomes a list pushed to the adapter, and the
 * parent set, or null when it is missing, is reported to the fragment. The queries are filtered by
 * locked or single-group settings, the search text, shared mode and showAll.
 */
package com.welvizo.MR.main.controllers.groupselection;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.mainprovider.tables.DocumentSetContract;
import com.welvizo.MR.data.mainprovider.tables.DocumentsContract;
import com.welvizo.MR.datamodel.BookRecord;
import com.welvizo.MR.datamodel.GroupRecord;
import com.welvizo.MR.util.FileUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GroupSelectionLoader implements LoaderManager.LoaderCallbacks {

    private static final String TAG = GroupSelectionLoader.class.getCanonicalName();

    /**
     * Loader ids; the callbacks also use them to tell which cursor arrived.
     */
    private static final int LOADER_ID_PARENT_SET = 10;
    private static final int LOADER_ID_DOCUMENTS = 11;
    private static final int LOADER_ID_SETS = 12;

    /**
     * The last lists read from cursors; null before any load and after a reset.
     */
    ArrayList sets = null;
    ArrayList documents = null;

    /**
     * Target set: 0 is the root, and null means there is no target, in which case onCreateLoader
     * returns no loader.
     */
    Long setId = null;
    /**
     * True once the root is requested or the parent set row has been found.
     */
    boolean setLoaded = false;
    String query = null;

    private boolean showAll = false;
    private boolean sharedOnly = false;

    /**
     * Receives the lists; each call replaces the adapter's data and clears its selection.
     */
    GroupSelectionAdapter listener;
    private LoaderManager loaderManager;
    WeakReference<GroupSelectionFragment> viewRef;


    public GroupSelectionLoader(GroupSelectionAdapter listener, LoaderManager loaderManager, GroupSelectionFragment activity) {

        this.listener = listener;
        this.loaderManager = loaderManager;
        viewRef = new WeakReference<>(activity);


    }

    //-------------------------
    //
    // Sets reading
    //
    //-------------------------

    private static ArrayList readSets(Cursor cursor) {

        ArrayList result = null;
        if (cursor == null) {
            result = null;
        } else {

            // A null cursor yields null, and an empty cursor yields an empty list, because
            // isAfterLast is true when there are no rows.
            cursor.moveToFirst();
            result = new ArrayList();

            while (!cursor.isAfterLast()) {

                GroupRecord set = GroupRecord.fromCursor(cursor);
                result.add(set);

                cursor.moveToNext();

            }

        }

        return result;

    }


    private static ArrayList readDocuments(Cursor cursor) {

        ArrayList result = null;
        if (cursor == null) {
            result = null;
        } else {

            cursor.moveToFirst();
            result = new ArrayList();

            while (!cursor.isAfterLast()) {

                // Keeps only the record field of each parsed row, which the adapter reads as a
                // BookRecord.
                result.add(BookRecord.fromCursor(cursor).record);

                cursor.moveToNext();

            }
        }

        return result;

    }


    //-------------------------
    //
    // Loaded destruction
    //
    //-------------------------

    private void destroyListLoaders() {

        // LoaderManager calls onLoaderReset for a destroyed loader that has delivered data, so
        // this also empties the adapter's lists.
        loaderManager.destroyLoader(LOADER_ID_DOCUMENTS);
        loaderManager.destroyLoader(LOADER_ID_SETS);
    }

    //-------------------------
    //
    // Actions
    //
    //-------------------------


    final void restartListLoaders() {

        // Shared mode shows documents only, so the sets are cleared and their loader is destroyed
        // instead of restarted.
        if (sharedOnly) {
            sets = null;
            loaderManager.destroyLoader(LOADER_ID_SETS);
            loaderManager.restartLoader(LOADER_ID_DOCUMENTS, null, this);
        } else {
            loaderManager.restartLoader(LOADER_ID_DOCUMENTS, null, this);
            loaderManager.restartLoader(LOADER_ID_SETS, null, this);
        }

    }


    public final void setView(GroupSelectionFragment view) {

        // Replaces the fragment that receives onDocumentSetReceived.
        this.viewRef = new WeakReference<>(view);

    }


    public final boolean load(long id, boolean sharedMode, boolean showAll, String query) {

        // The parameters are stored first because onCreateLoader reads them from these fields; the
        // bundle is passed as null.
        this.setId = id;
        this.showAll = showAll;
        this.query = query;
        this.sharedOnly = sharedMode;

        if (id != 0) { //Not root dir - need to get parent set first

            loaderManager.restartLoader(LOADER_ID_PARENT_SET, null, this);
            // The list loaders are destroyed so that old lists disappear until onLoadFinished for
            // the parent set restarts them.
            destroyListLoaders();

        } else {

            loaderManager.destroyLoader(LOADER_ID_PARENT_SET);
            // The root needs no parent lookup, so the lists start immediately.
            setLoaded = true;
            restartListLoaders();

        }

        return true;

    }


    //-------------------------
    //
    // Loaders
    //
    //-------------------------


    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        CursorLoader loader;
        // A single projection element containing "_id,*", used in the column list as written.
        String[] projection = {"_id,*"};
        // Locked groups restrict both lists; single-group mode overrides them with a one-element
        // array.
        int [] lockedParent = BaseApplication.lockedGroups ? BaseApplication.lockedGroupsArray : null;

        //Single group mode: get only documents for target group.
        if (BaseApplication.singleGroup) {
            lockedParent = new int[1];
            lockedParent[0] = BaseApplication.singleGroupValue;
        }

        if (setId == null) {

            loader = null;

        } else {

            switch (id) {

                case LOADER_ID_PARENT_SET:

                    Uri uri = DocumentSetContract.buildSetUri(setId);
                    loader = new CursorLoader(BaseApplication.getAppContext(), uri, null, null, null, null);
                    break;

                case LOADER_ID_DOCUMENTS:

                    String selection = null;
                    String[] selectionArgs = null;

                    if (lockedParent != null) {

                        String [] groupSelection = new String[lockedParent.length];
                        String [] selectionGroupArgs = new String[lockedParent.length];
                        // Builds one "group_id =?" clause and one argument per locked group; for
                        // example, groups {4, 7} give two clauses with the args "4" and "7",
                        // joined by FileUtils.orSelection with a "1=2" seed that matches nothing
                        // on its own.
                        for (int i=0; i < (lockedParent.length); i++) {
                            groupSelection[i] = "group_id =?";
                            selectionGroupArgs[i] = Integer.toString(lockedParent[i]);
                        }

                        selection = FileUtils.orSelection("1=2",groupSelection);
                        selectionArgs = selectionGroupArgs;

                    }


                    //query mode
                    if (query != null) {
                        // The search text matches either the title or the description, and both
                        // arguments wrap the query in % wildcards, so "map" becomes "%map%".
                        selection = FileUtils.andSelection(selection, "title LIKE ? OR description LIKE ?");
                        selectionArgs = FileUtils.mergeArrays(selectionArgs, "%"+query+"%","%"+query+"%");
                    }


                    if (setId != 0) {

                        // Inside a set, shared mode reads the contained-documents URI and normal
                        // mode the enclosed one; both sort installed documents first, then by
                        // title.
                        if (sharedOnly) {

                            uri = DocumentsContract.buildContainedUri(setId);
                            loader = new CursorLoader(BaseApplication.getAppContext(), uri, projection, selection, selectionArgs,
                                    "installed DESC, title ASC");

                        } else {

                            uri = DocumentsContract.buildEnclosedUri(setId);
                            loader = new CursorLoader(BaseApplication.getAppContext(), uri, projection, selection, selectionArgs,
                                    "installed DESC, title ASC");
                        }

                    } else {

                        uri = DocumentsContract.CONTENT_URI;

                        // Root level lists documents only in shared mode
                        if (!sharedOnly) {
                            // "1 = 2" matches no row and replaces every filter above, so the root
                            // shows no documents unless shared mode is on.
                            selection = "1 = 2";
                            selectionArgs = null;
                        }

                        loader = new CursorLoader(BaseApplication.getAppContext(), uri, projection, selection, selectionArgs,
                                "installed DESC, title ASC");

                    }

                    break;



                case LOADER_ID_SETS:

                        String groupSelection = null;
                        String [] selectionArgs2 = null;
                        if (lockedParent != null) {

                            String [] selectionGroupArgs2 = new String[lockedParent.length];
                            String [] groupSelection2 = new String[lockedParent.length];
                            for (int i=0; i < (lockedParent.length); i++) {
                                groupSelection2[i] = "group_id =?";
                                selectionGroupArgs2[i] = Integer.toString(lockedParent[i]);
                            }

                            groupSelection = FileUtils.orSelection("1=2",groupSelection2);
                            selectionArgs2 = selectionGroupArgs2;

                        }

                    // At the root only groups are listed, and unless showAll is set only
                    // installed, non-public or joined ones; inside a set the rows must have setId
                    // as parent, and that id is appended as the last argument.
                    if (setId == 0) {

                        groupSelection = FileUtils.andSelection(groupSelection,"is_group =1 ");

                        if (!showAll) {
                            groupSelection = FileUtils.andSelection(groupSelection, "is_installed =1 OR public =0 OR joined =1");

                        }

                    } else {
                        groupSelection = FileUtils.andSelection(groupSelection,"parent=?");
                        selectionArgs2 = FileUtils.mergeArrays(selectionArgs2,Long.toString(setId));
                    }

                    // Shared mode shows no sets
                    if (sharedOnly) {
                        // Shared mode replaces the filters built so far with a clause that matches
                        // no row.
                        groupSelection = "1=2";
                        selectionArgs2 = null;
                    }

                    if (query != null) {
                        groupSelection = FileUtils.andSelection(groupSelection, "name LIKE ? OR description LIKE ?");
                        selectionArgs2 = FileUtils.mergeArrays(selectionArgs2, "%" + query + "%", "%" + query + "%");
                    }


                    uri = DocumentSetContract.CONTENT_URI;
                    loader = new CursorLoader(BaseApplication.getAppContext(), uri, projection, groupSelection, selectionArgs2,
                            "is_installed DESC, name ASC");

                    break;

                default:

                    loader = null;
                    break;

            }

        }

        return loader;

    }



    @Override
    public void onLoadFinished(Loader loader, Object data) {

        Cursor cursor = (Cursor)data;

        switch (loader.getId()) {


            case LOADER_ID_PARENT_SET:

                GroupRecord set = null;
                // If the parent set is found, setId is taken from its row and the list loaders
                // restart; if no row comes back, the target is cleared and the list loaders are
                // destroyed.
                if (cursor.getCount() > 0) {

                    setLoaded = true;

                    cursor.moveToFirst();
                    set = GroupRecord.fromCursor(cursor);

                    setId = (long)set.id;


                    restartListLoaders();

                } else {

                    setLoaded = false;
                    setId = null;
                    destroyListLoaders();

                }

                // The fragment is told the result either way, receiving null when the set was
                // missing.
                if (viewRef.get() != null) {
                    viewRef.get().onDocumentSetReceived(set);
                }



            break;

            case LOADER_ID_DOCUMENTS:


                // Both lists go to the adapter, which refreshes and drops any selection.
                documents = readDocuments(cursor);
                if (listener != null)
                    listener.setDocuments(documents);

               break;

            case LOADER_ID_SETS:

                sets = readSets(cursor);
                if (listener != null) {
                    listener.setSets(sets);

                }


                break;


        }

    }

    @Override
    public void onLoaderReset(Loader loader) {


        switch (loader.getId()) {


            case LOADER_ID_PARENT_SET:

                // When the parent loader is reset the fragment receives null, and a non-root
                // target is dropped together with its lists; the root keeps its loaders.
                if (viewRef.get() != null)
                    viewRef.get().onDocumentSetReceived(null);
                if (setId != null && setId != 0) {

                    setId = null;
                    setLoaded = false;
                    destroyListLoaders();

                }
                break;


            case LOADER_ID_DOCUMENTS:

                // The cursor is about to become unavailable, so the list is dropped and the
                // adapter emptied.
                documents = null;
                if (listener != null)
                    listener.setDocuments(null);

                break;


            case LOADER_ID_SETS:

                sets = null;
                if (listener != null)
                    listener.setSets(null);
                break;


        }

    }

}
