/*
 * Serves the nodes table for the main content provider. Each DocumentOperations method matches the
 * URI against the static URI_MATCHER, then adds the document id or uid taken from the path to the
 * caller's selection. It runs the SQL on the database passed in, then notifies observers of the
 * nodes URI and of the narrower URIs that changed. The two nested patterns walk parent links
 * breadth-first through queryNodesTree, while the nearest-new and top-enabled patterns rewrite
 * themselves into plain calls back into query. An update that carries the inactive column is
 * followed by setInactive, which recomputes disabled for that node and pushes it down the tree
 * through propagateDisabled.
 */
package com.welvizo.MR.data.mainprovider.tables;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.welvizo.MR.data.mainprovider.Provider;
import com.welvizo.MR.datamodel.NodeFactory;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.datamodel.nodes.SectionNode;
import com.welvizo.MR.util.FileUtils;
import com.welvizo.MR.util.UriSegments;

import java.util.HashSet;
import java.util.Set;

public class NodesProvider implements DocumentOperations
{
    private static final String TAG = NodesProvider.class.getSimpleName();

    /**
     * Used only to reach the ContentResolver, both for sending change notifications and for
     * registering cursors to receive them.
     */
    private Context context;

    /**
     * Built once for the class. Each pattern maps to one of the int codes declared at the bottom,
     * and a URI matching none of them yields NO_MATCH, which lands in each operation's default
     * branch.
     */
    protected static final UriMatcher URI_MATCHER;
    static
    {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(NodesContract.CONTENT_URI.getAuthority(), NodesContract.CONTENT_URI.getPath(), NodesProvider.NODES_DIR);
        // One node addressed by uid alone, in whatever document it belongs to.
        URI_MATCHER.addURI(NodesContract.ALLDOCS_URI.getAuthority(), NodesContract.ALLDOCS_URI.getPath(), NodesProvider.NODES_ITEM);
        URI_MATCHER.addURI(NodesContract.NESTED_URI.getAuthority(), NodesContract.NESTED_URI.getPath(), NodesProvider.NODES_NESTED);

        // All nodes of one document, chosen by the numeric id in the path.
        URI_MATCHER.addURI(NodesContract.DOC_URI.getAuthority(), NodesContract.DOC_URI.getPath(), NodesProvider.NODES_IN_DOC_DIR);
        URI_MATCHER.addURI(NodesContract.DOC_NODE_URI.getAuthority(), NodesContract.DOC_NODE_URI.getPath(),
                NodesProvider.NODES_IN_DOC_ITEM);
        // A subtree whose root is given by uid. The document id in this path is used only for the
        // notification URI.
        URI_MATCHER.addURI(NodesContract.DOC_NODE_NESTED_URI.getAuthority(),
                NodesContract.DOC_NODE_NESTED_URI.getPath(),
                NodesProvider.NODES_DEEP_INLINE);
        URI_MATCHER.addURI(NodesContract.NEAREST_NEW_URI.getAuthority(),
                NodesContract.NEAREST_NEW_URI.getPath(),
                NodesProvider.NODES_ITEM_NEAREST_NEW);
        URI_MATCHER.addURI(NodesContract.TOP_ENABLED_URI.getAuthority(),
                NodesContract.TOP_ENABLED_URI.getPath(),
                NodesProvider.NODES_TOP_ENABLED);
    }

    public NodesProvider(final Context context)
    {
        this.context = context;
    }

