// Stand-in for the old Evernote Android SDK's EvernoteSession. Sign-in is not rebuilt: the
// session is never logged in, authenticate starts nothing, and no note store can be made.
package com.evernote.client.oauth.android;

import android.content.Context;
import android.util.Log;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.transport.TTransportException;

import java.io.File;

/**
 * init keeps only the host and ignores the context, consumer key, secret and data directory, which
 * the real SDK uses to sign in, and logOut does nothing.
 */
public class EvernoteSession {
    private static EvernoteSession sSession;

    private final String mHost;

    private EvernoteSession(String host) {
        mHost = host;
    }

    public static synchronized EvernoteSession init(Context context, String consumerKey, String consumerSecret,
                                                    String evernoteHost, File dataDirectory) {
        sSession = new EvernoteSession(evernoteHost);
        return sSession;
    }

    public static EvernoteSession getSession() {
        return sSession;
    }

    public void authenticate(Context context) {
        Log.i("EvernoteSession", "authenticate: no sign-in service for " + mHost);
    }

    public void logOut(Context context) {
    }

    public boolean isLoggedIn() {
        return false;
    }

    public String getAuthToken() {
        return null;
    }

    public NoteStore.Client createNoteStore() throws TTransportException {
        throw new TTransportException("not logged in to " + mHost);
    }

    public UserStore.Client createUserStore() throws TTransportException {
        throw new TTransportException("not logged in to " + mHost);
    }
}
