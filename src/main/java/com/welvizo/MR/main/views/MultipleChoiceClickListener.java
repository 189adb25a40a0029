/*
 * Handles a click on a multiple-choice answer by changing its boolean value, writing that value to
 * the content provider as column I1 and passing it to NetworkSession. Nothing happens when the
 * question is disabled. Multiple select toggles only the clicked answer. Single select sets the
 * clicked answer and clears the others in one provider batch. The owning view is notified after
 * the in-memory values change and before the provider write.
 */
package com.welvizo.MR.main.views;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.view.View;

import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.mainprovider.ProviderContract;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.datamodel.nodes.MultipleChoiceAnswerNode;
import com.welvizo.MR.datamodel.nodes.MultipleChoiceNode;
import com.welvizo.MR.network.NetworkSession;

import java.util.ArrayList;

final class MultipleChoiceClickListener implements View.OnClickListener {
    final MultipleChoiceAnswerView holder;

    MultipleChoiceClickListener(MultipleChoiceAnswerView holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        // Assumes the question entry's node is a MultipleChoiceNode, otherwise the cast throws.
        final MultipleChoiceNode choiceNode = (MultipleChoiceNode) holder.views.question.node;
        if (choiceNode.isDisabled()) {
        } else {
            if (choiceNode.isMultipleSelect()) {
                // Flips the clicked answer, e.g. a checked answer becomes unchecked and an
                // unchecked one becomes checked.
                holder.views.answer.setValue(!holder.views.answer.isValue());
                holder.notifyParent();
                final ContentValues values = new ContentValues();
                values.put("uid", holder.views.answer.getUid());
                values.put("I1", holder.views.answer.isValue());
                // Updates the one row addressed by the answer's uid, with no extra selection.
                BaseApplication.getAppContext().getContentResolver().update(NodesContract.getAllDocsUri(holder.views.answer.getUid()), values, null, null);
                NetworkSession.getInstance().storeNode(holder.views.answer, true, "I1");
            } else {
                // Single select: check the clicked answer, uncheck the others and write all changes in one batch
                final ArrayList<ContentProviderOperation> list = new ArrayList<>();
                // Example: answers A (set), B and C with B clicked gives B true and A false; C is
                // untouched and gets no operation.
                for (int i = 0; i < holder.views.question.nodes.size(); i++) {
                    final MultipleChoiceAnswerNode item = (MultipleChoiceAnswerNode) holder.views.question.nodes.get(i);
                    boolean modified = false;
                    if (item.getUid().equals(holder.views.answer.getUid())) {
                        item.setValue(true);
                        modified = true;
                    } else {
                        if (item.isValue()) {
                            item.setValue(false);
                            modified = true;
                        }
                    }
                    if (modified) {
                        final ContentValues values = new ContentValues();
                        values.put("uid", item.getUid());
                        values.put("I1", item.isValue());
                        list.add(ContentProviderOperation.newUpdate(NodesContract.getAllDocsUri(item.getUid()))
                                .withValues(values)
                                .build());
                        // Each changed answer is passed with false here; the clicked answer is
                        // passed again with true after the batch.
                        NetworkSession.getInstance().storeNode(item, false, "I1");
                    }
                }
                holder.notifyParent();
                try {
                    // All queued updates go to the provider in a single applyBatch call.
                    BaseApplication.getAppContext().getContentResolver().applyBatch(ProviderContract.AUTHORITY, list);
                } catch (RemoteException e) {
                    // A failed batch is only printed and the method carries on, so the in-memory
                    // values stay as set.
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
                NetworkSession.getInstance().storeNode(holder.views.answer, true, "I1");
            }
        }
    }
}
