/*
 * Checks the app without any server: the application the manifest builds and the config flags it
 * reads, the routing of a signed-out user to sign-in, and a round trip through the content
 * provider. That round trip stores a node and its user state and reads both back. No stub is
 * started, so tearDown passes null.
 */
package com.welvizo.MR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;

import com.welvizo.MR.data.mainprovider.tables.DocumentsContract;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.data.mainprovider.tables.UscContract;
import com.welvizo.MR.datamodel.NodeFactory;
import com.welvizo.MR.datamodel.nodes.CheckBoxNode;
import com.welvizo.MR.main.controllers.Browser.MainActivity;
import com.welvizo.MR.main.controllers.auth.AuthActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.endTest(null);
    }

    @Test
    public void applicationFromManifestReadsItsConfig() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        // These flags come from this build's config, and no group is locked.
        assertTrue(BaseApplication.anonymAllowed);
        assertTrue(BaseApplication.signupAllowed);
        assertTrue(BaseApplication.showRedeem);
        assertFalse(BaseApplication.singleGroup);
        assertEquals(0, BaseApplication.lockedGroupsArray.length);
    }

    @Test
    public void signedOutUserIsSentToSignIn() {
        MainActivity activity = TestSupport.launch(MainActivity.class, null).get();
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), next.intent.getComponent().getClassName());
        // With no session, main asks for sign-in with request code 338.
        assertEquals(338, next.requestCode);
    }

    @Test
    public void providerKeepsNodesAndUserState() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The checkbox belongs to document 7 under parent "s1". Its value is set to true after
        // parsing, so the stored row must show true and not the JSON's false.
        CheckBoxNode node = (CheckBoxNode) NodeFactory.fromJson(
                new JSONObject("{\"type\":\"checkbox\",\"uid\":\"c1\",\"content\":\"Tick\",\"value\":false}"), 7, "s1", 0);
        node.setValue(true);
        resolver.bulkInsert(NodesContract.getDocUri(7), new android.content.ContentValues[]{node.asContentValues()});
        // A user-state row for the same node, whose json column is read back below.
        resolver.insert(UscContract.CONTENT_URI, UscContract.buildContentValues(node, 1000L, "I1"));

        // A query by uid across all documents finds the node, and fromCursor rebuilds it as a
        // CheckBoxNode.
        Cursor nodes = resolver.query(NodesContract.getAllDocsUri("c1"), null, null, null, null);
        assertTrue(nodes.moveToFirst());
        CheckBoxNode read = (CheckBoxNode) NodeFactory.fromCursor(nodes);
        nodes.close();
        assertEquals("s1", read.getParent());
        assertTrue(read.isValue());

        // User state by document 7 holds JSON with the node's uid and its true value.
        Cursor usc = resolver.query(UscContract.buildUriForDocId(7), null, null, null, null);
        assertTrue(usc.moveToFirst());
        JSONObject json = new JSONObject(usc.getString(usc.getColumnIndex("json")));
        usc.close();
        assertEquals("c1", json.getString("uid"));
        assertTrue(json.getBoolean("value"));

        // getType tells the document list URI from the single-document URI.
        assertEquals(DocumentsContract.CONTENT_TYPE_DIR, resolver.getType(DocumentsContract.CONTENT_URI));
        assertEquals(DocumentsContract.CONTENT_TYPE_ITEM, resolver.getType(DocumentsContract.buildDocumentUri(7)));
        android.content.ContentValues installed = new android.content.ContentValues();
        installed.put("installed", 1);
        // No documents row was added in this test, and the update reports zero rows changed.
        assertEquals(0, resolver.update(DocumentsContract.buildDocumentUri(7), installed, null, null));
    }
}
