/*
 * Drives the Setup screen end to end: the main activity is launched, its terms dialog is accepted,
 * the Setup toolbar button is pressed, and SetupActivity is built from the intent the main screen
 * asked to start for a result. Helpers find a preference row by its key through the list adapter,
 * tap it or pick a ListPreference entry, and answer the latest alert dialog. returnFrom feeds
 * Setup's result code and intent back to the paused main activity and resumes it, so each test
 * checks the effect on the main screen. The effects covered are the tutorial panel, the reset
 * prompts and restarts, the web dialogs, text deletion, the notification, hiding the home folder,
 * the seek bar distance, the slider modes and the chart options. The fields main and setupRequest
 * are set by start and openSetup, which must run in that order before returnFrom.
 */
package jp.fenritor.ussy.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import jp.fenritor.ussy.AppLauncher;
import jp.fenritor.ussy.activities.ChartOptionActivity;
import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.activities.SeekBarPreference;
import jp.fenritor.ussy.activities.SetupActivity;
import jp.fenritor.ussy.activities.TemplateActivity;
import jp.fenritor.ussy.managers.ScreenManager;
import jp.fenritor.ussy.managers.TextManager;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.slider.SliderView;

/**
 * The Setup screen from the toolbar's Setup button: each setting and action, seen on the main
 * screen after returning.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupTest {

    /**
     * Controller of the main activity, set by start. openSetup and returnFrom use it to pause,
     * stop, restart and resume the activity.
     */
    private ActivityController<Activity> main;
    /**
     * The for-result intent captured by openSetup. returnFrom hands it back together with Setup's
     * result, so the result is matched to that request.
     */
    private Intent setupRequest;

    /** Starts the app and closes the first-start terms dialog. */
    private Activity start() throws Exception {
        main = AppLauncher.launch(null);
        // Right after launch, the terms dialog must be the latest dialog. The cast on the next
        // line fails if that dialog is not an AlertDialog.
        Dialog terms = ShadowDialog.getLatestDialog();
        ((AlertDialog) terms).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return main.get();
    }

    /** Taps the toolbar's Setup button; the main screen goes to the background. */
    private SetupActivity openSetup() {
        // The click makes the main activity request SetupActivity. Robolectric only records that
        // request, so the activity is built by hand below from the same intent.
        main.get().findViewById(R.id.btn_marker_setup).performClick();
        setupRequest = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // The main activity is paused and stopped as it would be when another screen comes to the
        // front, which lets returnFrom restart it later.
        main.pause().stop();
        return Robolectric.buildActivity(SetupActivity.class, setupRequest).setup().get();
    }

    /** The main screen comes back with what the Setup screen returned (back key if still open). */
    private void returnFrom(Activity setup) {
        // A Setup screen that finished itself has already left. Only one that is still open is
        // sent the back key, so it finishes the way a user would leave it.
        if (!setup.isFinishing()) {
            setup.onBackPressed();
        }
        main.restart();
        // The result is delivered between restart and resume, which is where Android delivers
        // onActivityResult: before onResume.
        shadowOf(main.get()).receiveResult(setupRequest, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        main.resume();
        // Runs whatever the result handling posted to the main looper, such as dialogs or
        // restarts, before the test inspects the screen.
        ShadowLooper.idleMainLooper();
    }

    /** The list position of the preference whose key is the string keyRes. */
    private static int position(PreferenceActivity screen, int keyRes) {
        // The adapter's items can include objects that are not Preferences; the instanceof check
        // skips them.
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && screen.getString(keyRes).equals(((Preference) item).getKey())) {
                return i;
            }
        }
        // A missing key fails the test with the key's string in the message, instead of returning
        // an invalid position.
        throw new AssertionError("no row " + screen.getString(keyRes));
    }

    private static View row(PreferenceActivity screen, int keyRes) {
        ListView list = screen.getListView();
        // Builds a fresh row view from the adapter with no view to reuse. Tests read the seek bar
        // and its label from this row.
        return list.getAdapter().getView(position(screen, keyRes), null, list);
    }

    /** Taps the row of the preference whose key is the string keyRes. */
    private static void tap(PreferenceActivity screen, int keyRes) {
        int i = position(screen, keyRes);
        // performItemClick goes through the ListView's item-click path, so the preference screen
        // handles it like a user tap. The position also serves as the id.
        screen.getListView().performItemClick(row(screen, keyRes), i, i);
        ShadowLooper.idleMainLooper();
    }

    /** Taps a row of a ListPreference's dialog: the entry whose value is valueRes. */
    private static void choose(PreferenceActivity screen, int keyRes, int valueRes) {
        tap(screen, keyRes);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListPreference pref = (ListPreference) screen.findPreference(screen.getString(keyRes));
        // The dialog lists the entries in the order of their values, so the index of the value is
        // also the row to click. findIndexOfValue gives -1 for an unknown value, and building that
        // row would then fail.
        int index = pref.findIndexOfValue(screen.getString(valueRes));
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, list.getItemIdAtPosition(index));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks the given button, for example BUTTON_POSITIVE, on the most recent dialog and then
     * flushes the looper. It assumes that dialog is an AlertDialog.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static SharedPreferences settings() {
        // The app's default shared preferences, which hold the values checked by these tests.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void tutorialFromSetupAndToolbarWithItsWindowButtons() throws Exception {
        Activity app = start();
        View panel = ScreenManager.getInstance().getTutorialLayout();
        // The panel is hidden at start. The later steps show that both Setup's tutorial row and
        // the toolbar button reveal it.
        assertEquals(View.INVISIBLE, panel.getVisibility());

        SetupActivity setup = openSetup();
        AppLauncher.screenshot(setup, "setup");
        // The tutorial row finishes Setup by itself, so returnFrom skips the back key and only
        // passes the result on.
        tap(setup, R.string.key_setup_tutorial);
        assertTrue(setup.isFinishing());
        returnFrom(setup);

        assertEquals(View.VISIBLE, panel.getVisibility());
        WebView web = app.findViewById(R.id.tuWevView);
        assertEquals(app.getString(R.string.tutorial_url), shadowOf(web).getLastLoadedUrl());
        AppLauncher.screenshot(app, "tutorial");

        // The main layout's height bounds the bottom window mode: the panel must be taller than 0
        // and at most half this height, with 1 pixel allowed for rounding. For example, a
        // 1000-pixel layout allows up to 501.
        int height = app.findViewById(R.id.main_layout).getHeight();
        app.findViewById(R.id.tuBtnWindowB).performClick();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) panel.getLayoutParams();
        assertTrue(lp.height > 0 && lp.height <= height / 2 + 1);
        assertEquals(RelativeLayout.TRUE, lp.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        // Moving the panel to the top sets ALIGN_PARENT_TOP and must also clear the bottom rule,
        // which getRule then reports as 0.
        app.findViewById(R.id.tuBtnWindowT).performClick();
        assertEquals(RelativeLayout.TRUE, lp.getRule(RelativeLayout.ALIGN_PARENT_TOP));
        assertEquals(0, lp.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        // The full window mode must give the panel a MATCH_PARENT height.
        app.findViewById(R.id.tuBtnWindowF).performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, panel.getLayoutParams().height);
        app.findViewById(R.id.tuBtnClose).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // The toolbar button reopens the panel without going through Setup.
        app.findViewById(R.id.btn_marker_tutorial).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void resetSettingsAsksThenRestartsWithDefaults() throws Exception {
        start();
        SetupActivity setup = openSetup();
        // Tapping the checkbox row turns show_credit on. Its stored true value is what the reset
        // must later remove.
        tap(setup, R.string.key_setup_show_credit);
        assertTrue(settings().getBoolean(setup.getString(R.string.key_setup_show_credit), false));
        returnFrom(setup);
        setup = openSetup();

        // Reset asks for confirmation only on the main screen, after Setup has returned. Declining
        // must leave the stored value unchanged.
        tap(setup, R.string.key_setup_reset_settings);
        returnFrom(setup);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(settings().getBoolean(setup.getString(R.string.key_setup_show_credit), false));

        setup = openSetup();
        tap(setup, R.string.key_setup_reset_settings);
        returnFrom(setup);
        // Accepting clears the settings and starts MainViewerActivity again. The key must be
        // absent afterwards, not merely false.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MainViewerActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(settings().contains(setup.getString(R.string.key_setup_show_credit)));

        // Clearing the recorded dialogs makes the null check below refer only to dialogs from the
        // relaunch.
        ShadowDialog.reset();
        AppLauncher.launch(restart);
        // The new start wrote the defaults again; the first-start terms are not shown again.
        assertEquals(setup.getString(R.string.val_slider_scroll), settings().getString(setup.getString(R.string.key_setup_slider_b), null));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void resetAllClearsTextsAndStoredStateThenRestarts() throws Exception {
        Activity app = start();
        // One quick text makes the count 1, so the drop to 0 after Reset all can be observed.
        ScreenManager.getInstance().addQuickText("Hello");
        assertEquals(1, TextManager.getInstance().getTextNum());
        SetupActivity setup = openSetup();
        tap(setup, R.string.key_setup_show_credit);
        // Reset all is tapped straight after the toggle, without leaving Setup in between.
        tap(setup, R.string.key_setup_reset_all);
        returnFrom(setup);
        answer(DialogInterface.BUTTON_POSITIVE);

        // The texts are already gone in the running process before the restart, and the credit
        // setting is removed as well.
        assertEquals(0, TextManager.getInstance().getTextNum());
        assertFalse(settings().contains(app.getString(R.string.key_setup_show_credit)));
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        ShadowDialog.reset();
        AppLauncher.launch(restart);
        // Stored state is gone too: the new start shows the first-start terms again, with no text.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(0, TextManager.getInstance().getTextNum());
        // The new start writes the slider defaults again, as it does after a settings reset.
        assertEquals(app.getString(R.string.val_slider_scroll), settings().getString(app.getString(R.string.key_setup_slider_b), null));
    }

    @Test
    public void licenceAndTermsOpenTheirWebViewDialogs() throws Exception {
        Activity app = start();
        // Each row holds the preference key, the expected dialog title string, and the URL string
        // expected in the dialog's WebView.
        int[][] rows = {
                {R.string.key_setup_license, R.string.dialog_license, R.string.license_html},
                {R.string.key_setup_terms_of_service, R.string.dialog_terms_of_service, R.string.initial_html}};
        for (int[] row : rows) {
            SetupActivity setup = openSetup();
            tap(setup, row[0]);
            returnFrom(setup);
            // The dialog is opened by the main screen after Setup's result arrives, so it is the
            // latest dialog once returnFrom has run.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(row[1]), shadowOf(dialog).getTitle().toString());
            // The WebView is found by a depth-first walk of the dialog window's views.
            WebView web = findWebView(dialog.getWindow().getDecorView());
            assertEquals(app.getString(row[2]), shadowOf(web).getLastLoadedUrl());
            answer(DialogInterface.BUTTON_POSITIVE);
            assertFalse(dialog.isShowing());
        }
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when the tree
     * holds none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void deleteAllTextsAsksThenNoTextIsLeft() throws Exception {
        start();
        ScreenManager.getInstance().addQuickText("One");
        ScreenManager.getInstance().addQuickText("Two");
        SetupActivity setup = openSetup();
        // Delete all asks inside Setup itself. Answering Negative keeps both texts and leaves
        // Setup open.
        tap(setup, R.string.key_mkr_setting_delete_all);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(setup.isFinishing());
        assertEquals(2, TextManager.getInstance().getTextNum());

        tap(setup, R.string.key_mkr_setting_delete_all);
        // Confirming deletes the texts and finishes Setup, so returnFrom only hands back the
        // result.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(setup.isFinishing());
        returnFrom(setup);
        assertEquals(0, TextManager.getInstance().getTextNum());
        // The assertion after this pause expects the stored text list to be the empty JSON array
        // "[]", not an absent value. Pausing is therefore what writes the list.
        main.pause();
        assertEquals("[]", main.get().getSharedPreferences(main.get().getString(R.string.key_sp_common), 0)
                .getString(main.get().getString(R.string.key_sp_prev_texts), null));
    }

    @Test
    public void notificationSettingPostsAndCancelsTheOngoingNotification() throws Exception {
        Activity app = start();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The shadow NotificationManager counts the posted notifications. None exist before the
        // setting is turned on.
        assertEquals(0, shadowOf(nm).size());

        SetupActivity setup = openSetup();
        // The tap turns the setting on, and the main screen posts the notification once Setup
        // returns.
        tap(setup, R.string.key_setup_enable_notification);
        returnFrom(setup);
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification must carry FLAG_ONGOING_EVENT and use a channel that is registered with
        // the manager.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        // The content intent is a PendingIntent. Its shadow gives back the saved intent, which
        // must open MainViewerActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainViewerActivity.class.getName(), tap.getComponent().getClassName());

        setup = openSetup();
        // A second tap turns the setting off, and the notification is cancelled on return.
        tap(setup, R.string.key_setup_enable_notification);
        returnFrom(setup);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void hideHomeFolderRenamesItAndThePictureStillOpens() throws Exception {
        Activity app = start();
        // The home folder under external storage, under its visible name and under the dotted name
        // that the setting renames it to.
        File home = new File(Environment.getExternalStorageDirectory(), "Utsuserundesu");
        File hidden = new File(Environment.getExternalStorageDirectory(), ".Utsuserundesu");
        File picture = new File(home, "images/pic.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(37, 23, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ((MainViewerActivity) app).openFile(picture.getPath());
        // Opens the picture from the home folder so that it is the picture the app remembers for
        // its next start.
        ShadowLooper.idleMainLooper();

        SetupActivity setup = openSetup();
        tap(setup, R.string.key_setup_hide_home_dir);
        returnFrom(setup);
        // The whole folder is renamed, so the picture is now under the dotted name with the same
        // relative path.
        assertFalse(home.exists());
        assertTrue(new File(hidden, "images/pic.png").isFile());

        // After a full restart the picture still loads (width 37, from the 37 by 23 PNG), and the
        // stored path points into the hidden folder.
        main.pause().stop().destroy();
        ActivityController<Activity> again = AppLauncher.launch(null);
        assertEquals(37, ScreenManager.getInstance().getImageWidth());
        assertEquals(new File(hidden, "images/pic.png").getPath(), again.get().getSharedPreferences(app.getString(R.string.key_sp_common), 0)
                .getString(app.getString(R.string.key_sp_path_j), null));
    }

    @Test
    public void markerDistanceReachesTextManager() throws Exception {
        start();
        SetupActivity setup = openSetup();
        View row = row(setup, R.string.key_mkr_setting_distance);
        SeekBar bar = row.findViewById(R.id.pref_seekbar);
        TextView label = row.findViewById(R.id.pref_seekbar_text);
        // The bar starts at 100 before any change.
        assertEquals(100, bar.getProgress());
        // The listener is called by hand around setProgress, as a user's drag would call start and
        // stop tracking. The label is checked only after the stop callback.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(40);
        drag.onStopTrackingTouch(bar);
        // The label shows the progress followed by dp.
        assertEquals("40dp", label.getText().toString());
        returnFrom(setup);
        // A bar value of 40 reaches TextManager as 4.0, one tenth of the progress.
        assertEquals(4.0f, TextManager.getInstance().getDistanceOfTarget(), 0f);

        // A new Setup screen reads 40 back from storage.
        setup = openSetup();
        assertEquals(40, ((SeekBar) row(setup, R.string.key_mkr_setting_distance).findViewById(R.id.pref_seekbar)).getProgress());
    }

    @Test
    public void seekBarRowShowsAStoredValueAboveAHundredOnceItsMaximumIsRaised() throws Exception {
        Activity app = start();
        // The value 150 is stored directly, and the preference's maximum is raised to 200 before
        // the row is built. A SeekBar clamps its progress to its maximum, so without the raise the
        // bar could not show 150.
        settings().edit().putInt(app.getString(R.string.key_mkr_setting_distance), 150).commit();
        SetupActivity setup = openSetup();
        ((SeekBarPreference) setup.findPreference(setup.getString(R.string.key_mkr_setting_distance))).setMax(200);
        View row = row(setup, R.string.key_mkr_setting_distance);
        assertEquals(150, ((SeekBar) row.findViewById(R.id.pref_seekbar)).getProgress());
        assertEquals("150dp", ((TextView) row.findViewById(R.id.pref_seekbar_text)).getText().toString());
    }

    /** Setup's slider row opens TemplateActivity; back twice returns to the main screen. */
    private TemplateActivity openTemplate(SetupActivity setup) {
        // The control category row starts TemplateActivity. Robolectric records the intent, and
        // the activity is built from it here.
        tap(setup, R.string.key_setup_category_control);
        Intent intent = shadowOf(setup).getNextStartedActivity();
        assertEquals(TemplateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TemplateActivity.class, intent).setup().get();
    }

    @Test
    public void sliderSettingsChangeTheSlidersOnReturn() throws Exception {
        Activity app = start();
        ScreenManager screen = ScreenManager.getInstance();
        // Defaults: the right slider is shown and the left slider is in scroll mode.
        assertEquals(View.VISIBLE, screen.getSliderRView().getVisibility());
        assertEquals(SliderView.TYPE.SCROLL, type(screen.getSliderLView()));

        SetupActivity setup = openSetup();
        TemplateActivity template = openTemplate(setup);
        // All three sliders are changed on the template screen. Back leaves that screen, and
        // returnFrom then sends Setup's result to the main screen.
        choose(template, R.string.key_setup_slider_r, R.string.val_slider_not_use);
        choose(template, R.string.key_setup_slider_l, R.string.val_slider_zoom);
        choose(template, R.string.key_setup_slider_b, R.string.val_slider_not_use);
        template.onBackPressed();
        returnFrom(setup);

        // A slider set to Not used is GONE and has type NONE, while the left slider now zooms.
        assertEquals(View.GONE, screen.getSliderRView().getVisibility());
        assertEquals(SliderView.TYPE.NONE, type(screen.getSliderRView()));
        assertEquals(SliderView.TYPE.ZOOM, type(screen.getSliderLView()));
        assertEquals(View.GONE, screen.getSliderBView().getVisibility());
        AppLauncher.screenshot(app, "sliders");
    }

    /**
     * Reads the private _type field by reflection. It throws NoSuchFieldException if the field is
     * renamed.
     */
    private static SliderView.TYPE type(SliderView v) throws Exception {
        java.lang.reflect.Field f = SliderView.class.getDeclaredField("_type");
        f.setAccessible(true);
        return (SliderView.TYPE) f.get(v);
    }

    @Test
    public void templateShowsChoicesAsSummariesAndEnablesDisplaySettings() throws Exception {
        start();
        TemplateActivity template = openTemplate(openSetup());
        AppLauncher.screenshot(template, "template");
        assertEquals("[Zoom]", summary(template, R.string.key_setup_slider_r));
        assertEquals("[Scroll]", summary(template, R.string.key_setup_slider_b));
        // Continuous scroll is shown disabled while the bottom slider is Scroll or Not used, and
        // enabled once it is Flip.
        assertFalse(pref(template, R.string.key_setup_cont_scroll).isEnabled());

        choose(template, R.string.key_setup_slider_b, R.string.val_slider_flip);
        assertEquals("[Flip]", summary(template, R.string.key_setup_slider_b));
        assertTrue(pref(template, R.string.key_setup_cont_scroll).isEnabled());
        assertTrue(pref(template, R.string.key_setup_slider_b_display).isEnabled());
        choose(template, R.string.key_setup_slider_b, R.string.val_slider_not_use);
        // Setting a slider to Not used disables its own display setting, while the display setting
        // of the right slider stays enabled.
        assertFalse(pref(template, R.string.key_setup_slider_b_display).isEnabled());
        assertFalse(pref(template, R.string.key_setup_cont_scroll).isEnabled());

        choose(template, R.string.key_setup_slider_l, R.string.val_slider_not_use);
        assertEquals("[Not used]", summary(template, R.string.key_setup_slider_l));
        assertFalse(pref(template, R.string.key_setup_slider_l_display).isEnabled());
        assertTrue(pref(template, R.string.key_setup_slider_r_display).isEnabled());

        // A new screen reads the stored choices back.
        template = Robolectric.buildActivity(TemplateActivity.class).setup().get();
        // Built without an intent, the new screen must take both the summary and the enabled
        // states from the stored values.
        assertEquals("[Not used]", summary(template, R.string.key_setup_slider_b));
        assertFalse(pref(template, R.string.key_setup_slider_l_display).isEnabled());
    }

    private static Preference pref(PreferenceActivity screen, int keyRes) {
        return screen.findPreference(screen.getString(keyRes));
    }

    /**
     * A null summary stays null, so a comparison fails as an assertion rather than with a
     * NullPointerException.
     */
    private static String summary(PreferenceActivity screen, int keyRes) {
        CharSequence s = pref(screen, keyRes).getSummary();
        return s == null ? null : s.toString();
    }

    @Test
    public void chartOptionShowsAndKeepsKindAndDateFormat() throws Exception {
        // Built directly, without the main screen. The kind's summary is empty before any choice
        // is made.
        ChartOptionActivity chart = Robolectric.buildActivity(ChartOptionActivity.class).setup().get();
        assertEquals("", summary(chart, R.string.key_chart_kind));
        choose(chart, R.string.key_chart_kind, R.string.val_chart_kind_2d_num);
        choose(chart, R.string.key_chart_date_format, R.string.val_chart_date_format_MM_DD_hh);
        assertEquals("[2D chart (count)]", summary(chart, R.string.key_chart_kind));
        AppLauncher.screenshot(chart, "chart_option");

        // A second instance checks that both choices were stored, and that the raw stored value is
        // the chosen entry's value.
        chart = Robolectric.buildActivity(ChartOptionActivity.class).setup().get();
        assertEquals("[2D chart (count)]", summary(chart, R.string.key_chart_kind));
        assertEquals("[Month/Day Hour]", summary(chart, R.string.key_chart_date_format));
        assertEquals(chart.getString(R.string.val_chart_date_format_MM_DD_hh),
                settings().getString(chart.getString(R.string.key_chart_date_format), null));
    }
}