    /**
     * Returns every row whose parent is the root uid or a descendant reachable through expandable
     * nodes, ANDed with the caller's selection. Each pass of the loop issues one query for the
     * children of the uids found in the previous pass. A child is expanded only when it is
     * visible, has a type, and is either a container type or a section with I1 > 0. Children that
     * are not expanded still appear in the result, because their parent is in the set. Only their
     * own children are left out.
     */
    private static Cursor queryNodesTree(final String[] projection,
                                         final String selection,
                                         final String[] selectionArgs,
                                         final String sortOrder,
                                         final String path,
                                         final SQLiteDatabase db)
    {
        // Caps the number of passes. Uids already expanded are not removed from cache, so a parent
        // cycle among containers refills cache on every pass and ends only at this cap.
        int MAX_DEPTH = 1000;

        String[] where;
        String[] args;

        Set<String> nested = new HashSet<String>();
        // cache holds the uids whose children the next pass fetches. nested gathers every uid ever
        // put in cache, the root included, and becomes the parent filter of the final query.
        Set<String> cache = new HashSet<String>();
        cache.add(path);

        Cursor scans;
        int depth = 0;

        // индексы нужных колонок
        int typeIx = -1;
        // Column indexes are looked up on the first row seen and reused on later passes. This
        // works because every scan reads the same table with a null projection, so the column
        // layout never changes.
        int invisibleIx = -1;
        int uidIx = -1;
        int I1Ix = -1;
        int I3Ix = -1;

        Boolean isInvisible;
        String nodeType;
        boolean I1;
        int I3;

        // Container types whose children are always searched, whatever their other flags.
        Set<String> types_with_subs = new HashSet<String>();
        types_with_subs.add("imageGallery");
        types_with_subs.add("matcher");
        types_with_subs.add("multipleChoice");
        types_with_subs.add("numberedList");
        types_with_subs.add("regularList");

        // The root enters nested before any pass, so its direct children are returned even when
        // none of them is expanded. A root with no children yields an empty cursor.
        nested.addAll(cache);

        // пока глубина не перешла за предел либо контейнер не зациклился следует прогрузить
        while (depth < MAX_DEPTH &&
                cache.size() > 0)
        {
            // Worked example: root R has a visible regularList L and a section S with I1 = 0. Pass
            // 1 adds L only. Pass 2 finds L's children, none of them containers, so cache ends up
            // empty and the loop stops. The final query then selects parent R or L, which returns
            // S but not S's children.
            depth += 1;
            // цикл по идентификаторам родительских элементов
            where = new String[cache.size()];
            args = new String[cache.size()];
            int i_path = 0;
            for (String term : cache)
            {
                where[i_path] = NodesContract.Columns.PARENT + "=?";
                args[i_path] = term;
                i_path += 1;
            }

            // сгенерировали путь поиска детей и запросили список элементов
            String scans_where = FileUtils.orSelection(null, where);
            // A null projection returns all columns, so type, invisible, uid and the I-columns are
            // all available no matter what the caller later asks for.
            scans = db.query("nodes", null,
                    scans_where,
                    args,
                    null, null, null);

            // очищаем кэш временного результата
            cache.clear();

            // если что-то нашлось
            if (scans != null && scans.getCount() > 0)
            {
                // cache was cleared just above, before reading, so the same set can collect the
                // uids for the next pass while this cursor is read.
                scans.moveToFirst();

                // если не достигли конца
                while (!scans.isAfterLast())
                {
                    // за один проход выудим нужные поля
                    if(typeIx < 0)
                    {
                        typeIx = scans.getColumnIndex(NodesContract.Columns.TYPE);
                    }
                    if(invisibleIx < 0)
                    {
                        invisibleIx = scans.getColumnIndex(NodesContract.Columns.INVISIBLE);
                    }
                    if (uidIx < 0)
                    {
                        uidIx = scans.getColumnIndex(NodesContract.Columns.UID);
                    }

                    // SQLite cursors return 0 from getInt for a NULL value, so a row whose
                    // invisible column is NULL counts as visible. Invisible rows are only kept
                    // from being expanded; the final query still returns them unless the caller
                    // filters them out.
                    isInvisible = scans.getInt(invisibleIx) > 0;
                    if(isInvisible)
                    {
                        scans.moveToNext();
                        continue;
                    }
                    nodeType = scans.getString(typeIx);
                    if (nodeType == null)
                    {
                        scans.moveToNext();
                        continue;
                    }

                    // раз не прошли стоп-условие повторения, то можно продолжить

                    // если нашли контейнер - то его детей следует поискать!
                    if (types_with_subs.contains(nodeType))
                    {
                        // A node can be added by only one of the two branches, because "section"
                        // is not in the container set. A uid reached twice is absorbed by the set.
                        cache.add(scans.getString(uidIx));
                    }
                    // если нашли секцию
                    if (nodeType.equals("section"))
                    {
                        if(I1Ix < 0)
                        {
                            I1Ix = scans.getColumnIndex(NodesContract.Columns.I1);
                        }
                        if(I3Ix < 0) {
                            I3Ix = scans.getColumnIndex(NodesContract.Columns.I3);
                        }
                        // For sections, I1 > 0 decides whether their children are searched. I3 is
                        // read here but plays no part in the result.
                        I1 = scans.getInt(I1Ix) > 0;
                        I3 = scans.getInt(I3Ix);
                        // и у неё выставлен флаг I1 - её детей тоже следует поискать
                        if (I1)
                        {
                            cache.add(scans.getString(uidIx));
                        }
                    }

                    scans.moveToNext();
                }
            }
            // The cursor is closed on every pass, including when it came back empty.
            if (scans != null) scans.close();

            // сохраняем записи
            nested.addAll(cache);
        }

        // Reaching the cap fails the whole query instead of returning a partial tree.
        if (depth >= MAX_DEPTH)
            throw new UnsupportedOperationException("Error! Too deep!");

        where = new String[nested.size()];
        args = new String[nested.size()];
        int i_nest = 0;
        for (String s : nested)
        {
            where[i_nest] = NodesContract.Columns.PARENT + "=?";
            args[i_nest] = s;
            i_nest += 1;
        }
        String t = FileUtils.orSelection(null, where);
        String result_selection = FileUtils.andSelection(selection, t);
        // The caller's args come before the uid args, so they must line up with the clause order
        // that andSelection produces from selection and then t.
        String[] result_selection_args = FileUtils.mergeArrays(selectionArgs, args);

        Cursor result = db.query("nodes",
                projection, result_selection, result_selection_args,
                null, null, sortOrder);

        return result;
    }

