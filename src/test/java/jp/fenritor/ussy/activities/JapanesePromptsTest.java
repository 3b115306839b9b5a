/*
 * Robolectric tests, under the ja locale qualifier, of the prompts the main screen shows on start
 * and resume, and of the toolbar's app button. Each test first writes a returning user's state
 * straight into the preferences file named by key_sp_common, sometimes raising the installed
 * version to 2. It then launches through AppLauncher and reads back the prompts() list, the rating
 * counter and the stored show date. resumeAgain replays the on-resume checks without a new launch,
 * and lastStarted drains the queue of started intents, so each check sees only what its own click
 * started. The last test switches to the en qualifier.
 */
package jp.fenritor.ussy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.fenritor.ussy.AppLauncher;
import jp.fenritor.ussy.utsuserundesu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The prompts a Japanese device gets from the main screen: the rating dialog on resume once both
 * limits are met, the update history after a version change, and the toolbar's app button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class JapanesePromptsTest {
    /**
     * Four-digit year, month and day joined by slashes, the form in which the show date is stored.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    /**
     * Computed once when the class loads; the show-date assertions compare against it.
     */
    private static final String TODAY = LocalDate.now().format(DAY);

    private final Application app = RuntimeEnvironment.getApplication();

    // ---- setup: the stored state of a returning user, in ResourceHelper's "common" file ----

    private String key(int id) {
        // Preference keys are string resources, so the key text is looked up from its resource id.
        return app.getString(id);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(key(R.string.key_sp_common), Context.MODE_PRIVATE);
    }

    /** Installs this build as version 2, as an update (or a fresh install) would. */
    private void installVersion2() {
        // Robolectric's package info for this app then reports version code 2, so a stored version
        // 1 counts as an update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
    }

    /**
     * A user who has started the app before and seen the terms, on version storedVersion, with the
     * rating counter and the day the rating dialog was last shown.
     */
    private void returningUser(int storedVersion, int ratingCount, int daysSinceShown) {
        // 20 opens, intro shown and first launch false make the next start a returning one; commit
        // writes synchronously, so the launch that follows reads these values.
        prefs().edit()
                .putInt(key(R.string.key_sp_open_count), 20)
                .putBoolean(key(R.string.key_sp_show_intro), true)
                .putBoolean(key(R.string.key_sp_first_launch), false)
                .putInt(key(R.string.key_sp_last_version_code), storedVersion)
                .putInt(key(R.string.key_sp_rating_dialog_cnt), ratingCount)
                .putString(key(R.string.key_sp_rating_dialog_show_date),
                        LocalDate.now().minusDays(daysSinceShown).format(DAY))
                .commit();
    }

    /** A returning user with no version change in between. */
    private void returningUser(int ratingCount, int daysSinceShown) throws Exception {
        // Stores the version the package manager reports now, so the start sees no version change
        // and shows no history.
        returningUser(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode,
                ratingCount, daysSinceShown);
    }

    private int ratingCount() {
        return prefs().getInt(key(R.string.key_sp_rating_dialog_cnt), 0);
    }

    private String ratingShowDate() {
        return prefs().getString(key(R.string.key_sp_rating_dialog_show_date), null);
    }

    // ---- what the user sees ----

    /** The dialogs on screen, named "rating", "history" or "terms" by their text or page. */
    private List<String> prompts() {
        List<String> names = new ArrayList<>();
        // Only dialogs that are still showing count; dialogs that were shown and then closed stay
        // in the shadow's list.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            // Dialogs that are not alerts are named by their class's simple name.
            if (!(d instanceof AlertDialog)) {
                names.add(d.getClass().getSimpleName());
                continue;
            }
            ShadowAlertDialog shadow = shadowOf((AlertDialog) d);
            View view = shadow.getView();
            // String.valueOf turns a null message into "null", so alerts without a message fall
            // through to the next checks.
            if (app.getString(R.string.dialog_rating_message).equals(String.valueOf(shadow.getMessage()))) {
                names.add("rating");
            } else if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof WebView) {
                String url = shadowOf((WebView) ((ViewGroup) view).getChildAt(0)).getLastLoadedUrl();
                names.add(url.equals(app.getString(R.string.history_html)) ? "history"
                        : url.equals(app.getString(R.string.initial_html)) ? "terms" : url);
            } else {
                // Any other alert is named by its title.
                names.add(String.valueOf(shadow.getTitle()));
            }
        }
        return names;
    }

    private AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The intent the app started last; calling it also drops what was started so far. */
    private Intent lastStarted(Activity activity) {
        Intent last = null;
        // Each getNextStartedActivity call removes one intent from the queue, so this loop empties
        // the queue and keeps the last intent.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    private void resumeAgain(ActivityController<Activity> c) {
        // Pausing and then resuming replays onResume, where the rating dialog is checked, without
        // a new launch.
        c.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    // ---- the rating dialog's limits ----

    @Test
    public void ratingDialogWaitsForTheResumeCount() throws Exception {
        // With 49 stored and the dialog last shown 10 days ago, the launch's resume raises the
        // count to 50 without showing it; the next resume shows the dialog, resets the count to 0
        // and stores today.
        returningUser(49, 10);
        ActivityController<Activity> c = AppLauncher.launch(null);
        assertEquals(Arrays.asList(), prompts());
        assertEquals(50, ratingCount());

        resumeAgain(c);
        assertEquals(Arrays.asList("rating"), prompts());
        // Counting starts again from today.
        assertEquals(0, ratingCount());
        assertEquals(TODAY, ratingShowDate());
    }

    @Test
    public void ratingDialogWaitsForTheDays() throws Exception {
        // With 50 stored but only 9 days passed, the resume counts 51 and shows nothing; moving
        // the show date back to 10 days makes the next resume show the dialog.
        returningUser(50, 9);
        ActivityController<Activity> c = AppLauncher.launch(null);
        assertEquals(Arrays.asList(), prompts());
        assertEquals(51, ratingCount());

        // A day later.
        prefs().edit().putString(key(R.string.key_sp_rating_dialog_show_date),
                LocalDate.now().minusDays(10).format(DAY)).commit();
        resumeAgain(c);
        assertEquals(Arrays.asList("rating"), prompts());
    }

    // ---- the rating dialog's buttons ----

    @Test
    public void rateButtonOpensTheStore() throws Exception {
        // With 50 stored and 10 days passed, the dialog appears on the launch's own resume.
        returningUser(50, 10);
        Activity a = AppLauncher.launch(null).get();
        assertEquals(Arrays.asList("rating"), prompts());
        AlertDialog rating = latest();
        assertEquals(app.getString(R.string.dialog_rating_btn), rating.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Drains what the launch started, so the next drain holds only the button's intent.
        lastStarted(a);

        // Rate opens market_url with ACTION_VIEW, and the count is 0 afterwards.
        click(rating, AlertDialog.BUTTON_POSITIVE);
        Intent store = lastStarted(a);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.market_url), store.getDataString());
        assertEquals(0, ratingCount());
    }

    @Test
    public void laterButtonPutsItOff() throws Exception {
        // Later closes the dialog and starts nothing; showing the dialog had reset the count and
        // the date, so the next resume counts 1 from today.
        returningUser(50, 30);
        ActivityController<Activity> c = AppLauncher.launch(null);
        assertEquals(Arrays.asList("rating"), prompts());
        AlertDialog rating = latest();
        assertEquals(app.getString(R.string.dialog_rating_btn_later), rating.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        lastStarted(c.get());
        click(rating, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList(), prompts());
        assertNull(lastStarted(c.get()));

        resumeAgain(c);
        assertEquals(Arrays.asList(), prompts());
        assertEquals(1, ratingCount());
        assertEquals(TODAY, ratingShowDate());
    }

    @Test
    public void alreadyRatedButtonStopsItForGood() throws Exception {
        returningUser(50, 10);
        ActivityController<Activity> c = AppLauncher.launch(null);
        assertEquals(Arrays.asList("rating"), prompts());
        AlertDialog rating = latest();
        assertEquals(app.getString(R.string.dialog_rating_btn_already), rating.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Already rated sets the count to -1, which stops both counting and showing: even 100 days
        // later a resume leaves it at -1.
        click(rating, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(), prompts());
        assertEquals(-1, ratingCount());

        // Long after, it neither counts nor shows.
        prefs().edit().putString(key(R.string.key_sp_rating_dialog_show_date),
                LocalDate.now().minusDays(100).format(DAY)).commit();
        resumeAgain(c);
        assertEquals(Arrays.asList(), prompts());
        assertEquals(-1, ratingCount());
    }

    // ---- update history ----

    @Test
    public void updateShowsTheHistoryWithTheRatingButton() throws Exception {
        // Stored version 1 under installed version 2 is an update, so the history dialog appears
        // instead of the rating dialog and version 2 is stored.
        installVersion2();
        returningUser(1, 3, 1);
        Activity a = AppLauncher.launch(null).get();
        assertEquals(Arrays.asList("history"), prompts());
        AlertDialog history = latest();
        assertEquals(app.getString(R.string.update_title), shadowOf(history).getTitle().toString());
        assertEquals(2, prefs().getInt(key(R.string.key_sp_last_version_code), 0));
        lastStarted(a);

        // The history's positive button opens the store and sets the count to -1, as Already rated
        // does.
        click(history, AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.market_url), lastStarted(a).getDataString());
        assertEquals(-1, ratingCount());
    }

    @Test
    public void historyLeavesOutTheRatingButtonOnceRated() throws Exception {
        installVersion2();
        // With the count at -1, the history hides its rating button and offers only Close as its
        // negative button.
        returningUser(1, -1, 100);
        AppLauncher.launch(null);
        assertEquals(Arrays.asList("history"), prompts());
        AlertDialog history = latest();
        assertEquals(View.GONE, history.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(app.getString(R.string.btn_close), history.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void firstLaunchShowsOnlyTheTerms() throws Exception {
        // With no stored state at all, only the terms show, and the rating counter starts at 1
        // with today's date.
        installVersion2();
        ActivityController<Activity> c = AppLauncher.launch(null);
        assertEquals(Arrays.asList("terms"), prompts());
        assertEquals(1, ratingCount());
        assertEquals(TODAY, ratingShowDate());

        // Later resumes of the same version bring no history either.
        resumeAgain(c);
        assertEquals(Arrays.asList("terms"), prompts());
    }

    // ---- the app button ----

    @Test
    public void appButtonOpensTheDevelopersPage() throws Exception {
        // Count 0 with no days passed, so no rating dialog appears in the way.
        returningUser(0, 0);
        Activity a = AppLauncher.launch(null).get();
        View button = a.findViewById(R.id.btn_marker_app);
        assertEquals(View.VISIBLE, button.getVisibility());
        lastStarted(a);

        button.performClick();
        // The button starts ACTION_VIEW on developer_url.
        Intent page = lastStarted(a);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(app.getString(R.string.developer_url), page.getDataString());
    }

    // ---- other devices ----

    @Test
    @Config(qualifiers = "en")
    public void otherDevicesGetNoButtonAndNoPrompts() throws Exception {
        installVersion2();
        // These are the same update and rating limits that bring prompts on a Japanese device;
        // under en the app button is hidden, no dialog shows, and the count stays at 50 without
        // being incremented.
        returningUser(1, 50, 10);
        Activity a = AppLauncher.launch(null).get();
        assertEquals(View.GONE, a.findViewById(R.id.btn_marker_app).getVisibility());
        assertEquals(Arrays.asList(), prompts());
        assertEquals(50, ratingCount());
    }
}
