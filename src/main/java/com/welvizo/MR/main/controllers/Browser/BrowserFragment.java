/*
 * Shows the sections and nodes of the current document as a list, driven by a BrowserPresenter
 * that calls back through showDocument, showNode and showNodes. It handles row clicks for video,
 * long-click bookmarking, and menu actions for bookmarks, the PDF and group selection. It owns the
 * AudioPlayer and stops it whenever navigation leaves the current node. When the persisted current
 * node turns out to be invalid, clearCurrentNode wipes it and returns to group selection,
 * deferring that to onResume if no activity is attached. While resumed, a handler thread runs
 * HeartbeatTask every minute to sync the open document.
 */
package com.welvizo.MR.main.controllers.Browser;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.DocumentStore;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.datamodel.BookRecord;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.datamodel.nodes.VideoNode;
import com.welvizo.MR.main.controllers.BookmarksActivity;
import com.welvizo.MR.main.controllers.Browser.audioVideo.LocalVideoActivity;
import com.welvizo.MR.main.controllers.Browser.audioVideo.VideoActivity;
import com.welvizo.MR.main.views.BaseItemView;
import com.welvizo.MR.network.NetworkSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BrowserFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, BrowserCallbacks {

	protected BrowserPresenter presenter;
    protected SharedPreferences preferences;
    protected AudioPlayer audioPlayer;

	/**
	 * Set when clearCurrentNode runs without an attached activity; onResume then performs the
	 * return to group selection.
	 */
	public boolean resetPending = false;

    /**
     * Recreated in each onResume and quit and set to null in each onPause; HeartbeatTask checks
     * this field to decide whether to keep rescheduling.
     */
    HandlerThread handlerThread = new HandlerThread("HandlerThread");
	private ListView listView;
	private TextView poweredByText;
	public NodeListAdapter adapter;

	/**
	 * The title comes from the section when one is open, otherwise from the document. It passes
	 * through Html.fromHtml, is trimmed, and passes through fromHtml again. A missing title
	 * becomes an empty string.
	 */
	private void updateTitle() {
		if (presenter != null) {
			String navbarTitle = null;
			if (presenter.getCurrentSection() == null) {
				if (presenter.getCurrentDocument() != null && presenter.getCurrentDocument().title != null) {
					navbarTitle = Html.fromHtml(presenter.getCurrentDocument().title).toString();
				}
			} else {
				navbarTitle = Html.fromHtml(presenter.getCurrentSection().getTitle()).toString();
			}
			if (navbarTitle == null) {
				navbarTitle = "";
			}
			navbarTitle = navbarTitle.trim();
			if (getActivity() != null && getActivity().getActionBar() != null) {
	            getActivity().getActionBar().setTitle(Html.fromHtml(navbarTitle).toString());
			}
		}
	}

	private void clearCurrentNode() {
		DocumentStore ds = BaseApplication.getDataStore();
		// The persisted keys and the in-memory fields are both reset, so neither a restart nor the
		// running store keeps pointing at the invalid node.
		ds.prefs.edit().putString("currentNode", null).putLong("currentDoc", 0L).apply();
		ds.currentNodeId = null;
		ds.currentDocId = 0L;
		if (getActivity() != null) {
			// Clearing the presenter's view reference stops further callbacks into this fragment
			// while group selection takes over.
			presenter.viewRef.clear();
			((MainActivity) getActivity()).openGroupSelection();
		} else {
			// Not attached to activity - set a flag and do the reset in onResume()
			resetPending = true;
		}
	}

	public final void goHome() {
		// Any playing audio belongs to the node being left, so it is stopped before navigating.
		audioPlayer.stopAndRelease();
		if (presenter.getCurrentDocument() == null) {
			((MainActivity) getActivity()).openGroupSelection();
		} else {
            // navigateUp returning true is treated as having reached the top, and the app then
            // goes back to group selection.
            if (presenter.navigateUp())	{
                ((MainActivity) getActivity()).openGroupSelection();
            }
		}
	}

	public final void loadNodeById(long newNodeId) {
		presenter.selectDocument(newNodeId);
	}

	@Override
	public final void showDocument(BookRecord bookRecord, boolean allDataInitialized) {
		// A document is shown only when its data is fully initialized and it is installed;
		// anything else counts as an invalid current node.
		if (allDataInitialized && bookRecord != null && bookRecord.installed) {
			updateTitle();
		} else {
			clearCurrentNode();
		}
	}

	@Override
	public final void showNode(BaseNode node, boolean allDataInitialized) {
		// Uninitialized data clears the current node, but the title is still refreshed from
		// whatever the presenter now holds.
		if (!allDataInitialized) {
			clearCurrentNode();
		}
		updateTitle();
	}

	public final void openNodeByUid(String nodeUid) {
		audioPlayer.stopAndRelease();
		if (nodeUid == null) {
			clearCurrentNode();
		} else {
			// Opening a real node cancels any pending return to group selection.
			resetPending = false;
			presenter.selectNode(nodeUid);
		}
	}

	@Override
	public final void showNodes(ArrayList nodes) {
		// The list shows the children of the current section, so nothing is updated while no
		// section is open.
		if (presenter.getCurrentSection() != null) {
			String parentSectionId = presenter.getCurrentSection().getUid();
			adapter.setNodes(nodes, parentSectionId);
			adapter.notifyDataSetChanged();
		}
	}

	public final AudioPlayer getPlayer() {
		return audioPlayer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
        // A retained instance keeps the adapter, player and presenter across configuration
        // changes; onPause relies on this when it leaves audio running during a change.
        setRetainInstance(true);
		preferences= PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());

		adapter = new NodeListAdapter(this);
        audioPlayer = new AudioPlayer();

		presenter = new BrowserPresenter(adapter, getLoaderManager(), this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.browser, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_browser, container, false);

		// Rows are built with the activity context, replacing the application context the adapter
		// starts with.
		adapter.context = getActivity();

		listView = (ListView) view.findViewById(R.id.browserListView);
		poweredByText = (TextView) view.findViewById(R.id.browserPoweredText);
		// A resource flag decides whether the powered-by text is shown.
		poweredByText.setVisibility(getResources().getBoolean(R.bool.show_powered_by_mrendering) ? View.VISIBLE : View.GONE);
		listView.setDivider(null);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setLongClickable(true);

		if (getActivity().getActionBar() != null) {
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		updateTitle();
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BaseNode node = ((NodeCacheEntry) view.getTag()).node;
		if (node != null) {
            // Video rows open a player activity chosen by source: local and reeldx go to
            // LocalVideoActivity, vimeo and youtube go to VideoActivity, and other sources open
            // nothing.
            if (node instanceof VideoNode) {
                switch (((VideoNode) node).getSource()) {
                    case "local":
					case "reeldx":
                        getActivity().startActivity(LocalVideoActivity.createIntent(getActivity(), (VideoNode) node));
                        break;
                    case "vimeo":
                    case "youtube":
                        getActivity().startActivity(VideoActivity.createIntent(getActivity(), (VideoNode) node));
                        break;
                    default:
                        break;
                }
            }
			// Every row that is a BaseItemView, video or not, also gets the click forwarded to it.
			if (view instanceof BaseItemView) {
				((BaseItemView) view).dispatchClick(view);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The node is read from the NodeCacheEntry tag that NodeListAdapter.getView sets on each
		// row.
		BaseNode node = ((NodeCacheEntry) view.getTag()).node;
		if (node == null) {
			return false;
		}
		ContentValues cv = new ContentValues();
		cv.put("bookmarked", 1);
		// The bookmark is written to the content provider, to the node in memory and to the
		// network session, and a toast reports it.
		getActivity().getContentResolver().update(NodesContract.getAllDocsUri(node.getUid()), cv, null, null);
		Toast.makeText(getActivity(), getResources().getText(R.string.node_bookmarked) + node.getBookmarkValue(), Toast.LENGTH_SHORT).show();
		node.setBookmarked(true);
		NetworkSession.getInstance().storeNode(node, true, "bookmarked");
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().onBackPressed();
				break;
			case R.id.action_search:
				((MainActivity) getActivity( )).redirectIfUnauthorized();
				break;
			case R.id.action_home:
				((MainActivity) getActivity( )).openGroupSelection();
				break;
			case R.id.action_bookmarks:
				// Bookmarks need both a document and a section, because the intent carries the
				// section uid and the document id; the result comes back under request code 17.
				if (presenter.getCurrentDocument() != null && presenter.getCurrentSection() != null) {
					MainActivity activity = (MainActivity) getActivity();
					String sectionUid = presenter.getCurrentSection().getUid();
					long documentId = presenter.getCurrentDocument().id;
					activity.browserFragment.audioPlayer.stopAndRelease();
					activity.startActivityForResult(BookmarksActivity.newIntent(activity, sectionUid, documentId), 17);
				}
				break;
			case R.id.action_pdf:
				if (presenter.getCurrentDocument() != null) {
					MainActivity activity = (MainActivity) getActivity();
					BookRecord document = presenter.getCurrentDocument();
					activity.browserFragment.audioPlayer.stopAndRelease();
					if (document != null) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						String pdfPath = document.contentPathName + "/pdf/original.pdf";
						// The content URI uses the package name as authority and the document's
						// contentPathName plus /pdf/original.pdf as path, and read permission is
						// granted to the viewer.
						Uri uri = Uri.parse("content://" + activity.getApplication().getPackageName() + "/" + pdfPath);
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(uri, "application/pdf");
						// The viewer is started only if some activity can handle the PDF intent;
						// the break skips the error toast. With no handler, the toast is shown
						// instead.
						if (activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
							activity.startActivity(intent);
							break;
						}
						Toast.makeText(activity, R.string.pdf_error, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
		}
		return true;
	}


	@Override
	public void onPause() {
		super.onPause();
        handlerThread.quit();
        handlerThread = null;
        // Audio keeps playing across a configuration change, since the retained fragment keeps its
        // player; any other pause stops it.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            audioPlayer.stopAndRelease();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
        if (resetPending) {
            resetPending = false;
            // On a pending reset the presenter's view reference stays cleared and the app returns
            // to group selection, instead of re-attaching this fragment.
            presenter.viewRef.clear();
            ((MainActivity) getActivity()).openGroupSelection();
        } else {
            // only set back view's ref if we don't get back to no Issue selected page
            presenter.viewRef = new WeakReference<>(this);
        }
        handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        // The first heartbeat comes one minute after resuming, and HeartbeatTask then repeats at
        // the same interval.
        long delay = 60000; // 1min
        handler.postDelayed(new HeartbeatTask(this, handler), delay);
	}
}
