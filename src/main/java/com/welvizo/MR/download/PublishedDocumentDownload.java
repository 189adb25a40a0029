/*
 * Installs a published document by running its downloads in a fixed order inside a freshly named
 * folder under the content directory: the document JSON, then the cover, the images archive, the
 * PDF, and any published videos and audio. Each sub-request is held in currentTask and reports
 * through this object's onProgress, which places it within one overall percentage by step. Once
 * the files are in place, the content tree is flattened into node rows and bulk-inserted, and the
 * document record is updated as installed. When result ends with an error, the folder is removed;
 * a run cancelled after a sub-request returns null.
 */
package com.welvizo.MR.download;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.DocumentStore;
import com.welvizo.MR.data.mainprovider.ProviderContract;
import com.welvizo.MR.data.mainprovider.tables.DocumentsContract;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.datamodel.BookRecord;
import com.welvizo.MR.datamodel.NodeFactory;
import com.welvizo.MR.datamodel.nodes.AudioNode;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.datamodel.nodes.ImageNode;
import com.welvizo.MR.datamodel.nodes.VideoNode;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;
import com.welvizo.MR.network.callback.ProgressCallback;
import com.welvizo.MR.network.request.base.BaseRequest;
import com.welvizo.MR.util.FileUtils;

import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as a request the caller can cancel and as the progress callback of every sub-request
 * it starts.
 */
public class PublishedDocumentDownload extends BaseRequest implements ProgressCallback {
	
	private static final String TAG = PublishedDocumentDownload.class.getSimpleName();
	
	/**
	 * The sub-request now running; cancel() forwards to it so that a long download stops too.
	 */
	private BaseRequest currentTask;
	private long documentId;
	private BookRecord document;
	/**
	 * Absolute path of this run's folder, <content dir>/<runId>; every downloaded file goes
	 * beneath it.
	 */
	private String workDir;
	/**
	 * Same folder as workDir, kept so deleteTempDir can remove it; it is null after removal.
	 */
	private File tempDir;
	/**
	 * Random folder name for this run, also prefixed to local media URIs and stored as the
	 * document's contentPathName.
	 */
	private String runId;
	/**
	 * Current phase, from 1 to 8, which onProgress reads to place a sub-request's percentage on
	 * the overall scale.
	 */
	private int step = 0;
	
	public PublishedDocumentDownload(long documentId) {
		progressListener = null;
		callback = null;
		this.documentId = documentId;
	}
	
