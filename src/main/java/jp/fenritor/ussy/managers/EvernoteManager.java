/*
 * Wraps an Evernote session and Thrift note-store clients to list notebooks and notes, fetch
 * notes, resources and shared notes, and create or update notes with attached files. Each network
 * call runs in an AsyncTask, and results and errors reach an EvernoteListener through the main
 * looper. Maps keyed by note GUID record the note store URL, share key and shard learned while
 * listing linked notebooks or opening shared notes, and getClientFromGuid and getAuthToken read
 * them later to pick the right store and token. mLatestClient and mLatestAuthToken hold the last
 * client and token that any method set, and later calls reuse them.
 */
package jp.fenritor.ussy.managers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.evernote.client.conn.mobile.FileData;
import com.evernote.client.oauth.android.EvernoteSession;
import com.evernote.client.oauth.android.EvernoteUtil;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.LinkedNotebook;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.edam.type.SharedNotebook;
import com.evernote.edam.userstore.AuthenticationResult;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.evernote.thrift.transport.TTransportException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.utsuserundesu.R;

public class EvernoteManager {
	/**
	 * Created in the constructor; it supplies the default note store and the user's own token
	 * whenever no per-note routing applies.
	 */
	protected EvernoteSession mEvernoteSession;
	/**
	 * Overwritten by almost every method, including from background threads, so it points at
	 * whichever store was contacted last. getLinkedNotebookAuthToken authenticates through it, and
	 * upsertResources creates new notes through it when it is set.
	 */
	private NoteStore.Client mLatestClient;
	/**
	 * Last token obtained by any method; upsertResources reuses it for new notes, so a new note
	 * goes with the most recent token rather than always the session's own.
	 */
	private String mLatestAuthToken;

    public static final String EVERNOTE_HOST = "www.evernote.com";
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    /**
     * Set by each constructor call, so the most recently built manager wins; getInstance returns
     * null until one exists.
     */
    private static EvernoteManager mSelf;
	private Context mContext;
	
	private Note mSelectedNote;
	private String mSelectedNotebookGuid;
	/**
	 * Note GUID to note store URL; a GUID with no entry makes getClientFromUrl fall back to the
	 * session's default store.
	 */
	private Map<String, String> mNoteStoreUrlMap;
	/**
	 * Note GUID to linked-notebook share key, filled by selectLinkedNote; a non-empty entry makes
	 * getAuthToken use linked-notebook authentication.
	 */
	private Map<String, String> mSharedNotebookShareKeyMap;
	/**
	 * Note GUID to shared-note share key, filled by getSharedNote together with mSharedShardMap;
	 * getAuthToken needs both entries non-empty to use shared-note authentication.
	 */
	private Map<String, String> mSharedNoteShareKeyMap;
	private Map<String, String> mSharedShardMap;
	
	/**
	 * Notebook GUID resolved by the most recent selectLinkedNote call; null until one succeeds.
	 */
	private String mSharedNotebookGuid;
	AlertDialog mSelectDialog;
	