    /**
     * Walks upward from uid through parent links until it meets a node that NodeFactory turns into
     * a SectionNode whose isNested() is false, and returns that node's uid. The start node itself
     * counts as a candidate. The result is null when uid is null, when a uid has no row, when
     * NodeFactory returns null, or when the top is reached without a match. Example: item X has
     * parent S1, a nested section, whose parent is S0, a section that is not nested. The walk
     * checks X, then S1, then S0 and returns "S0".
     */
    private static String findNearestSectionUid(final String uid,
                                                final SQLiteDatabase db)
    {
        String nearest = null;
        if (uid != null)
        {
            String currentUid = uid;
            do
            {
                Cursor cursor = db.query("nodes",
                        null,
                        NodesContract.Columns.UID + "=?",
                        FileUtils.mergeArrays((String[]) null, currentUid),
                        null, null, null);
                // Only the first matching row is read. A missing row ends the walk with no result,
                // even partway up the tree.
                if(cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    BaseNode nearestNode = NodeFactory.fromCursor(cursor);
                    cursor.close();
                    if (nearestNode == null)
                        break;

                    // A node is skipped, and its parent tried next, when it is not a section or is
                    // a nested section.
                    if (!(nearestNode instanceof SectionNode) ||
                            ((SectionNode)nearestNode).isNested())
                    {
                        // не подошел - двигаемся выше
                        if(nearestNode.getParent() != null)
                        {
                            currentUid = nearestNode.getParent();
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        // первый же попавшийся родитель - секция и он подошёл
                        nearest = currentUid;
                        break;
                    }
                }
                else
                {
                    cursor.close();
                    break;
                }
            }
            while (true);
        }

        return nearest;
    }

    /**
     * Sets disabled on the node uid according to inactiveMode, then pushes the same value to its
     * descendants. Mode 0 copies the parent's disabled flag, mode 1 enables the node, mode 2
     * disables it, and any other value enables it. Example: with mode 0 and a parent whose
     * disabled is 1, the node gets disabled = 1 and so do its active descendants.
     */
    private static void setInactive(final SQLiteDatabase db,
                             final String uid,
                             final int inactiveMode)
    {
        boolean markAsDisabled = false;
        // если пришла установка активного/неактивного состояния
        switch (inactiveMode)
        {
            case 0:
                // автоматический, условный режим с анализом родителя
                Cursor c = db.rawQuery(
                        "SELECT p." + NodesContract.Columns.DISABLED + " FROM " + "nodes" + " p, " + "nodes" + " c " +
                                " WHERE p." + NodesContract.Columns.UID + " = c." + NodesContract.Columns.PARENT +
                                " AND c." + NodesContract.Columns.UID + " = ?",
                        new String[]{uid});
                // The self-join returns the parent's row for node uid. A node with no parent, or
                // whose parent row is missing, yields no row, so markAsDisabled stays false and
                // the node is enabled.
                if(c.getCount() > 0)
                {
                    c.moveToFirst();
                    markAsDisabled = c.getInt(c.getColumnIndex(NodesContract.Columns.DISABLED)) > 0;
                }
                c.close();
                break;
            case 1:
                markAsDisabled = false;
                break;
            case 2:
                markAsDisabled = true;
                break;
            default:
                markAsDisabled = false;
                break;
        }

        // The node is updated by uid alone, with no document filter.
        ContentValues values = new ContentValues();
        values.put(NodesContract.Columns.DISABLED, (markAsDisabled ? 1 : 0));
        final String where = NodesContract.Columns.UID + "=?";
        db.update("nodes", values, where, new String[]{uid});

        propagateDisabled(db, markAsDisabled, 0, uid);
    }

    /**
     * Works level by level. Each pass finds the children of the current uids that have inactive =
     * 0 and a disabled value different from the target, writes the target into them, and continues
     * from those children. Children with inactive other than 0 are neither updated nor descended
     * into, so their subtrees keep their own state. A child that already holds the target is also
     * not descended into, even if its own children differ. Because of that filter, a parent cycle
     * stops once every node in it holds the value.
     */
    private static void propagateDisabled(final SQLiteDatabase db,
                                           final boolean disabled,
                                           final int depth,
                                           final String... uids)
    {
        int MAX_DEPTH = 1000;

        Cursor cursor;

        String[] uids2;

        String[] where;

        // рекурсивно распространяет свойство disabled от узлов с указанным uid
        String[] uidsToProcess = uids;
        int currentDepth = depth;
        while (uidsToProcess != null &&
               uidsToProcess.length != 0)
        {
            where = new String[uidsToProcess.length];
            for (int j = 0; j < uidsToProcess.length; j++)
            {
                where[j] = NodesContract.Columns.PARENT + "=?";
            }
            String t = FileUtils.orSelection(null, where);
            // Three clauses are combined: any of the parent placeholders, inactive = ?, and
            // disabled <> ?.
            String where_childs = FileUtils.andSelection(t, NodesContract.Columns.INACTIVE + "=?", NodesContract.Columns.DISABLED + "<>?");
            // The arguments follow the clause order: one uid per parent placeholder, then "0" for
            // inactive, then the target as "1" or "0". Example: two uids with the target disabled
            // gives [u1, u2, "0", "1"].
            String[] where_childs_args = FileUtils.mergeArrays(uidsToProcess, "0", (disabled ? "1" : "0"));
            cursor = db.query("nodes",
                    null,
                    where_childs,
                    where_childs_args,
                    null, null, null);
            if (cursor.getCount() > 0)
            {
                // The array is sized by getCount, so every row fills exactly one slot.
                uids2 = new String[cursor.getCount()];
                cursor.moveToFirst();
                int i2 = 0;
                while (!cursor.isAfterLast())
                {
                    uids2[i2] = cursor.getString(cursor.getColumnIndex(NodesContract.Columns.UID));
                    cursor.moveToNext();
                    i2 += 1;
                }
            }
            else
            {
                uids2 = null;
            }

            cursor.close();
            if (uids2 == null || uids2.length == 0)
                break;

            // обновляем disabled у найденных дочерних узлов

            where = new String[uids2.length];
            for (int j = 0; j < uids2.length; j++)
            {
                where[j] = NodesContract.Columns.UID + "=?";
            }

            ContentValues values = new ContentValues();
            // SQLite bindings store a Boolean as 1 or 0, which matches the int that setInactive
            // writes for the node itself.
            values.put(NodesContract.Columns.DISABLED, disabled);
            // uids2 serves both as the list of rows to update and as the arguments for the OR of
            // uid placeholders, so the two stay the same length.
            db.update("nodes", values,
                    FileUtils.orSelection(null, where), uids2);

            // переносим кэш на следующий виток для обработки
            uidsToProcess = uids2;

            // currentDepth counts passes starting from the depth argument. Past the cap the call
            // fails, and rows already updated in earlier passes keep their new value unless a
            // transaction around the call undoes them.
            if (currentDepth >= MAX_DEPTH)
                throw new UnsupportedOperationException("Error! Too deep!");
            currentDepth += 1;
        }
    }

    /**
     * Each pattern narrows the caller's selection with the ids in its path. The whole-table URI
     * adds nothing, the document URI adds doc_id, the in-document node URI adds uid and doc_id,
     * and the alldocs URI adds uid only. Notifications are sent only when at least one row
     * changed. When the values contain inactive, setInactive then rewrites disabled for that node.
     * Any disabled value sent in the same update is therefore replaced by the value setInactive
     * computes.
     */
    @Override
    public final int update(final Uri uri, final ContentValues values, final String selection,
                            final String[] selectionArgs,
                            final SQLiteDatabase db)
    {
        int result = 0;
        switch (URI_MATCHER.match(uri))
        {
            case NODES_DIR:
                result = db.update("nodes", values,
                        selection,
                        selectionArgs);
                if (result > 0)
                {
                    // изменение каких-либо элементов приведет к тому, что уведомления о том,
                    // что каким-то документам изменились узлы должны отправлятся
                    this.context.getContentResolver().notifyChange(NodesContract.CONTENT_URI, null);
                }
                break;

            case NODES_IN_DOC_DIR:
                long docId = UriSegments.getLongSegment(uri, NodesContract.DOC_URI);
                // The document id is bound as a string argument, matching how the other methods
                // bind it.
                result = db.update("nodes", values,
                        FileUtils.andSelection(selection, NodesContract.Columns.DOC + "=?"),
                        FileUtils.mergeArrays(selectionArgs, Long.toString(docId)));
                if (result > 0)
                {
                    this.context.getContentResolver().notifyChange(NodesContract.CONTENT_URI, null);
                    this.context.getContentResolver().notifyChange(NodesContract.DOC_URI, null);
                }
                break;

            case NODES_IN_DOC_ITEM:
                String nodeUID = UriSegments.getStringSegment(uri, NodesContract.DOC_NODE_URI);
                docId = UriSegments.getLongSegment(uri, NodesContract.DOC_NODE_URI);
                result = db.update("nodes",
                        values,
                        FileUtils.andSelection(selection, NodesContract.Columns.UID+"=?", NodesContract.Columns.DOC+"=?"),
                        FileUtils.mergeArrays(selectionArgs, nodeUID, Long.toString(docId)));
                if (result > 0)
                {
                    // Runs only after the row update succeeded, so the inactive value is already
                    // stored when disabled is derived from it.
                    if (values.containsKey(NodesContract.Columns.INACTIVE))
                    {
                        setInactive(db, nodeUID, values.getAsInteger(NodesContract.Columns.INACTIVE));
                    }

                    this.context.getContentResolver().notifyChange(NodesContract.CONTENT_URI, null);
                    this.context.getContentResolver().notifyChange(NodesContract.DOC_URI, null);
                    // рассылаем уведомление о том, что данный узел в документе изменился
                    this.context.getContentResolver().notifyChange(uri, null);
                }
                break;

            case NODES_ITEM:
                // The uid is the only path segment, so this update can touch the node in any
                // document.
                String path = UriSegments.getStringSegment(uri, NodesContract.ALLDOCS_URI);
                result = db.update("nodes",
                        values,
                        FileUtils.andSelection(selection, NodesContract.Columns.UID+"=?"),
                        FileUtils.mergeArrays(selectionArgs, path));
                if (result > 0)
                {
                    if (values.containsKey(NodesContract.Columns.INACTIVE))
                    {
                        setInactive(db, path, values.getAsInteger(NodesContract.Columns.INACTIVE));
                    }

                    this.context.getContentResolver().notifyChange(NodesContract.CONTENT_URI, null);
                    this.context.getContentResolver().notifyChange(uri, null);
                }
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return result;
    }

    /**
     * Notifications are sent only when some row was deleted. Both single-node patterns delete by
     * uid alone and do not use the caller's selection. In the in-document node case, docId only
     * serves to build the document notification URI.
     */
    @Override
    public final int delete(final Uri uri,
                            final String selection, final String[] selectionArgs,
                            final SQLiteDatabase db)
    {
        int delete = 0;
        switch (URI_MATCHER.match(uri))
        {
            case NODES_DIR:
                delete = db.delete("nodes",
                        selection,
                        selectionArgs);
                if (delete != 0)
                {
                    this.context.getContentResolver().notifyChange(NodesContract.CONTENT_URI, null);
                }
                break;

            case NODES_IN_DOC_DIR:
                long docId = UriSegments.getLongSegment(uri, NodesContract.DOC_URI);
                delete = db.delete("nodes",
                        FileUtils.andSelection(selection, NodesContract.Columns.DOC + "=?"),
                        FileUtils.mergeArrays(selectionArgs, Long.toString(docId)));
                if (delete != 0)
                {
                    this.context.getContentResolver().notifyChange(NodesContract.CONTENT_URI, null);
                    this.context.getContentResolver().notifyChange(uri, null);
                }
                break;

            case NODES_ITEM:
                String path = UriSegments.getStringSegment(uri, NodesContract.ALLDOCS_URI);
                // Every row whose uid equals the path segment is deleted, whatever its document.
                delete = db.delete("nodes", NodesContract.Columns.UID + " =? ", new String[]{path});
                if (delete != 0)
                {
                    this.context.getContentResolver().notifyChange(NodesContract.CONTENT_URI, null);
                    this.context.getContentResolver().notifyChange(uri, null);
                }
                break;

            case NODES_IN_DOC_ITEM:
                String nodeUID = UriSegments.getStringSegment(uri, NodesContract.DOC_NODE_URI);
                docId = UriSegments.getLongSegment(uri, NodesContract.DOC_NODE_URI);
                delete = db.delete("nodes",
                        NodesContract.Columns.UID + " =? ",
                        new String[]{nodeUID});
                if (delete != 0)
                {
                    this.context.getContentResolver().notifyChange(NodesContract.CONTENT_URI, null);
                    this.context.getContentResolver().notifyChange(NodesContract.getDocUri(docId), null);
                    this.context.getContentResolver().notifyChange(uri, null);
                }
                break;

            default:
                throw new UnsupportedOperationException("Unsupported uri: " + uri);
        }
        return delete;
    }

    /**
     * Both patterns insert the same way. Provider.insertRows is not given the document id, so
     * under the document URI each row must already carry doc_id, and the URI only widens the
     * notification. The column set comes from the first element, so every row needs the same keys,
     * and an empty array fails on values[0].
     */
    @Override
    public final int bulkInsert(final Uri uri, final ContentValues[] values, final SQLiteDatabase db)
    {
        int inserted;
        switch (URI_MATCHER.match(uri))
        {
            case NODES_DIR:
                inserted = Provider.insertRows("nodes", values[0].keySet(), values, db);
                if (inserted > 0)
                {
                    this.context.getContentResolver().notifyChange(NodesContract.CONTENT_URI, null);
                }
                break;

            case NODES_IN_DOC_DIR:
                inserted = Provider.insertRows("nodes", values[0].keySet(), values, db);
                if (inserted > 0)
                {
                    this.context.getContentResolver().notifyChange(NodesContract.CONTENT_URI, null);
                    this.context.getContentResolver().notifyChange(uri, null);
                }
                break;

            default:
                throw new UnsupportedOperationException("unsupported uri: " + uri);

        }
        return inserted;
    }

    /**
     * Most patterns run one query on the nodes table, built from the caller's selection plus the
     * path ids. The two tree patterns go through queryNodesTree, and two patterns call query again
     * with a rewritten URI. Each cursor is registered for change notifications on a URI chosen per
     * pattern, so writes that notify that URI make the cursor refresh.
     */
    @Override
    public final Cursor query(final Uri uri, final String[] projection,
                              final String selection, final String[] selectionArgs,
                              final String sortOrder, final SQLiteDatabase db)
    {
        Cursor cursor;
        switch (URI_MATCHER.match(uri))
        {
            case NODES_DIR:
                cursor = db.query("nodes",
                        projection,
                        selection,
                        selectionArgs,
                        null, null, sortOrder);
                // Registers on the request URI itself. Writes that notify the nodes root also
                // reach this cursor.
                cursor.setNotificationUri(this.context.getContentResolver(), uri);
                break;

            case NODES_IN_DOC_DIR:
                long docId = UriSegments.getLongSegment(uri, NodesContract.DOC_URI);
                cursor = db.query("nodes",
                        projection,
                        FileUtils.andSelection(selection, NodesContract.Columns.DOC + "=?"),
                        FileUtils.mergeArrays(selectionArgs, Long.toString(docId)),
                        null, null, sortOrder);
                cursor.setNotificationUri(this.context.getContentResolver(), uri);
                break;

            case NODES_IN_DOC_ITEM:
                docId = UriSegments.getLongSegment(uri, NodesContract.DOC_NODE_URI);
                String nodeUid = UriSegments.getStringSegment(uri, NodesContract.DOC_NODE_URI);
                cursor = db.query("nodes",
                        projection,
                        FileUtils.andSelection(selection, NodesContract.Columns.DOC + "=?", NodesContract.Columns.UID + "=?"),
                        FileUtils.mergeArrays(selectionArgs, Long.toString(docId), nodeUid),
                        null, null, sortOrder);
                cursor.setNotificationUri(this.context.getContentResolver(), uri);
                break;

            case NODES_ITEM:
                final String path = UriSegments.getStringSegment(uri, NodesContract.ALLDOCS_URI);
                cursor = db.query("nodes",
                        projection,
                        NodesContract.Columns.UID + " =?",
                        new String[]{path},
                        null, null, sortOrder);
                // A single node by uid is registered on the nodes root, not on its own URI, so any
                // nodes change refreshes it.
                cursor.setNotificationUri(this.context.getContentResolver(), NodesContract.CONTENT_URI);
                break;

            case NODES_DEEP_INLINE:
                docId = UriSegments.getLongSegment(uri, NodesContract.DOC_NODE_NESTED_URI);
                nodeUid = UriSegments.getStringSegment(uri, NodesContract.DOC_NODE_NESTED_URI);
                // The subtree is not limited to the path's document; only the caller's selection
                // can narrow it.
                cursor = queryNodesTree(projection, selection, selectionArgs, sortOrder, nodeUid, db);
                cursor.setNotificationUri(this.context.getContentResolver(), NodesContract.getDocUri(docId));
                break;

            case NODES_NESTED:
                final String treeRoot = UriSegments.getStringSegment(uri, NodesContract.NESTED_URI);
                cursor = queryNodesTree(projection, selection, selectionArgs, sortOrder, treeRoot, db);
                cursor.setNotificationUri(this.context.getContentResolver(), NodesContract.CONTENT_URI);
                break;

            case NODES_ITEM_NEAREST_NEW:
                // ищем ближайшую невложенную секцию среди узла и его родителей
                final String currentUid = UriSegments.getStringSegment(uri, NodesContract.NEAREST_NEW_URI);
                String nearestSectionUid = findNearestSectionUid(currentUid, db);
                // Re-enters query through the alldocs pattern, so the result is the single row of
                // the nearest section that is not nested, or no row if none exists.
                cursor = query(NodesContract.getAllDocsUri(nearestSectionUid), projection, selection, selectionArgs, sortOrder, db);
                break;

            case NODES_TOP_ENABLED:
                // Keeps enabled section rows only. disabled=0 is written inline, so only "section"
                // is appended to the arguments.
                String selection2 = FileUtils.andSelection(selection, NodesContract.Columns.DISABLED + "=0", NodesContract.Columns.TYPE+"=?");
                String[] selectionArgs2 = FileUtils.mergeArrays(selectionArgs, "section");
                // Sorts by I4 first, and the caller's order breaks ties. For example, a sortOrder
                // of "uid DESC" becomes "I4 ASC, uid DESC".
                String sortOrder2 = NodesContract.Columns.I4 + " ASC" + (sortOrder != null ? ", " + sortOrder : "");
                cursor = query(NodesContract.CONTENT_URI, projection, selection2, selectionArgs2, sortOrder2, db);
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return cursor;
    }

    /**
     * Inserts a single row and answers with a URI built from the inserted uid, not the row id.
     * SQLiteDatabase.insert returns -1 on failure, and any non-positive id throws SQLException
     * before a notification is sent.
     */
    @Override
    public final Uri insert(final Uri uri, final ContentValues values,
                            final SQLiteDatabase db)
    {
        Uri insert;
        switch (URI_MATCHER.match(uri))
        {
            case NODES_DIR:
                long result = db.insert("nodes", null, values);
                if (result > 0)
                {
                    // If the values carry no uid, the returned URI has no usable uid segment.
                    insert = NodesContract.getAllDocsUri(values.getAsString(NodesContract.Columns.UID));
                } else
                {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                this.context.getContentResolver().notifyChange(NodesContract.CONTENT_URI, null);
                break;

            case NODES_IN_DOC_DIR:
                result = db.insert("nodes", null, values);
                long docId;
                // docId is declared outside the if because the failing branch throws, so the
                // notification below always sees it assigned.
                if (result > 0)
                {
                    String uid = values.getAsString(NodesContract.Columns.UID);
                    docId = UriSegments.getLongSegment(uri, NodesContract.DOC_URI);
                    insert = NodesContract.getDocNodeUri(docId, uid);
                } else
                {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                this.context.getContentResolver().notifyChange(NodesContract.CONTENT_URI, null);
                this.context.getContentResolver().notifyChange(NodesContract.getDocUri(docId), null);
                break;

            default:
                throw new UnsupportedOperationException("Unsupported uri: " + uri);
        }

        return insert;
    }

    /**
     * Groups the patterns by MIME type. Unlike the other operations, an unmatched URI yields null
     * here instead of an exception.
     */
    @Override
    public final String getType(final Uri uri)
    {
        String contentType;
        switch (URI_MATCHER.match(uri))
        {
            case NODES_ITEM:
            case NODES_IN_DOC_ITEM:
            case NODES_ITEM_NEAREST_NEW:
            case NODES_TOP_ENABLED:
                contentType = NodesContract.CONTENT_TYPE_ITEM;
                break;
            case NODES_DIR:
            case NODES_NESTED:
            case NODES_IN_DOC_DIR:
            case NODES_DEEP_INLINE:
                contentType = NodesContract.CONTENT_TYPE_DIR;
                break;
            default:
                contentType = null;
        }
        return contentType;
    }

    /**
     * The codes need only be distinct from each other and from NO_MATCH. The static block above
     * can use them before their declaration because they are constants.
     */
    private static final int NODES_DIR = 202;
    private static final int NODES_IN_DOC_DIR = 212;
    private static final int NODES_ITEM = 201;
    private static final int NODES_IN_DOC_ITEM = 211;
    private static final int NODES_TOP_ENABLED = 215;
    private static final int NODES_ITEM_NEAREST_NEW = 214;
    private static final int NODES_NESTED = 203;
    private static final int NODES_DEEP_INLINE = 213;
}
