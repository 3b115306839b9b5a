/*
 * Wraps Google Analytics for the app: one shared instance holds the Context and a cache of Tracker
 * objects, and every tracking method sends through the app tracker. Creating the instance also
 * installs an ExceptionReporter as the default uncaught-exception handler, chained to the handler
 * already in place, so crashes are sent as exception hits. trackEvent builds event hits and
 * prefixes the category with "en_" when CommonUtil.isJapanese is false. trackException builds
 * exception hits whose description joins the parts it is given.
 */
package jp.fenritor.ussy.helpers;

import android.content.Context;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.utsuserundesu.R;

public class GoogleAnalyticsHelper {

    /**
     * Set by the constructor itself, so a direct new also replaces the shared instance.
     */
    private static GoogleAnalyticsHelper mInstance = null;

    /**
     * Static and overwritten by each construction; every tracker creation and string lookup goes
     * through it.
     */
    private static Context mContext;

    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
    }

    /**
     * Cache keyed by TrackerName; each key gets its Tracker created once and then reused.
     */
    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public GoogleAnalyticsHelper(Context context) {
        // Must be set before getTracker below, which reads mContext.
        mContext = context;
        mInstance = this;
        // Reports the crash through the app tracker, then passes it on to the previous default
        // handler.
        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(getTracker(), Thread.getDefaultUncaughtExceptionHandler(), context);
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
    }

    /**
     * Once an instance exists, the context argument is ignored.
     */
    public static GoogleAnalyticsHelper getInstance(Context context) {
        if( mInstance == null) {
            mInstance = new GoogleAnalyticsHelper(context);
        }
        return mInstance;
    }
    /**
     * Returns null until getInstance(context) or the constructor has run.
     */
    public static GoogleAnalyticsHelper getInstance() {
        return mInstance;
    }

    /**
     * Every name uses the same tracking id, so the keys differ only in getting separate Tracker
     * objects.
     */
    synchronized public Tracker getTracker(TrackerName trackerName) {
        if (!mTrackers.containsKey(trackerName)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
            Tracker t = null;

            if (trackerName == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(mContext.getString(R.string.ga_trackingId));
            } else if (trackerName == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(mContext.getString(R.string.ga_trackingId));
            } else if (trackerName == TrackerName.ECOMMERCE_TRACKER) {
                t = analytics.newTracker(mContext.getString(R.string.ga_trackingId));
            }

            else {
                t = analytics.newTracker(mContext.getString(R.string.ga_trackingId));
            }

            mTrackers.put(trackerName, t);
        }

        return mTrackers.get(trackerName);
    }
    /**
     * Whichever of this method and getTracker(APP_TRACKER) first creates the APP_TRACKER entry
     * decides whether advertising-ID collection is on, since later calls get the cached tracker.
     */
    synchronized public Tracker getTracker() {
        if (!mTrackers.containsKey(TrackerName.APP_TRACKER)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
            Tracker t = analytics.newTracker(mContext.getString(R.string.ga_trackingId));
            t.enableAdvertisingIdCollection(true);
            mTrackers.put(TrackerName.APP_TRACKER, t );
        }

        return mTrackers.get(TrackerName.APP_TRACKER);
    }

    /**
     * Non-Japanese categories get the prefix "en_", as in the resource-id overloads.
     */
    public void trackEvent( String category, String action, String label)
    {
        Tracker t = getTracker();
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        if( category != null ) {
            if (CommonUtil.isJapanese()) {
                builder.setCategory(category);
            } else {
                builder.setCategory("en_" + category);
            }
        }
        if ( action != null ){
            builder.setAction(action);
        }
        if( label != null ){
            builder.setLabel(label);
        }

        t.send(builder.build());
    }

    /**
     * Resource ids of 0 or below are treated as absent; the category gets the same "en_" prefix
     * rule as in the string overload.
     */
    public void trackEvent( int categoryId, int actionId, String label)
    {
        Tracker t = getTracker();
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        if( categoryId > 0 ) {
            if (CommonUtil.isJapanese()) {
                builder.setCategory(mContext.getString(categoryId));
            } else {
                builder.setCategory("en_" + mContext.getString(categoryId));
            }
        }
        if ( actionId > 0 ){
            builder.setAction(mContext.getString(actionId));
        }
        if( label != null ){
            builder.setLabel(label);
        }
        t.send(builder.build());
    }

    public void trackEvent( int categoryId, String action, String label)
    {
        Tracker t = getTracker();
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        if( categoryId > 0 ) {
            if (CommonUtil.isJapanese()) {
                builder.setCategory(mContext.getString(categoryId));
            } else {
                builder.setCategory("en_" + mContext.getString(categoryId));
            }
        }
        // Unlike the other overloads, the action is set even when it is null.
        builder.setAction(action);
        if( label != null ){
            builder.setLabel(label);
        }
        t.send(builder.build());
    }

    public void trackScreen( String screenName )
    {
        Tracker t = getTracker();
        // The screen name stays set on the shared tracker, so later hits sent through it carry
        // this name too.
        t.setScreenName( screenName );
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    public void trackException(String message, String className, boolean isFatal ){
        Tracker t = getTracker();
        HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder();
        // Example: ("Timeout", "Foo") sends the description "Timeout:Foo".
        builder.setDescription(message + ":" + className );
        builder.setFatal(isFatal);
        t.send(builder.build());

    }

    public void trackException(String message, Exception e, boolean isFatal ){
        trackException( message, e.getClass().getName(), isFatal );
    }
    /**
     * Example: ("Foo", "bar", "timeout", false) sends "Foo#bar:timeout".
     */
    public void trackException(String scope, String method, String message, boolean isFatal ){
        trackException( scope + "#" + method, message, isFatal );
    }

    /**
     * Sends "scope#method:" followed by the exception's class name, e.g.
     * "Foo#bar:java.io.IOException".
     */
    public void trackException(String scope, String method, Exception e, boolean isFatal ){
        trackException( scope + "#" + method, e.getClass().getName(), isFatal );
    }

    public void trackException( String message , boolean isFatal )
    {
        Tracker t = getTracker();
        HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder();
        builder.setDescription(message);
        builder.setFatal(isFatal);
        t.send(builder.build());
    }

    public void trackException( Exception e, boolean isFatal ){
        Tracker t = getTracker();
        HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder();
        StandardExceptionParser stdParser = new StandardExceptionParser(mContext, null);
        // The description is built from the exception together with the name of the thread that
        // calls this method.
        String exceptionDescription = stdParser.getDescription(Thread.currentThread().getName(), e);

        builder.setDescription(exceptionDescription);
        builder.setFatal(isFatal);
        t.send(builder.build());
    }

}
