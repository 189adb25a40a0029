/*
 * Downloads one document and installs it into the local content provider. execute runs a fixed
 * sequence of sub-downloads (document JSON, cover, image archive, PDF, then video and audio when
 * listed) into a directory with a fresh random name under the content directory. The step field
 * records the stage, and onProgress scales each sub-download's progress into one overall figure.
 * After the downloads, convertToContentValues flattens the nested node JSON into rows that replace
 * the document's old node rows, and the document row is rewritten. currentTask holds the running
 * sub-download so that cancel can reach it, and execute returns null once cancellation is seen.
 */
package com.welvizo.MR.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;
import com.welvizo.MR.network.callback.ProgressCallback;
import com.welvizo.MR.network.callback.ResultCallback;
import com.welvizo.MR.network.request.base.BaseRequest;
import com.welvizo.MR.download.AudioDownloadTask;
import com.welvizo.MR.download.CoverDownload;
import com.welvizo.MR.download.DocumentJsonDownload;
import com.welvizo.MR.download.ImagesArchiveDownload;
import com.welvizo.MR.download.PdfDownload;
import com.welvizo.MR.download.VideoDownloadTask;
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
import com.welvizo.MR.util.FileUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to each sub-download it creates, and its onProgress override rescales progress
 * into stages.
 */
public class DocumentDownloadTask extends BaseRequest implements ProgressCallback {

    @SuppressWarnings("unused")
    private static final String TAG = DocumentDownloadTask.class.getSimpleName();

    /**
     * Sub-download now running; cancel forwards to it, and each stage replaces it.
     */
    private BaseRequest currentTask;

    /**
     * Working directory of this download, set in execute; deleteTempDir removes it when node
     * conversion fails.
     */
    private File tempDir;

    /**
     * Stage number from 1 to 8; onProgress uses it to place a sub-download's 0-100 progress within
     * the overall range.
     */
    private int step = 0;

    /**
     * Random UUID used as the document's directory name; it becomes contentPathName and prefixes
     * local media URIs.
     */
    private String tempName;

    private BookRecord document;

    /**
     * Record id of the requested document, sent as a string to DocumentJsonDownload and not used
     * elsewhere.
     */
    private long docId;

    /**
     * Absolute path of the content directory joined with tempName; every stage writes beneath it.
     */
    private String workDir;


    public DocumentDownloadTask(long documentRecordId, ResultCallback callBack,
                                ProgressCallback progressListener) {
        this.progressListener = progressListener;

        callback = callBack;

        docId = documentRecordId;
    }


