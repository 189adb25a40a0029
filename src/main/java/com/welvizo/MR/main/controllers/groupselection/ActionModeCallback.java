package com.welvizo.MR.main.controllers.groupselection;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.datamodel.BookRecord;
import com.welvizo.MR.data.DocumentStore;

import java.util.HashSet;
import java.util.Set;

/**
 * Contextual actions for selected documents. Deletion is the only item handled.
 */
final class ActionModeCallback implements ActionMode.Callback {
	final GroupSelectionFragment fragment;
	
	ActionModeCallback(final GroupSelectionFragment fragment) {
		this.fragment = fragment;
	}
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate a menu resource providing context menu items
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.documents_item_context, menu);
        return true;
    }

    // Called each time the action mode is shown. Always called after onCreateActionMode, but
    // may be called multiple times if the mode is invalidated.
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false; // Return false if nothing is done
    }

    // Called when the user selects a contextual menu item
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
        
            case R.id.menu_item_delete_document:
            	// The adapter stays locked while its selection is read and the documents are
            	// deleted.
            	synchronized (fragment.adapter) {
            		
                    GroupSelectionAdapter adapter = fragment.adapter;

                    // Records are gathered before mode.finish because ending the mode runs
                    // onDestroyActionMode, which clears the selection.
                    Set<BookRecord> booksToResolve = new HashSet<BookRecord>();

                    // now let's obtain BookRecords for selected positions
                    for (Integer position : adapter.selectedPositions) {
                        BookRecord record = adapter.getDocument(position);
                        booksToResolve.add(record);
                    }

                    mode.finish();
                    // Cleared here so setActionModeEnabled does not try to finish this mode a
                    // second time.
                    fragment.actionMode = null;

                    // An empty selection only closes the mode.
                    if (booksToResolve.size() <= 0) {
                        return true;
                    }

                    // Ids go into a set, so the toast counts distinct documents.
                    Set<Long> bookIDsToDelete = new HashSet<>();

                    for (BookRecord record : booksToResolve) {
                        bookIDsToDelete.add((long)(record.id));
                    }

                    for (long documentId : bookIDsToDelete) {
                    	DocumentStore.deleteDocument(documentId);
                    }

                    // The message is the resource text followed directly by the count, for example
                    // the text then "3".
                    Toast.makeText(fragment.getActivity(),
                            "" + fragment.getResources().getText(R.string.docs_uninstalled_toast)
                                    + bookIDsToDelete.size(), Toast.LENGTH_SHORT).show();
                }

                return true;
            default:
                return false;
        }
    }

    // Called when the user exits the action mode
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        fragment.adapter.clearSelection();
        fragment.adapter.notifyDataSetChanged();
    }
}