	/**
	 * Flattens a node and its subtree depth first: the node's row, then each child's subtree in
	 * order. For example, a section with two leaf children yields three rows. Returns null for a
	 * null source or on a JSON error at this level.
	 */
	private ContentValues[]buildNodeValues(JSONObject src, int documentId, String parentUid, int orderInParent) {
		if(src == null)
			return null;
		ContentValues[] result = new ContentValues[]{};
		try {
			BaseNode srcNode = NodeFactory.fromJson(src, documentId, parentUid, orderInParent);
			// Local media URIs are stored relative to the content directory, so for video, audio
			// and image nodes alike "clip.mp4" becomes "<runId>/clip.mp4".
			if(srcNode instanceof VideoNode && "local".equals(((VideoNode)srcNode).getSource())) {
				((VideoNode)srcNode).setUri(runId + "/" + ((VideoNode)srcNode).getUri());                                
			}
			if(srcNode instanceof AudioNode && "local".equals(((AudioNode)srcNode).getSource())) {
				((AudioNode)srcNode).setUri(runId + "/" + ((AudioNode)srcNode).getUri());                                
			}
			if(srcNode instanceof ImageNode && "local".equals(((ImageNode)srcNode).getSource())) {
				((ImageNode)srcNode).setUri(runId + "/" + ((ImageNode)srcNode).getUri());                                
			}
			result = ArrayUtils.add(result, srcNode.asContentValues());
			// children names the JSON array that holds a node's child list. children2 is set only
			// for matcher, whose second list is placed after the first.
			String children = null, children2 = null;
			if(srcNode.getType().equals("multipleChoice") || srcNode.getType().equals("numberedList") || srcNode.getType().equals("regularList") || srcNode.getType().equals("section")) {
				children = "content";
			}
			if(srcNode.getType().equals("imageGallery"))
				children = "images";
			if(srcNode.getType().equals("matcher")) {
				children = "contentA";
				children2 = "contentB";
			}
			// Example: a matcher with three contentA entries and two contentB entries gives orders
			// 0 to 2 and then 3 to 4.
			int firstCount = 0;
			if(children != null && src.has(children) && !src.isNull(children)) {
				JSONArray content = src.getJSONArray(children);
				firstCount = content.length();
				for (int i = 0; i < content.length(); i++) {
					// ArrayUtils.addAll treats a null array as empty, so a child that fails to
					// convert is dropped with its subtree while its siblings are kept; only a
					// failure at this level returns null.
					result = ArrayUtils.addAll(result, buildNodeValues(content.getJSONObject(i), documentId, srcNode.getUid(), i));
				}
			}
			if(children2 != null && src.has(children2) && !src.isNull(children2)) {
				JSONArray content = src.getJSONArray(children2);
				for (int i = 0; i < content.length(); i++) {
					// second list is ordered after the first one
					result = ArrayUtils.addAll(result, buildNodeValues(content.getJSONObject(i), documentId, srcNode.getUid(), i + firstCount));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}
	
	/**
	 * Handles a plain file as well as a folder, and clears tempDir so that a second call does
	 * nothing.
	 */
	private void deleteTempDir() {
		if(tempDir != null && tempDir.exists()) {
			if(tempDir.isDirectory()) {
				FileUtils.deleteRecursively(tempDir);
			} else {
				tempDir.delete();
			}
		}
		tempDir = null;
	}

	/**
	 * Returns a result whose value is the installed BookRecord on success, an error result on
	 * failure, or null when cancelled after a sub-request.
	 */
	@Override
	public final TaskResult execute() {

        TaskResult result = null;

		if(!NetworkSession.getInstance().isNetworkAvailable()) {
            result = new TaskResult(NetworkSession.noConnectionError, null);
        } else {
            // pick a content folder name that is not taken by a stored document
            boolean unique = true;
            // Draws UUIDs until one matches no stored document's content_pname, so the new folder
            // name is not already used by another document.
            while (true) {
                unique = true;
                runId = UUID.randomUUID().toString();
                Cursor tmp = BaseApplication.getAppContext().getContentResolver().query(DocumentsContract.CONTENT_URI, null, "content_pname=?", new String[]{ runId }, null);
                if (tmp.getCount() > 0) unique = false;
                tmp.close();
                if (unique) break;
            }
            workDir = DocumentStore.getContentDir().getAbsolutePath() + "/" + runId;
            FileUtils.createParentDirs(workDir);
            tempDir = new File(workDir);

            // Each step number is set before onProgress(0) so that the listener first sees the
            // step's starting percentage.
            step = 1;
            onProgress(0, null);
            currentTask = new DocumentJsonDownload(this, Long.toString(documentId));
            TaskResult task_result = currentTask.execute();

            // result is still null at this point, so a cancelled run returns null.
            if (isCancelled()) {
                return result;
            }

            JSONObject doc_json = (JSONObject) task_result.value;
            if (doc_json == null) {
                // Gives the result an error even when the request set none, so the caller sees a
                // failure and the final cleanup runs.
                if (task_result.error == null) {
                    task_result.error = new Error();
                }
                result = task_result;
            } else {
                JSONArray published_videos, published_audio;
                try {
                    document = BookRecord.fromJson(doc_json).record;

                    // storageKey is required because every download URL below is built from it.
                    if (document == null || document.storageKey == null)
                        return new TaskResult(NetworkSession.jsonError, null);

                    // Both media arrays are optional; if missing or JSON null they stay null and
                    // their steps are skipped.
                    published_videos = doc_json.has("published_video") && !doc_json.isNull("published_video") ? doc_json.getJSONArray("published_video") : null;
                    published_audio = doc_json.has("published_audio") && !doc_json.isNull("published_audio") ? doc_json.getJSONArray("published_audio") : null;

                } catch (JSONException e) {
                    return new TaskResult(NetworkSession.jsonError, null);
                } catch (NullPointerException npe) {
                    return new TaskResult(NetworkSession.jsonError, null);
                }

                step = 2;
                // The cover goes into the same images folder the archive step targets, and
                // thumbnailFileName later points to this relative path.
                String outPath = workDir + "/images/cover.jpg";
                FileUtils.createParentDirs(outPath);
                File outFile = new File(outPath);
                currentTask = new CoverDownload(this, document.storageKey, outFile);

                onProgress(0, null);
                task_result = currentTask.execute();

                if (isCancelled()) {
                    return result;
                }

                if (task_result.error != null) {
                    result = task_result;
                } else {

                    step = 3;
                    onProgress(0, null);
                    outPath = workDir + "/images";
                    FileUtils.createParentDirs(outPath);
                    outFile = new File(outPath);
                    currentTask = new ImagesArchiveDownload(this, document.storageKey, outFile);
                    task_result = currentTask.execute();

                    if (isCancelled()) {
                        return result;
                    }
                    if (task_result.error != null) {
                        result = task_result;
                    } else {

                        step = 4;
                        onProgress(0, null);
                        outPath = workDir + "/pdf/original.pdf";
                        FileUtils.createParentDirs(outPath);
                        outFile = new File(outPath);
                        currentTask = new PdfDownload(this, document.storageKey, outFile);
                        task_result = currentTask.execute();

                        if (isCancelled()) {
                            return result;
                        }
                        if (task_result.error != null) {
                            result = task_result;
                        } else {
                            step = 5;
                            onProgress(0, null);

                            step = 6;
                            onProgress(0, null);

                            if (isCancelled())
                                return result;

                            if (published_videos != null && published_videos.length() != 0) {

                                String dirPath = workDir + "/video";
                                FileUtils.createParentDirs(dirPath);
                                File dirOut = new File(dirPath);
                                // Videos go to <workDir>/video and audio to <workDir>/audio, one
                                // file per array entry, each named as in the array.
                                currentTask = new VideoDownloadTask(this, document.storageKey, published_videos, dirOut);
                                task_result = currentTask.execute();
                                if (isCancelled())
                                    return result;
                                if (task_result.error != null)
                                    return task_result;
                            }

                            step = 7;
                            onProgress(0, null);

                            if (isCancelled())
                                return result;

                            if (published_audio != null && published_audio.length() != 0) {

                                String dirPath = workDir + "/audio";
                                FileUtils.createParentDirs(dirPath);
                                File dirOut = new File(dirPath);
                                currentTask = new AudioDownloadTask(this, document.storageKey, published_audio, dirOut);
                                task_result = currentTask.execute();

                                if (isCancelled())
                                    return result;
                                if (task_result.error != null)
                                    return task_result;
                            }

                            step = 8;

                            ContentValues[] nodes;
                            try {
                                // The document tree arrives as a JSON string inside the "json"
                                // field and is parsed on its own; a parse error removes the folder
                                // and reports conversionError.
                                JSONObject doc_tree = new JSONObject(doc_json.getString("json"));
                                // Both paths are relative: contentPathName names the run folder
                                // and thumbnailFileName names a file under it.
                                document.contentPathName = runId;
                                document.thumbnailFileName = "images/cover.jpg";
                                // The root has no parent and order 0; rootSectionUid then records
                                // the root's uid.
                                nodes = buildNodeValues(doc_tree, document.id, null, 0);
                                document.rootSectionUid = doc_tree.getString("uid");
                                document.installed = true;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                deleteTempDir();
                                return new TaskResult(NetworkSession.conversionError, null);
                            }

                            if (nodes == null) {
                                deleteTempDir();
                                result = new TaskResult(NetworkSession.conversionError, null);
                            } else {
                                // Collects, for each node row whose inactive flag is nonzero, an
                                // update that sets that flag on the rows with the same uid through
                                // NodesContract.getAllDocsUri.
                                ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                                for (ContentValues node : nodes) {
                                    if (node.containsKey("inactive")) {
                                        int int_value = node.getAsInteger("inactive");
                                        if (int_value != 0) {
                                            batch.add(ContentProviderOperation.newUpdate(NodesContract.getAllDocsUri(node.getAsString("uid")))
                                                    .withValue("inactive", int_value).build());
                                        }
                                    }
                                }
                                BaseApplication.getAppContext().getContentResolver().bulkInsert(NodesContract.getDocUri(document.id), nodes);
                                BaseApplication.getAppContext().getContentResolver().update(DocumentsContract.buildDocumentUri(document.id), document.toContentValues(), null, null);
                                BaseApplication.getAppContext().getContentResolver().update(DocumentsContract.buildDocumentUri(document.id), document.toContentValues(), null, null);

                                // Batch failures are only logged, and the run still returns
                                // success with the document.
                                if (batch.size() > 0) {
                                    try {
                                        BaseApplication.getAppContext().getContentResolver().applyBatch(ProviderContract.AUTHORITY, batch);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    } catch (OperationApplicationException e) {
                                        e.printStackTrace();
                                    }
                                }
                                result = new TaskResult(null, document);
                            }
                        }
                    }
                }
            }
        }

		// A step that failed leaves no files behind.
		if (result != null && result.error != null) {
			deleteTempDir();
		}
		return result;
	}
	
	/**
	 * Example: step 3 at 50% gives (200 + 50) / 7 = 35, and step 7 at 100% gives 700 / 7 = 100.
	 * The arg is not forwarded.
	 */
	@Override
	public final void onProgress(int value, String arg) {
		// each of the 7 steps gets an equal share of the overall progress
		int totalProgress = 100 * (step - 1) + value;
		if(progressListener != null)
			progressListener.onProgress(totalProgress / 7, null);
	}
	
	/**
	 * super.cancel() runs first so that, when the stopped sub-request returns, execute's
	 * isCancelled check already sees the cancellation.
	 */
	@Override
	public final void cancel() {
		super.cancel();
		if(currentTask != null) 
			currentTask.cancel();
	}
	
}