    /**
     * Flattens a node tree depth first: the node's own row comes first, then each child's rows in
     * order, each child followed directly by its descendants. For example, a section with children
     * A and B, where A has child C, yields section, A (ord 0), C, B (ord 1). Returns null for a
     * null object or when a JSONException is thrown while parsing this subtree.
     */
    private ContentValues[] convertToContentValues(JSONObject jsonObject, int documentId,
                                                   String parentUid, int orderInParent) {
        if (jsonObject == null) {
            return null;
        }

        ContentValues[] values = new ContentValues[0];
        try {
            BaseNode node = NodeFactory.fromJson(jsonObject, documentId, parentUid, orderInParent);

            // Local media URIs arrive relative to the download directory; prefixing tempName makes
            // them relative to the content directory, so "video/a.mp4" becomes
            // "<tempName>/video/a.mp4".
            if (node instanceof VideoNode) {
                if ("local".equals(((VideoNode) node).getSource())) {
                    ((VideoNode) node).setUri(tempName + "/" + ((VideoNode) node).getUri());
                }
            }

            if (node instanceof AudioNode) {
                if ("local".equals(((AudioNode) node).getSource())) {
                    ((AudioNode) node).setUri(tempName + "/" + ((AudioNode) node).getUri());
                }
            }

            if (node instanceof ImageNode) {
                if ("local".equals(((ImageNode) node).getSource())) {
                    ((ImageNode) node).setUri(tempName + "/" + ((ImageNode) node).getUri());
                }
            }

            values = ArrayUtils.add(values, node.asContentValues());

            // The node type selects the JSON array that holds its children; nodes of any other
            // type are stored without children.
            String childKey0 = null;

            if (node.getType().equals("multipleChoice") || node.getType().equals("numberedList") ||
                    node.getType().equals("regularList") || node.getType().equals("section")) {
                childKey0 = "content";
            }

            if (node.getType().equals("imageGallery")) {
                childKey0 = "images";
            }

            String childKey1 = null;

            // A matcher has two child lists; both get this node's uid as parent and share one ord
            // sequence.
            if (node.getType().equals("matcher")) {
                childKey0 = "contentA";
                childKey1 = "contentB";
            }

            int firstCount = 0;
            // A missing key or a JSON null means the node has no children, not an error.
            if (childKey0 != null && jsonObject.has(childKey0) && !jsonObject.isNull(childKey0)) {
                JSONArray childNodesArray = jsonObject.getJSONArray(childKey0);
                firstCount = childNodesArray.length();
                for (int i = 0; i < childNodesArray.length(); i++) {
                    JSONObject childJson = childNodesArray.getJSONObject(i);
                    values = ArrayUtils.addAll(values, convertToContentValues(childJson, documentId, node.getUid(), i));
                }

            }

            if (childKey1 != null && jsonObject.has(childKey1) && !jsonObject.isNull(childKey1)) {
                JSONArray childNodesArray = jsonObject.getJSONArray(childKey1);
                for (int i = 0; i < childNodesArray.length(); i++) {
                    JSONObject childJson = childNodesArray.getJSONObject(i);
                    // Children under contentB are numbered after the contentA children. With 3 of
                    // those, their ord values are 3, 4 and so on.
                    values = ArrayUtils.addAll(values, convertToContentValues(childJson, documentId, node.getUid(), i + firstCount));
                }

            }

        } catch (JSONException e) {
            // A parse failure anywhere in this subtree gives null instead of a partial array.
            e.printStackTrace();
            return null;
        }

        return values;
    }


    /**
     * Deletes the working directory, recursively if it is a directory, and clears the field so
     * that a second call does nothing.
     */
    private void deleteTempDir() {

        if (tempDir != null && tempDir.exists()) {

            if (tempDir.isDirectory()) {
                FileUtils.deleteRecursively(tempDir);
            } else {
                tempDir.delete();
            }

        }

        tempDir = null;
    }

