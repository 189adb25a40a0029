/*
 * Keeps the browser's current document and section in step with the content provider and the
 * stored current ids, and pushes the results to the view. selectDocument and selectNode run
 * synchronous queries to settle on an enabled section, then start loaders: 31 reloads the
 * section's document, and 33 reloads the section itself through the nearest-new query. When 33
 * finishes, it starts 32 to load the section's nested children. Loader callbacks may call
 * selectNode again when the section turns out to be disabled or missing. Every view update goes
 * through a weak reference and is skipped once the view is gone.
 */
package com.welvizo.MR.main.controllers.Browser;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.mainprovider.tables.DocumentsContract;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.datamodel.BookRecord;
import com.welvizo.MR.datamodel.NodeFactory;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.datamodel.nodes.SectionNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BrowserPresenter implements LoaderManager.LoaderCallbacks {
    private static final String logTag = BrowserPresenter.class.getSimpleName();

    private NodeListAdapter adapter;
    private LoaderManager loaderManager;
    /**
     * Weak so that the presenter does not keep the view alive; each callback checks get() for
     * null.
     */
    WeakReference<BrowserCallbacks> viewRef;
    /**
     * Last enabled section settled by selectNode or loader 33; null when nothing valid is
     * selected.
     */
    protected SectionNode currentSection;
    protected BookRecord currentDocument;

    public BrowserPresenter(NodeListAdapter adapter, LoaderManager loaderManager, BrowserCallbacks view) {
        super();
        this.adapter = adapter;
        this.loaderManager = loaderManager;
        viewRef = new WeakReference<>(view);
    }


    /**
     * A null id tears down both node loaders so no stale children or section are reported;
     * otherwise only 33 is restarted, and 32 follows from its result.
     */
    private void restartNodeLoader(String nodeId) {
        if (nodeId == null) {
            loaderManager.destroyLoader(33);
            loaderManager.destroyLoader(32);
        } else {
            Bundle nodeLoads = new Bundle();
            nodeLoads.putString("nodeUid", nodeId);

            loaderManager.restartLoader(33, nodeLoads, this);
        }
    }

    public final void selectDocument(long docId) {
        if (docId == 0) { //we haven't explicitly specified which doc to open
            if (currentDocument != null) return; //a document is already shown
            // Falls back to the stored current document id; 0 there as well means there is no
            // document to show.
            docId = BaseApplication.getDataStore().currentDocId;
        }

        if (docId == 0) {
            if (viewRef.get() != null) {
                viewRef.get().showDocument(null, false);
            }
        } else {

            Cursor cursor = BaseApplication.getAppContext().getContentResolver().query(
                    DocumentsContract.buildDocumentUri(docId), null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                currentDocument = BookRecord.fromCursor(cursor).record;
                cursor.close();
                String nodeId;
                // Switching to a different document clears the stored node id so the previous
                // document's node is not reused. Staying on the same document resumes from its
                // stored node, or else from the root section.
                if (BaseApplication.getDataStore().currentDocId != currentDocument.id) {
                    BaseApplication.getDataStore().setCurrentNodeId(null);
                    BaseApplication.getDataStore().setCurrentDocId(currentDocument.id);
                    nodeId = null;
                } else
                    nodeId = BaseApplication.getDataStore().currentNodeId;

                selectNode(nodeId != null ? nodeId : currentDocument.rootSectionUid);
            } else {
                if (cursor != null) cursor.close();
                if (viewRef.get() != null) {
                    viewRef.get().showDocument(null, false);
                }
            }
        }
    }

    /**
     * Settles on an enabled SectionNode starting from nodeId, trying in order: the node itself,
     * the current document's enabled root, the nearest enabled section ancestor, and finally the
     * top enabled node or its nearest-new node. Example: nodeId is a paragraph under enabled
     * section S, so the walk reads the parent and stops at S.
     */
    public final void selectNode(String nodeId) {
        BaseNode found;
        boolean valid = false;
        Cursor cursor = BaseApplication.getAppContext().getContentResolver().query(
                NodesContract.getAllDocsUri(nodeId), null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            found = NodeFactory.fromCursor(cursor);
        }
        else
            found = null;

        cursor.close();

        if (found != null) {
            valid = true; //we found the node and it's ok.
        }
        if (!valid) { //node couldn't be loaded. lookup should be invoked.
            if (currentDocument != null) {

                Cursor cursor1 = BaseApplication.getAppContext().getContentResolver().query(
                        NodesContract.getAllDocsUri(currentDocument.rootSectionUid), null, null, null, null);
                BaseNode rootNode;
                if (cursor1.getCount() > 0) {
                    cursor1.moveToFirst();
                    rootNode = NodeFactory.fromCursor(cursor1);
                }
                else
                    rootNode = null;

                cursor1.close();

                // A disabled root is rejected, leaving found null so that the top-enabled lookup
                // below takes over.
                if (rootNode != null && !rootNode.isDisabled()) {
                    valid = true;
                    currentSection = (SectionNode)rootNode; //in order to proceed correctly upfront, the value should be set
                }
            }

            if (valid) {
                // currentSection was just set to the root above, so this picks up that root.
                found = currentSection;
            }
        }
        //walk up the hierarchy to the nearest enabled section
        if (found != null) {
            // Stops at a node with no parent, or whose parent is missing, even if it is disabled or
            // not a section; the check below then falls back to the top enabled node.
            while (found!=null && found.getParent() != null && ( found.isDisabled() || !(found instanceof SectionNode))) {
                // Each step costs one provider query; a parent that cannot be read ends the walk
                // with null.
                Cursor cursor2 = BaseApplication.getAppContext().getContentResolver().query(
                        NodesContract.getAllDocsUri(found.getParent()), null, null, null, null);
                if (cursor2.getCount() > 0) {
                    cursor2.moveToFirst();
                    found = NodeFactory.fromCursor(cursor2);
                }
                else
                    found = null;

                cursor2.close();
            }
        }
        //if there's no valid node found, invoke lookup
        if (found == null || found.isDisabled() || !(found instanceof SectionNode)) {
            Cursor cursor3 = BaseApplication.getAppContext().getContentResolver().query(
                    NodesContract.TOP_ENABLED_URI, null, null, null, null);
            if (cursor3.getCount() > 0) {
                cursor3.moveToFirst();
                found = NodeFactory.fromCursor(cursor3);
            }
            else
                found = null;

            cursor3.close();

            // The top enabled node is cast to SectionNode here. When it reports nested, its
            // nearest-new node replaces it, and an empty result leaves null so that the selection
            // is cleared below.
            if (found != null && ((SectionNode) found).isNested()) {
                Cursor cursor4 = BaseApplication.getAppContext().getContentResolver().query(
                        NodesContract.getNearestNewUri(found.getUid()), null, null, null, null);
                if (cursor4.getCount() > 0) {
                    cursor4.moveToFirst();
                    found = NodeFactory.fromCursor(cursor4);
                }
                else
                    found = null;

                cursor4.close();
            }
        }
        //check again for validity
        if (found != null && !found.isDisabled() && (found instanceof SectionNode)) {
            // Success path: show and persist the section, then refresh its document with loader
            // 31, and the section and its children with loaders 33 and 32.
            currentSection = (SectionNode)found;
            if (viewRef.get() != null) {
                viewRef.get().showNode(currentSection, true);
            }
            BaseApplication.getDataStore().setCurrentNodeId(currentSection.getUid());

            long docId = currentSection.getDocId();
            // A section with doc id 0 has no document to load, so loader 31 is stopped rather than
            // left pointing at an earlier document.
            if (docId == 0)
                loaderManager.destroyLoader(31);
            else {
                Bundle bundle = new Bundle();
                bundle.putLong("docId", docId);
                loaderManager.restartLoader(31, bundle, this);
            }
            restartNodeLoader(currentSection.getUid());
        } else {
            // Nothing usable: clear both document and section so that a later selectDocument(0)
            // does not return early as if an old document were still shown.
            currentSection = null;
            currentDocument = null;
            if (viewRef.get() != null) {
                viewRef.get().showDocument(null, false);
            }
        }

    }

    /**
     * Moves the selection to the parent section. Returns false when nothing is selected. Returns
     * true when the selection did not move to a different section: already at the root, the
     * selection was cleared, or selectNode settled back on the same uid. Returns false after a
     * real move.
     */
    public final boolean navigateUp() {
        if (currentSection == null)
            return false;
        if (currentSection.getParent() == null)
            return true; //we're at root section.
        else {
            String oldNode = currentSection.getUid();
            // selectNode may settle on a higher ancestor than the parent, or on another section
            // entirely, so the outcome is compared by uid.
            selectNode(currentSection.getParent());
            if (currentSection == null)
                return true;
            else
                return currentSection.getUid().equals(oldNode);
        }
    }

    public final BookRecord getCurrentDocument() {
        return currentDocument;
    }

    public final SectionNode getCurrentSection() {
        return currentSection;
    }

    /**
     * Each id maps to one provider URI built from the bundle argument: 31 is the document by
     * docId, 32 the nested nodes of nodeUid, and 33 the nearest-new node for nodeUid. Unknown ids
     * yield null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader;

        switch (id) {
            case 31:
                long docId = args.getLong("docId");
                loader = new CursorLoader(BaseApplication.getAppContext(),
                        DocumentsContract.buildDocumentUri(docId), null, null, null, null);
                break;
            case 32:
                String nodeId = args.getString("nodeUid");
                loader = new CursorLoader(BaseApplication.getAppContext(),
                        NodesContract.getNestedUri(nodeId), null, null, null, null);
                break;
            case 33:
                String nodeId2 = args.getString("nodeUid");
                loader = new CursorLoader(BaseApplication.getAppContext(),
                        NodesContract.getNearestNewUri(nodeId2), null, null, null, null);
                break;
            default:
                loader = null;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        Cursor c = (Cursor)o;
        switch (loader.getId()){
            case 31:
                if (c.getCount()>0) {
                    c.moveToFirst();
                    BookRecord br = BookRecord.fromCursor(c).record;
                    if (viewRef.get() != null) {
                        viewRef.get().showDocument(br, true);
                    }

                    // Node loading restarts from the document's root only when no section or
                    // document is held, or when either belongs to another document; otherwise the
                    // current section is kept.
                    if (currentSection == null
                            || currentDocument == null || currentDocument.id != br.id
                            || currentSection.getDocId() != br.id
                            )
                        restartNodeLoader(br.rootSectionUid);

                    currentDocument = br;
                    // The stored id follows the loaded document, so a later selectDocument(0) with
                    // no document held resumes it.
                    BaseApplication.getDataStore().setCurrentDocId(currentDocument.id);
                }
                else {
                    if (viewRef.get() != null) {
                        viewRef.get().showDocument(null, false);
                    }
                    currentDocument = null;
                    // No row for this document id, so the stored id resets to 0, the value
                    // selectDocument treats as no document.
                    BaseApplication.getDataStore().setCurrentDocId(0);
                }
                break;
            case 32:
                if ( c.getCount() > 0) {
                    // Rows that NodeFactory cannot turn into a node are skipped; an empty cursor
                    // sends nothing to the view.
                    ArrayList nodes = new ArrayList();
                    BaseNode node;
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        node = NodeFactory.fromCursor(c);
                        if (node!=null)
                            nodes.add(node);
                        c.moveToNext();
                    }
                    if (viewRef.get() != null) {
                        viewRef.get().showNodes(nodes);
                    }
                }
                break;
            case 33:
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    BaseNode node = NodeFactory.fromCursor(c);
                    if (node != null) {
                        if (!node.isDisabled()) {
                            BaseApplication.getDataStore().setCurrentNodeId(node.getUid());
                            // The node is cast to SectionNode, and its uid restarts loader 32 for
                            // its nested children.
                            currentSection = (SectionNode)node;
                            if (viewRef.get() != null) {
                                viewRef.get().showNode(currentSection, true);
                            }

                            String nodeId = node.getUid();
                            if (nodeId == null)
                                loaderManager.destroyLoader(32);
                            else {
                                Bundle nextLoad = new Bundle();
                                nextLoad.putString("nodeUid", nodeId);
                                loaderManager.restartLoader(32, nextLoad, this);
                            }
                        } else if (currentSection != null) { //current node shows disabled content, so we have to change to upper level
                            selectNode(currentSection.getUid()); //this should be reloaded since current node is invalid now when disabled flag is set.
                        }
                    }
                } else if (currentSection!=null) {
                    // No row came back for the current section, so selectNode reruns its fallbacks
                    // from the same uid to find another enabled section.
                    selectNode(currentSection.getUid());
                }

                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()){
            case 31:
                if (viewRef.get() != null) {
                    viewRef.get().showDocument(null, false);
                }
                break;
            case 32:
                // The adapter keeps the current section's uid with its cleared list, and
                // notifyDataSetInvalidated drops the displayed rows.
                if (currentSection != null)
                    adapter.setNodes(null, currentSection.getUid());
                else
                    adapter.setNodes(null, null);
                adapter.notifyDataSetInvalidated();
                break;
            case 33:
                if (viewRef.get() != null) {
                    viewRef.get().showNode(null, false);
                }
                break;
        }
    }
}