	/**
	 * The session is initialised with the consumer credentials and host before any other method
	 * can authenticate or create note stores; the four routing maps start empty.
	 */
	public EvernoteManager(Context context) {
		mEvernoteSession = EvernoteSession.init(context, 
				CONSUMER_KEY, CONSUMER_SECRET, EVERNOTE_HOST, null);
		mContext = context;
		mSelf = this;
		mNoteStoreUrlMap = new HashMap<String, String>();
		mSharedNotebookShareKeyMap = new HashMap<String, String>();
		mSharedNoteShareKeyMap = new HashMap<String, String>();
		mSharedShardMap = new HashMap<String, String>();
	}
	public static EvernoteManager getInstance(){
		return mSelf;
	}
	/**
	 * Posting to the main looper makes listeners run on the UI thread even when this is called
	 * from doInBackground; called from onPostExecute it still defers delivery to a later turn of
	 * the loop.
	 */
	private <T> void callSuccessListener(final EvernoteListener<T> listener, final T result){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess(result);
			}
		});
	}
	/**
	 * Same main-thread delivery as callSuccessListener, for failures; the exception is passed on
	 * unchanged.
	 */
	private <T> void callErrorListener(final EvernoteListener<T> listener, final Exception e){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(e);
			}
		});
	}

	/**
	 * Both callbacks are always invoked through callSuccessListener or callErrorListener, so they
	 * run on the main thread, except the invalid-URL error in getSharedNote.
	 */
	public interface EvernoteListener<T> {
		void onSuccess(T result);
		void onError(Exception e);
	}
	public String getNoteStoreUrl(String guid){
		return mNoteStoreUrlMap.get(guid);
	}
	public void setNoteStoreUrl(String guid, String url){
		mNoteStoreUrlMap.put(guid, url);
	}

	public String getSharedNotebookShareKey(String guid){
		return mSharedNotebookShareKeyMap.get(guid);
	}
	public void setSharedNotebookShareKey(String guid, String shareKey){
		mSharedNotebookShareKeyMap.put(guid, shareKey);
	}
	public String getSharedNoteShareKey(String guid){
		return mSharedNoteShareKeyMap.get(guid);
	}
	public void setSharedNoteShareKey(String guid, String shareKey){
		mSharedNoteShareKeyMap.put(guid, shareKey);
	}
	public String getSharedNoteShareShard(String guid){
		return mSharedShardMap.get(guid);
	}
	public void setSharedNoteShareShard(String guid, String shard){
		mSharedShardMap.put(guid, shard);
	}
	public String getAuthToken(String guid) {
		String sharedNotebookShareKey = mSharedNotebookShareKeyMap.get(guid);
		if (TextUtils.isEmpty(sharedNotebookShareKey)) {
			String sharedNoteShareKey = mSharedNoteShareKeyMap.get(guid);
			String sharedShard = mSharedShardMap.get(guid);
			if (!TextUtils.isEmpty(sharedNoteShareKey) && !TextUtils.isEmpty(sharedShard)) {
				mLatestAuthToken = getSharedNoteAuthToken(guid, sharedNoteShareKey, sharedShard);
			} else {
				mLatestAuthToken = mEvernoteSession.getAuthToken();
			}
		} else {
			// getLinkedNotebookAuthToken authenticates through mLatestClient, so callers must
			// first run getClientFromGuid for the same GUID so that the client points at the
			// linked notebook's store.
			mLatestAuthToken = getLinkedNotebookAuthToken(sharedNotebookShareKey);
		}
		
		return mLatestAuthToken;
	}

	public void setSelectedNotebookGuid(String selectedNotebookGuid) {
		mSelectedNotebookGuid = selectedNotebookGuid;
	}
	
	public String getSelectedNotebookGuid(){
		return mSelectedNotebookGuid;
	}
	
	public void setSelectedNote(Note note) {
		mSelectedNote = note;
	}
	
	public Note getSelectedNote(){
		return mSelectedNote;
	}
	
	/**
	 * A GUID with no recorded URL yields null here, which getClientFromUrl treats as the default
	 * store.
	 */
	public NoteStore.Client getClientFromGuid(String guid){
		String url = mNoteStoreUrlMap.get(guid);
		return getClientFromUrl(url);
	}
	
	
	/**
	 * A null or empty URL gives the session's default note store; any other URL gets a fresh
	 * Thrift binary-protocol client over HTTP. Either way the client becomes mLatestClient, and
	 * null is returned when the transport cannot be created.
	 */
	public NoteStore.Client getClientFromUrl(String url){
		if (TextUtils.isEmpty(url)) {
			try {
				mLatestClient = mEvernoteSession.createNoteStore();
				return mLatestClient;
			} catch (TTransportException e) {
				e.printStackTrace();
			}
			return null;
		}
		try {
			THttpClient noteStoreTrans;
			
			noteStoreTrans = new THttpClient(url);
			TBinaryProtocol noteStoreProt = new TBinaryProtocol(noteStoreTrans);
			mLatestClient = new NoteStore.Client(noteStoreProt, noteStoreProt);
			return mLatestClient;
		} catch (TTransportException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Starts the session's own authentication flow with the stored context; isLoggedIn reports the
	 * outcome later.
	 */
	public void login() {
		mEvernoteSession.authenticate(mContext);
	}
	public void logout() {
		mEvernoteSession.logOut(mContext);
	}
	public boolean isLoggedIn() {
		return mEvernoteSession.isLoggedIn();
	}


	/**
	 * Fetches a notebook from the default store with the session token only, ignoring the routing
	 * maps. On any EDAM or Thrift error the error listener is posted and null is returned, so
	 * onPostExecute only cancels the dialog and skips the success callback.
	 */
	public void getNotebook(String guid, final EvernoteListener<Notebook> listener){
		new AsyncTask<String, Void, Notebook>() {
			ProgressDialog dialog;
			@Override
			protected Notebook doInBackground(String... params) {
				// The progress dialog is created by a post to the main looper because views cannot
				// be built on the background thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						dialog = new ProgressDialog(mContext);
						dialog.setMessage(mContext.getString(R.string.loading));
						dialog.show();
					}
				});
				Notebook notebook = null;
				String notebookGuid = params[0];
				try {
					mLatestClient = mEvernoteSession.createNoteStore();
					mLatestAuthToken = mEvernoteSession.getAuthToken();
					notebook = mLatestClient.getNotebook(mLatestAuthToken, notebookGuid);
				} catch (EDAMUserException e) {
					callErrorListener(listener, e);
					e.printStackTrace();
				} catch (EDAMSystemException e) {
					callErrorListener(listener, e);
					e.printStackTrace();
				} catch (EDAMNotFoundException e) {
					callErrorListener(listener, e);
					e.printStackTrace();
				} catch (TException e) {
					callErrorListener(listener, e);
					e.printStackTrace();
				}
				return notebook;
			}
			@Override
			protected void onPostExecute(Notebook notebook) {
				dialog.cancel();
				if(notebook != null) {
					callSuccessListener(listener, notebook);
				}
			}
		}.execute(guid);
	}


	/**
	 * Passing null URL and share key makes the five-argument overload route by the note's recorded
	 * URL and use the session token.
	 */
	public void getNote(final String noteGuid, boolean withContent, final EvernoteListener<Note> listener){
		getNote(noteGuid, null, null, withContent, listener);
	}
	
	/**
	 * Resolves a client and a token, then fetches the note with content as requested and without
	 * resource data, recognition or alternate data. The shared-note maps are not consulted here,
	 * only an explicit share key.
	 */
	public void getNote(final String noteGuid, final String noteStoreUrl, final String shareKey, boolean withContent, final EvernoteListener<Note> listener){
		new AsyncTask<String, Void, Note>() {
			ProgressDialog dialog;
			@Override
			protected Note doInBackground(String... params) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						dialog = new ProgressDialog(mContext);
						dialog.setMessage(mContext.getString(R.string.loading));
						dialog.show();
					}
				});
				Note note = null;
				NoteStore.Client client = null;
				try {
					// The client is chosen before the token because getLinkedNotebookAuthToken
					// authenticates through mLatestClient, which getClientFromGuid or
					// getClientFromUrl has just set.
					if (TextUtils.isEmpty(noteStoreUrl)) {
						client = getClientFromGuid(noteGuid);
					} else {
						client = getClientFromUrl(noteStoreUrl);
					}
					String token = null;
					if (TextUtils.isEmpty(shareKey)) {
						token = mEvernoteSession.getAuthToken();
					} else {
						token = getLinkedNotebookAuthToken(shareKey);
					}
					// A missing client or token is reported as an error and null is returned, so
					// onPostExecute only closes the dialog.
					if(client == null || token == null) {
						callErrorListener(listener, new Exception(client == null ? "cannot get note store" : "cannnot get authToken"));
						return null;
					} else {
						mLatestAuthToken = token;
					}
					note = client.getNote(token, noteGuid, withContent, false, false, false);
				} catch (EDAMUserException e) {
					e.printStackTrace();
					callErrorListener(listener, e);
				} catch (EDAMSystemException e) {
					callErrorListener(listener, e);
					e.printStackTrace();
				} catch (EDAMNotFoundException e) {
					callErrorListener(listener, e);
					e.printStackTrace();
				} catch (TException e) {
					e.printStackTrace();
					callErrorListener(listener, e);
				}
				return note;
			}
			@Override
			protected void onPostExecute(Note note) {
				dialog.cancel();
				if(note != null) {
					callSuccessListener(listener, note);
				}
			}
		}.execute(noteGuid);
	}

	/**
	 * Exchanges a linked notebook's share key plus the session token for a notebook-scoped token
	 * on mLatestClient's store. Every EDAM or Thrift error is only printed and yields null.
	 */
	private String getLinkedNotebookAuthToken(String shareKey) {
		String authToken = null;
		try {
			AuthenticationResult authenticationResult = mLatestClient.authenticateToSharedNotebook(shareKey, mEvernoteSession.getAuthToken());
			authToken = authenticationResult.getAuthenticationToken();
		} catch (EDAMUserException e) {
			e.printStackTrace();
		} catch (EDAMNotFoundException e) {
			e.printStackTrace();
		} catch (EDAMSystemException e) {
			e.printStackTrace();
		} catch (TException e) {
			e.printStackTrace();
		}
		return authToken;
	}
	
	/**
	 * Builds a client on the shard's note store URL, replaces mLatestClient with it and
	 * authenticates to the single shared note by GUID and share key; any error yields null.
	 */
	private String getSharedNoteAuthToken(String guid, String shareKey, String shard) {
		String authToken = null;
		try {
			String noteStoreUrl = "https://www.evernote.com/edam/note/" + shard;
			THttpClient sharedNoteStoreTrans = new THttpClient(noteStoreUrl);
			TBinaryProtocol sharedNoteStoreProt = new TBinaryProtocol(
					sharedNoteStoreTrans);
			mLatestClient = new NoteStore.Client(
					sharedNoteStoreProt, sharedNoteStoreProt);
			AuthenticationResult auth_result = mLatestClient.authenticateToSharedNote(guid, shareKey);
			authToken = auth_result.getAuthenticationToken();
		} catch (EDAMUserException e) {
			e.printStackTrace();
		} catch (EDAMNotFoundException e) {
			e.printStackTrace();
		} catch (EDAMSystemException e) {
			e.printStackTrace();
		} catch (TException e) {
			e.printStackTrace();
		}
		return authToken;
	}
	
	public void getSharedNote(final String url, final boolean withContent, final boolean withResourcesData, final boolean withResourcesRecognition, final boolean withResourcesAlternateData, final EvernoteListener<Note> listener){
		
		String[] split = url.split("/");
		if (split.length <= 7) {
			listener.onError(new Exception("invalid url"));
			return;
		}
		final String shard = split[4];
		final String guid = split[6];
		final String shareKey = split[7];
		final String noteStoreUrl = "https://www.evernote.com/edam/note/" + shard;
		
		// No progress dialog and no onPostExecute here: success and errors are delivered straight
		// from doInBackground, and the null returned is not used.
		new AsyncTask<String, Void, Note>() {

			@Override
			protected Note doInBackground(String... params) {
				String noteGuid = params[0];
				Note sharedNote = null;
				try {
					THttpClient sharedNoteStoreTrans = new THttpClient(noteStoreUrl);
					TBinaryProtocol sharedNoteStoreProt = new TBinaryProtocol(
							sharedNoteStoreTrans);
					mLatestClient = new NoteStore.Client(
							sharedNoteStoreProt, sharedNoteStoreProt);
					AuthenticationResult auth_result = mLatestClient.authenticateToSharedNote(guid, shareKey);
					mLatestAuthToken = auth_result.getAuthenticationToken();
					sharedNote = mLatestClient.getNote(mLatestAuthToken, noteGuid, withContent, withResourcesData, withResourcesRecognition, withResourcesAlternateData);
					// Recording URL, share key and shard under the returned note's GUID lets later
					// getAuthToken, getClientFromGuid and getShareUrl calls for this note use
					// shared-note authentication on the shard's store.
					mNoteStoreUrlMap.put(sharedNote.getGuid(), noteStoreUrl);
					mSharedNoteShareKeyMap.put(sharedNote.getGuid(), shareKey);
					mSharedShardMap.put(sharedNote.getGuid(), shard);
					callSuccessListener(listener, sharedNote);
				} catch (EDAMUserException e) {
					MyLog.e(e.getMessage());
					e.printStackTrace();
					callErrorListener(listener, e);
				} catch (EDAMSystemException e) {
					MyLog.e(e.getMessage());
					e.printStackTrace();
					callErrorListener(listener, e);
				} catch (EDAMNotFoundException e) {
					MyLog.e(e.getMessage());
					e.printStackTrace();
					callErrorListener(listener, e);
				} catch (TException e) {
					MyLog.e(e.getMessage());
					e.printStackTrace();
					callErrorListener(listener, e);
				}

				return null;
			}
			
		}.execute(guid);
	}

	/**
	 * Lists the user's own notebooks from the default store. On failure the error listener is
	 * posted and null is returned, which also shows a toast in onPostExecute.
	 */
	public void selectNotebook(final EvernoteListener<List<Notebook>> listener) {
		new AsyncTask<EvernoteSession, Void, List<Notebook>>() {
			ProgressDialog dialog;
			@Override
			protected List<Notebook> doInBackground(
					EvernoteSession... params) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						dialog = new ProgressDialog(mContext);
						dialog.setMessage(mContext.getString(R.string.loading));
						dialog.show();
					}
				});
				EvernoteSession session = params[0];
				List<Notebook> notebooks = null;
				try {
					mLatestClient = mEvernoteSession.createNoteStore();
					mLatestAuthToken = session.getAuthToken();
					notebooks = mLatestClient.listNotebooks(mLatestAuthToken);
				} catch (EDAMUserException e) {
					callErrorListener(listener, e);
				} catch (EDAMSystemException e) {
					callErrorListener(listener, e);
				} catch (TException e) {
					callErrorListener(listener, e);
				}
				
				return notebooks;
			}
			
			@Override
			protected void onPostExecute(List<Notebook> result) {
				dialog.cancel();
				if (result == null) {
					Toast.makeText(mContext, "error listing notebooks", Toast.LENGTH_LONG).show();
					return;
				}
				callSuccessListener(listener, result);
			}
			
		}.execute(mEvernoteSession);
	}
	/**
	 * Lists linked notebooks, then probes each one by authenticating on its own note store;
	 * notebooks whose probe throws are dropped silently. The returned list is never null, so
	 * onPostExecute always reaches the success callback, even after an outer error has been
	 * posted.
	 */
	public void selectLinkedNotebook(final EvernoteListener<List<LinkedNotebook>> listener) {
		new AsyncTask<EvernoteSession, Void, List<LinkedNotebook>>() {
			 EvernoteSession session;
			 ProgressDialog dialog;
			@Override
			protected List<LinkedNotebook> doInBackground(
					EvernoteSession... params) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						dialog = new ProgressDialog(mContext);
						dialog.setMessage(mContext.getString(R.string.loading));
						dialog.show();
					}
				});
				session = params[0];
				List<LinkedNotebook> linkedNotebooks = new ArrayList<LinkedNotebook>();
				
				try {
					mLatestClient = mEvernoteSession.createNoteStore();
					mLatestAuthToken = session.getAuthToken();
					List<LinkedNotebook> notebooks = mLatestClient.listLinkedNotebooks(mLatestAuthToken);
					for (LinkedNotebook linkedNotebook : notebooks) {
						try {
							// Each linked notebook gets its own client on its own store URL, so
							// mLatestClient ends up pointing at the last notebook probed.
							THttpClient linkedNoteStoreTrans = new THttpClient(linkedNotebook.getNoteStoreUrl());
							TBinaryProtocol linkedNoteStoreProt = new TBinaryProtocol(linkedNoteStoreTrans);
							mLatestClient = new NoteStore.Client(linkedNoteStoreProt, linkedNoteStoreProt);
							// only notebooks the user can still authenticate to are listed
							mLatestClient.authenticateToSharedNotebook(linkedNotebook.getShareKey(), mLatestAuthToken);
							linkedNotebooks.add(linkedNotebook);
						} catch (EDAMUserException e) {
							e.printStackTrace();
						} catch (EDAMNotFoundException e) {
							e.printStackTrace();
						} catch (EDAMSystemException e) {
							e.printStackTrace();
						} catch (TException e) {
							e.printStackTrace();
						}
					}
				} catch (EDAMUserException e) {
					callErrorListener(listener, e);
				} catch (EDAMSystemException e) {
					callErrorListener(listener, e);
				} catch (EDAMNotFoundException e) {
					callErrorListener(listener, e);
				} catch (TException e) {
					callErrorListener(listener, e);
				}
				
				return linkedNotebooks;
			}
			
			@Override
			protected void onPostExecute(List<LinkedNotebook> result) {
				dialog.cancel();
				if (result == null) {
					Toast.makeText(mContext, "error listing notebooks", Toast.LENGTH_LONG).show();
					return;
				}
				callSuccessListener(listener, result);
			}
			
		}.execute(mEvernoteSession);
	}
	
	/**
	 * Finds up to 100 notes, starting at offset 0, ordered by update time, from the default store.
	 * An empty notebook GUID leaves the filter unrestricted, so notes from all the user's
	 * notebooks are searched.
	 */
	public void selectNote(final String notebookGuid, final EvernoteListener<NoteList> listener) {
		new AsyncTask<EvernoteSession, Void, NoteList>() {
			EvernoteSession session;
			ProgressDialog dialog;
			@Override
			protected NoteList doInBackground(EvernoteSession... params) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						dialog = new ProgressDialog(mContext);
						dialog.setMessage(mContext.getString(R.string.loading));
						dialog.show();
					}
				});
				session = params[0];
				NoteFilter nf = new NoteFilter();
				nf.setOrder(NoteSortOrder.UPDATED.getValue());
				MyLog.i(new Throwable(), "notebookGuid = " + notebookGuid);
				if (!TextUtils.isEmpty(notebookGuid)) {
					nf.setNotebookGuid(notebookGuid);
				}
				NoteList noteList = null;
				try {
					mLatestClient = session.createNoteStore();
					mLatestAuthToken = session.getAuthToken();
					NotesMetadataResultSpec spec = new NotesMetadataResultSpec();
					noteList = mLatestClient.findNotes(mLatestAuthToken, nf, 0, 100);
				} catch (EDAMUserException e) {
					callErrorListener(listener, e);
				} catch (EDAMSystemException e) {
					callErrorListener(listener, e);
				} catch (EDAMNotFoundException e) {
					callErrorListener(listener, e);
				} catch (TException e) {
					callErrorListener(listener, e);
				}
				
				return noteList;
			}
			
			@Override
			protected void onPostExecute(NoteList result) {
				dialog.cancel();
				if (result == null) {
					Toast.makeText(mContext, "error listing notebooks", Toast.LENGTH_LONG).show();
					return;
				}
				
				callSuccessListener(listener, result);
			}
			
		}.execute(mEvernoteSession);
	}
	/**
	 * Authenticates to the linked notebook's store with its share key, asks the store which
	 * notebook the token grants, and searches only that notebook, with the same 100-note limit and
	 * update-time order as selectNote.
	 */
	public void selectLinkedNote(final LinkedNotebook linkedNotebook, final EvernoteListener<NoteList> listener) {
		new AsyncTask<EvernoteSession, Void, NoteList>() {
			EvernoteSession session;
			private ProgressDialog dialog;
			@Override
			protected NoteList doInBackground(EvernoteSession... params) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						dialog = new ProgressDialog(mContext);
						dialog.setMessage(mContext.getString(R.string.loading));
						dialog.show();
					}
				});
				session = params[0];
				NoteFilter nf = new NoteFilter();
				nf.setOrder(NoteSortOrder.UPDATED.getValue());
				NoteList noteList = null;
				try {
					THttpClient linkedNoteStoreTrans = new THttpClient(linkedNotebook.getNoteStoreUrl());
					TBinaryProtocol linkedNoteStoreProt = new TBinaryProtocol(linkedNoteStoreTrans);
					mLatestClient = new NoteStore.Client(linkedNoteStoreProt, linkedNoteStoreProt);
					
					AuthenticationResult authenticateToSharedNotebook = mLatestClient.authenticateToSharedNotebook(linkedNotebook.getShareKey(), session.getAuthToken());
					mLatestAuthToken = authenticateToSharedNotebook.getAuthenticationToken();
					// The notebook GUID is not held in LinkedNotebook, so it is read from the
					// SharedNotebook tied to the new token before the filter can be set.
					SharedNotebook sharedNotebook = mLatestClient.getSharedNotebookByAuth(mLatestAuthToken);
					mSharedNotebookGuid = sharedNotebook.getNotebookGuid();
					nf.setNotebookGuid(mSharedNotebookGuid);
					noteList = mLatestClient.findNotes(mLatestAuthToken, nf, 0, 100);
					Iterator<Note> iterator = noteList.getNotesIterator();
					while (iterator.hasNext()) {
						Note note = iterator.next();
						// Recording the store URL and share key for each listed note lets later
						// getNote, getResource, upsertResources and getShareUrl calls route that
						// note to the linked store with a notebook-scoped token.
						mNoteStoreUrlMap.put(note.getGuid(), linkedNotebook.getNoteStoreUrl());
						mSharedNotebookShareKeyMap.put(note.getGuid(), sharedNotebook.getShareKey());
					}
				} catch (EDAMUserException e) {
					callErrorListener(listener, e);
				} catch (EDAMSystemException e) {
					callErrorListener(listener, e);
				} catch (EDAMNotFoundException e) {
					callErrorListener(listener, e);
				} catch (TException e) {
					callErrorListener(listener, e);
				}
				
				return noteList;
			}
			
			@Override
			protected void onPostExecute(NoteList result) {
				dialog.cancel();
				if (result == null) {
					Toast.makeText(mContext, "error listing notebooks", Toast.LENGTH_LONG).show();
					return;
				}
				callSuccessListener(listener, result);
			}
			
		}.execute(mEvernoteSession);
	}
	
	
	public String getSharedNotebookGuid(){
		return mSharedNotebookGuid;
	}
	
	/**
	 * Routes by the note's GUID and fetches the resource with its data and attributes but without
	 * recognition or alternate data. A null client returns null without calling onError, so the
	 * caller only sees a toast.
	 */
	public void getResource(String noteGuid, String resourceGuid, final EvernoteListener<Resource> listener){
		new AsyncTask<String, Void, Resource>() {
			private ProgressDialog dialog;

			@Override
			protected Resource doInBackground(
					String... params) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						dialog = new ProgressDialog(mContext);
						dialog.setMessage(mContext.getString(R.string.loading));
						dialog.show();
					}
				});
				String resourceGuid = params[0];
				NoteStore.Client client = getClientFromGuid(noteGuid);
				if(client == null) {
					return null;
				}
				Resource resource;
				try {
					// The getClientFromGuid call above must run before getAuthToken, because a
					// linked-notebook token is obtained through mLatestClient.
					resource = client.getResource(getAuthToken(noteGuid), resourceGuid, true, false, true, false);
					return resource;
				} catch (EDAMUserException e) {
					callErrorListener(listener, e);
				} catch (EDAMSystemException e) {
					callErrorListener(listener, e);
				} catch (EDAMNotFoundException e) {
					callErrorListener(listener, e);
				} catch (TException e) {
					callErrorListener(listener, e);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Resource result) {
				dialog.cancel();
				if (result == null) {
					Toast.makeText(mContext, "error getting resource", Toast.LENGTH_LONG).show();
					return;
				}
				callSuccessListener(listener, result);
			}
			
		}.execute(resourceGuid);
	}

	
	
	
	/**
	 * Takes the text after the last dot only when that dot is past index 1, and matches it
	 * case-sensitively. "/sd/photo.jpg" gives image/jpeg, while "a.png" (dot at index 1) and
	 * "/sd/a.PNG" both give application/octet-stream.
	 */
	private String mimeType(String filePath) {
	    String extension = "";
	    int extIndex = filePath.lastIndexOf(".");
	    if(extIndex > 1) {
	        extension = filePath.substring(extIndex + 1);
	    }
	    if(extension.equals("gif")) {
	        return "image/gif";
	    } else if(extension.equals("jpeg") || extension.equals("jpg")) {
	        return "image/jpeg";
	    } else if(extension.equals("png")) {
	        return "image/png";
	    } else if(extension.equals("pdf")) {
	        return "application/pdf";
	    }
	    return "application/octet-stream";
	}

	/**
	 * When not logged in it starts login and returns without uploading; otherwise it uploads in
	 * the background. It returns false in both cases, so the outcome only arrives through the
	 * listener. It attaches every file not already in the note, rebuilds the ENML content, and
	 * creates or updates the note depending on whether it has a GUID.
	 */
	public boolean upsertResources(final String message, final List<String> filePaths, final Note note, final EvernoteListener<Note> listener){
        if(!isLoggedIn()) {
            login();
            return false;
        }
		new AsyncTask<Void, Void, Note>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(mContext);
				dialog.setMessage(mContext.getString(R.string.uploading));
				dialog.show();
			}

			@Override
			protected Note doInBackground(Void... params) {
				StringBuilder contentBuilder = new StringBuilder();
				Note savedNote;
				try {
					String existingContent = note.getContent();
					String content = null;
					// A note with no content gets a fresh ENML document: media tags for its
					// existing resources, then tags for newly added files, then the message as a
					// paragraph, inside en-note with the ENML DTD header.
					if (TextUtils.isEmpty(existingContent)) {
						StringBuilder existingResourceTagBuilder = new StringBuilder();
						if (note.getResources() != null) {
							for (Resource resource : note.getResources()) {
								String resourceTag = EvernoteUtil.createEnMediaTag(resource);
								existingResourceTagBuilder.append(resourceTag);
							}
						}
						String existingResourceTagString = existingResourceTagBuilder.toString();
						StringBuilder addingResourceTagBuilder = new StringBuilder();
						for (String imageData : filePaths) {
							File file = new File(imageData);
							// Files whose MD5 matches an existing resource are skipped, so sending
							// the same file again does not attach it twice.
							if (!hasResource(file, note)) {
								Resource resource = createResource(imageData);
								note.addToResources(resource);
								String resourceTag = EvernoteUtil.createEnMediaTag(resource);
								addingResourceTagBuilder.append(resourceTag);
							}
						}
						String addingResourceTagString = addingResourceTagBuilder.toString();
						contentBuilder.append(existingResourceTagString);
						contentBuilder.append(addingResourceTagString);
						StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>");
						if (!TextUtils.isEmpty(contentBuilder.toString())) {
							builder.append(contentBuilder.toString());
						}
						if (message != null) {
							StringBuilder lineBuilder = new StringBuilder("<p>");
							// The message is HTML-escaped so that characters like < or & keep the
							// ENML well-formed.
							lineBuilder.append(TextUtils.htmlEncode(message));
							lineBuilder.append("</p>");
							builder.append(lineBuilder.toString());
						}
						builder.append("</en-note>");
						content = builder.toString();
					} else {
						StringBuilder addingResourceTagBuilder = new StringBuilder();
						for (String imageData : filePaths) {
							File file = new File(imageData);
							if (!hasResource(file, note)) {
								Resource resource = createResource(imageData);
								note.addToResources(resource);
								String resourceTag = EvernoteUtil.createEnMediaTag(resource);
								addingResourceTagBuilder.append(resourceTag);
							}
						}
						String addingResourceTagString = addingResourceTagBuilder.toString();
						// Removing the closing tag lets new media tags and the message be appended
						// inside the root element before it is closed again at the end.
						existingContent = existingContent.replaceAll("</en-note>", "");
						StringBuilder mutableContentBuilder = new StringBuilder(existingContent);
						mutableContentBuilder.append(addingResourceTagString);
						// The message is handled only when at least one resource was added, so
						// with no new files the content just gets its closing tag back. Example:
						// "<en-note><p>hi</p></en-note>" plus one file and message "hi" becomes
						// "<en-note><p>hi</p><en-media/>", then loses "<p>hi</p>", then gains it
						// at the end.
						if (!addingResourceTagString.isEmpty()) {
							if (message != null) {
								// move the message paragraph after the newly added resources
								String mutableMessage = "<p>" + TextUtils.htmlEncode(message) + "</p>";
								// Pattern.quote makes the paragraph match literally, so regex
								// characters in the message cannot change what is removed.
								existingContent = mutableContentBuilder.toString().replaceAll(Pattern.quote(mutableMessage), "");
								StringBuilder mutableMutableContentBuilder = new StringBuilder(existingContent);
								mutableMutableContentBuilder.append(mutableMessage);
								mutableContentBuilder = mutableMutableContentBuilder;
							}
						}
						mutableContentBuilder.append("</en-note>");
						content = mutableContentBuilder.toString();

					}
					note.setContent(content);

					// A note without a GUID is created through mLatestClient and mLatestAuthToken,
					// falling back to the session only when they are unset; an existing note is
					// routed by its GUID.
					String noteGuid = note.getGuid();
					if (TextUtils.isEmpty(noteGuid)) {
						if (mLatestClient == null) {
							mLatestClient = mEvernoteSession.createNoteStore();
						}
						if (mLatestAuthToken == null) {
							mLatestAuthToken = mEvernoteSession.getAuthToken();
						}
						savedNote = mLatestClient.createNote(mLatestAuthToken, note);
					} else{
						// getClientFromGuid runs before getAuthToken so that a linked-notebook
						// token is obtained through this note's own store.
						NoteStore.Client client = getClientFromGuid(noteGuid);
						mLatestAuthToken = getAuthToken(noteGuid);
						savedNote = client.updateNote(mLatestAuthToken, note);
					}
				} catch (Exception e) {
					e.printStackTrace();
					dialog.cancel();
					callErrorListener(listener, e);
					savedNote = null;
				}
				return savedNote;
			}

			@Override
			protected void onPostExecute(Note result) {
				dialog.cancel();
				if (result == null) {
					return;
				}

				callSuccessListener(listener, result);
			}
		}.execute();
		return false;
	}

	/**
	 * Hashes the file through a buffered stream with EvernoteUtil.hash and pairs that hash with
	 * the file in FileData. The MIME type comes from mimeType and the file name from the last path
	 * component. Returns null on any IOException.
	 */
	public Resource createResource(String path){
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			InputStream is =  new BufferedInputStream(fis);
			FileData data = new FileData(EvernoteUtil.hash(is), new File(path));
			is.close();
			Resource resource = new Resource();
			resource.setData(data);
			resource.setMime(mimeType(path));
			ResourceAttributes attributes = new ResourceAttributes();
			String fileName = new File(path).getName();
			attributes.setFileName(fileName);
			resource.setAttributes(attributes);
			return resource;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Computes the MD5 of the whole file and compares it byte by byte with each resource's body
	 * hash, skipping empty hashes and hashes of another length. Returns false when the note has no
	 * resources or MD5 is unavailable.
	 */
	public static boolean hasResource(File file, Note note) {
		byte[] hash = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] data = CommonUtil.readFileToBytes(file);
			hash = md.digest(data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		}
		List<Resource> resources = note.getResources();
		if (resources == null || resources.isEmpty()) {
			return false;
		}
		for (Resource resource : resources) {
			byte[] bodyHash = resource.getData().getBodyHash();
			if (bodyHash.length <= 0) {
				continue;
			}
			if (bodyHash.length != hash.length) {
				continue;
			}
			boolean isEqual = true;
			for (int i = 0; i < hash.length; i++) {
				if (bodyHash[i] != hash[i]) {
					isEqual = false;
				}
			}
			if (isEqual) {
				return true;
			}


		}
		return false;
	}
	
	public void getShareUrl(final Note note, final EvernoteListener<String> listener) {
		String noteGuid = note.getGuid();
		new AsyncTask<String, Void, String>() {

			private ProgressDialog dialog;

			@Override
			protected String doInBackground(String... params) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						dialog = new ProgressDialog(mContext);
						dialog.setMessage(mContext.getString(R.string.loading));
						dialog.show();
						
					}
				});
				String returnUrl = null;
				String noteGuid = params[0];
				try {
					// The client is resolved before the token, as in getResource, because a
					// linked-notebook token is obtained through mLatestClient.
					NoteStore.Client client = getClientFromGuid(noteGuid);
					String authToken = getAuthToken(noteGuid);
					String shareId = client.shareNote(authToken, noteGuid);
					// The user store comes from the library's static session, not from
					// mEvernoteSession, and is asked for the note store URL that belongs to
					// authToken.
					EvernoteSession session = EvernoteSession.getSession();
					UserStore.Client userStore = session.createUserStore();
					String url = userStore.getNoteStoreUrl(authToken).replaceAll("notestore", "");
					String shareUrl = url + "sh/" + noteGuid + "/" + shareId;
					returnUrl = shareUrl;
				} catch (EDAMUserException e) {
					e.printStackTrace();
					callErrorListener(listener, e);
					returnUrl = null;
				} catch (EDAMSystemException e) {
					e.printStackTrace();
					callErrorListener(listener, e);
					returnUrl = null;
				} catch (EDAMNotFoundException e) {
					e.printStackTrace();
					callErrorListener(listener, e);
					returnUrl = null;
				} catch (TException e) {
					e.printStackTrace();
					callErrorListener(listener, e);
					returnUrl = null;
				}
				
				return returnUrl;
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.cancel();
				if (result == null) {
					return;
				}
				callSuccessListener(listener, result);
			}
		}.execute(noteGuid);
	}
	
}