    /**
     * Returns null when cancelled after a stage, a TaskResult with an error on failure, and on
     * success a TaskResult whose value is the updated BookRecord.
     */
    @Override
    public final TaskResult execute() {

        TaskResult result;

        // Without a network nothing is created, and the result is noConnectionError.
        if (!NetworkSession.getInstance().isNetworkAvailable()) {
            result = new TaskResult(NetworkSession.noConnectionError, null);

            return result;
        } else {  //получаем уникальное имя для нового каталога

            boolean contentDirNameIsUnique = true;

            // Draws UUIDs until no document row has it as content_pname, so the new directory
            // cannot be the directory of another stored document.
            do {
                tempName = UUID.randomUUID().toString();

                Cursor cursor = BaseApplication.getAppContext().getContentResolver()
                        .query(DocumentsContract.CONTENT_URI, null,
                                "content_pname=?", new String[]{tempName}, null);

                if (cursor.getCount() > 0) {
                    contentDirNameIsUnique = false;
                }
                cursor.close();

            } while (!contentDirNameIsUnique);

            workDir = DocumentStore.getContentDir().getAbsolutePath() + "/" + tempName;
            FileUtils.createParentDirs(workDir);
            tempDir = new File(workDir);
        }

        step = 1;
        // Stage 1 at 0 percent reports 0 overall.
        onProgress(0, null);

        currentTask = new DocumentJsonDownload(this, Long.toString(docId));
        result = currentTask.execute();

        if (isCancelled()) {
            return null;
        }

        // A missing value counts as failure; if the sub-download set no error, a plain Error is
        // added so that callers checking only error still stop.
        JSONObject documentJson = (JSONObject) result.value;
        if (documentJson == null) {
            if (result.error == null) {
                result.error = new Error();
            }
            return result;
        }

        JSONArray video;
        JSONArray audio;


        try {
            document = BookRecord.fromJson(documentJson).record;
            // Every later download is keyed by storageKey, so a record without one is rejected as
            // jsonError.
            if (document == null || document.storageKey == null) {
                return new TaskResult(NetworkSession.jsonError, null);
            }

            // Absent or null media arrays become null, and their stages are skipped further down.
            if ((documentJson.has("published_video")) && (!documentJson.isNull("published_video"))) {
                video = documentJson.getJSONArray("published_video");
            } else {
                video = null;
            }

            if (documentJson.has("published_audio") && !documentJson.isNull("published_audio")) {
                audio = documentJson.getJSONArray("published_audio");
            } else {
                audio = null;
            }

        } catch (JSONException | NullPointerException e) {
            return new TaskResult(NetworkSession.jsonError, null);
        }


        step = 2;

        // The cover is saved as images/cover.jpg, the same relative path later stored as
        // thumbnailFileName.
        String tempImageDirString = workDir + "/images/cover.jpg";
        FileUtils.createParentDirs(tempImageDirString);
        File tempImageDir = new File(tempImageDirString);

        currentTask = new CoverDownload(this, document.storageKey, tempImageDir);
        onProgress(0, null);

        result = currentTask.execute();

        if (isCancelled()) {
            return null;
        }
        if (result.error != null) {
            return result;
        }


        step = 3; // Скачиваем картинки
        onProgress(0, null);


        tempImageDirString = workDir + "/images";
        FileUtils.createParentDirs(tempImageDirString);
        tempImageDir = new File(tempImageDirString);

        // The image archive targets the same images directory as the cover.
        currentTask = new ImagesArchiveDownload(this, document.storageKey, tempImageDir);
        result = currentTask.execute();

        if (isCancelled()) {
            return null;
        }
        if (result.error != null) {
            return result;
        }


        step = 4; // Скачиваем PDF
        onProgress(0, null);


        String tempPdfDirString = workDir + "/pdf/original.pdf";
        FileUtils.createParentDirs(tempPdfDirString);
        File tempPdfDir = new File(tempPdfDirString);

        currentTask = new PdfDownload(this, document.storageKey, tempPdfDir);
        result = currentTask.execute();

        if (isCancelled()) {
            return null;
        }

        if (result.error != null) {
            return result;
        }


        // Stage 5 does no work; it only moves the progress, to 57 here (400 / 7) and to 71 at
        // stage 6 (500 / 7).
        step = 5;
        onProgress(0, null);


        step = 6; //Скачиваем видео
        onProgress(0, null);

        if (isCancelled()) {
            return null;
        }

        // The video stage runs only for a non-empty array; otherwise progress moves straight to
        // stage 7.
        if (video != null && video.length() != 0) {

            String tempVideoDirString = workDir + "/video";
            FileUtils.createParentDirs(tempVideoDirString);
            File tempVideoDir = new File(tempVideoDirString);

            currentTask = new VideoDownloadTask(this, document.storageKey, video, tempVideoDir);
            result = currentTask.execute();

            if (isCancelled()) {
                return null;
            }

            if (result.error != null) {
                return result;
            }
        }


        step = 7;  //Скачиваем аудио
        onProgress(0, null);

        if (isCancelled()) {
            return null;
        }

        if (audio != null && audio.length() != 0) {

            String tempAudioDirString = workDir + "/audio";
            FileUtils.createParentDirs(tempAudioDirString);
            File tempAudioDir = new File(tempAudioDirString);

            currentTask = new AudioDownloadTask(this, document.storageKey, audio, tempAudioDir);
            result = currentTask.execute();

            if (isCancelled()) {
                return null;
            }

            if (result.error != null) {
                return result;
            }
        }

        step = 8; // Всё скачали, теперь надо преобразовать данные в ContentValues

        ContentValues[] values;
        try {
            // The node tree is stored as a JSON string in the "json" field and is parsed apart
            // from the outer object.
            JSONObject json = new JSONObject(documentJson.getString("json"));

            document.contentPathName = tempName;
            document.thumbnailFileName = "images/cover.jpg";

            // The root node has no parent uid and ord 0.
            values = convertToContentValues(json, document.id, null, 0);

            // The root node's uid is saved as rootSectionUid.
            document.rootSectionUid = json.getString("uid");
            document.installed = true;
        } catch (JSONException e) {
            e.printStackTrace();
            deleteTempDir();
            return new TaskResult(NetworkSession.conversionError, null);
        }

        if (values == null) {
            deleteTempDir();
            result = new TaskResult(NetworkSession.conversionError, null);
        } else {

            // Inactive flags are collected as separate updates keyed by node uid and applied only
            // after the node rows are inserted below.
            ArrayList<ContentProviderOperation> list = new ArrayList<>();

            for (ContentValues v : values) {

                if (v.containsKey("inactive")) { //если нода помечена как неактивная

                    int state = v.getAsInteger("inactive");
                    if (state != 0) {

                        list.add(ContentProviderOperation
                                .newUpdate(NodesContract.getAllDocsUri(
                                        v.getAsString("uid")))   //то проставляем флаг в таблице контента
                                .withValue("inactive", state)
                                .build());

                    }
                }

            }


            // The stored row is read before it is overwritten so that the previous content
            // directory can be found; the code expects the row to exist.
            Cursor cursor1 = BaseApplication.getAppContext().getContentResolver().query(
                    DocumentsContract.buildDocumentUri(document.id),
                    null, null, null, null);
            cursor1.moveToFirst();
            BookRecord documentInDb = BookRecord.fromCursor(cursor1).record;
            cursor1.close();

            // A document never installed has no old directory.
            if (StringUtils.isNotEmpty(documentInDb.contentPathName)) {
                FileUtils.deleteRecursively(new File(DocumentStore.getContentDir(), documentInDb.contentPathName));
            }
            // All node rows of the document are deleted and the new rows inserted, so the node
            // table holds only this download's tree.
            BaseApplication.getAppContext().getContentResolver().delete(
                    NodesContract.getDocUri(document.id), null, null);
            BaseApplication.getAppContext().getContentResolver().bulkInsert(
                    NodesContract.getDocUri(document.id), values);
            // The row is saved with installed false and straight after with installed true; both
            // writes carry the same other fields.
            document.installed = false;

            BaseApplication.getAppContext().getContentResolver().update(
                    DocumentsContract.buildDocumentUri(document.id),
                    document.toContentValues(), null, null);

            document.installed = true;

            BaseApplication.getAppContext().getContentResolver().update(
                    DocumentsContract.buildDocumentUri(document.id),
                    document.toContentValues(), null, null);


            // Errors from the batch are only printed; the task still reports success.
            if (list.size() > 0) {
                try {
                    BaseApplication.getAppContext().getContentResolver().applyBatch(
                            ProviderContract.AUTHORITY, list);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }

            result = new TaskResult(null, document);
        }

        return result;

    }

    /**
     * Maps stage progress to overall progress with integer division: stage 3 at 50 gives (200 +
     * 50) / 7 = 35, and stage 7 at 100 gives 100. The reason is dropped and null forwarded.
     */
    @Override
    public final void onProgress(int progress, String reason) {

        progress = (((step - 1) * 100 + progress) / 7);
        if (progressListener != null) {
            progressListener.onProgress(progress, null);
        }

    }


    /**
     * Marks this task cancelled, then cancels the running sub-download; execute checks isCancelled
     * after each stage and returns null.
     */
    @Override
    public final void cancel() {
        super.cancel();
        if (currentTask != null) {
            currentTask.cancel();
        }

    }

}
