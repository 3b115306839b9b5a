/*
 * Launches the main activity before each test and then drives three managers directly, without
 * going through a screen. FrameManager draws a line between two touched points on a zoomed picture
 * into a bitmap. RotationManager is given fake accelerometer and magnetometer readings across a
 * stop and a start; the sensors are registered on Robolectric's SensorManager shadow and the
 * events are passed straight to onSensorChanged. EvernoteManager is asked for a note with an
 * unusable note-store string, and the test polls until onError is called, idling the main looper
 * on each pass.
 */
package jp.fenritor.ussy.managers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.evernote.edam.type.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

import jp.fenritor.ussy.AppLauncher;
import jp.fenritor.ussy.managers.RotationManager.ROTATION_TYPE;

/** The managers that no screen of the app drives yet: the line, the turns of the device, a note's fetch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManagerRulesTest {
    private Activity a;

    @Before
    public void start() throws Exception {
        // AppLauncher.launch gives an activity controller; only the activity it holds is used
        // here.
        a = AppLauncher.launch(null).get();
    }

    @Test
    public void aLineIsDrawnWhereItsPointsWereTouchedOnAZoomedPicture() {
        FrameManager f = new FrameManager(a);
        f.setDisplayImageView(ScreenManager.getInstance().getDisplayImageView());
        // The picture is set to zoom 2 and offset (-100, -50) before the two points are added.
        f.setCurrentZoomRate(2);
        f.setCurrentOffset(-100, -50);
        f.addStartPoint(40, 100);
        f.addEndPoint(160, 100);
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // drawLines paints onto a 200 by 200 bitmap, so the pixels checked below come from this
        // one call.
        f.drawLines(new Canvas(b), a, null);
        // The pixel midway between the touches at x = 40 and x = 160, and the one a row above it,
        // are ORed together. One must be red and the other red or fully transparent, so a line
        // drawn one pixel higher still passes.
        assertEquals(Color.RED, b.getPixel(100, 100) | b.getPixel(100, 99));
    }

    @Test
    public void aTurnMadeWhileStoppedIsNoTurnWhenStartedAgain() throws Exception {
        SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(compass);
        List<ROTATION_TYPE> events = new ArrayList<>();
        RotationManager r = new RotationManager(a);
        // Every reported rotation type is collected, so the assertions can look for NEUTRAL and
        // for the two azimuth events.
        r.SetListener(events::add);
        // Azimuth limits of -15 and 15 are set, so a quarter turn between readings would land
        // outside them.
        r.setCallbackAzimuth(-15, 15);
        r.start();
        // Held upright, its back to the north, until it counts as still.
        for (int i = 0; i < 12; i++) {
            // Twelve samples, each at least 110 ms apart, give more than 1.3 s of unchanged
            // readings.
            sample(r, gravity, compass, 0, -30);
        }
        // NEUTRAL must have been reported before the stop; otherwise the check after the restart
        // would prove nothing.
        assertTrue(events.contains(ROTATION_TYPE.NEUTRAL));
        r.stop();
        r.start();
        // The list is cleared only after the restart, so the check below sees only what the
        // reading taken after the restart causes.
        events.clear();
        // Turned a quarter while stopped.
        sample(r, gravity, compass, 30, 0);
        // The collected events are the assertion message, so a failure shows what was reported.
        assertFalse(events.toString(), events.contains(ROTATION_TYPE.AZIMUTH_OVER) || events.contains(ROTATION_TYPE.AZIMUTH_UNDER));
    }

    /** One reading of both sensors, later than the manager's shortest interval. */
    private static void sample(RotationManager r, Sensor gravity, Sensor compass, float north, float back) throws Exception {
        // Thread.sleep waits in real time, not on Robolectric's clock, so readings sent straight
        // to the manager arrive with a real gap between them.
        Thread.sleep(110);
        // The magnetic vector is (north, -20, back): it was (0, -20, -30) before the stop and is
        // (30, -20, 0) after. Gravity stays (0, 9.8, 0), along the device's y axis, so the device
        // counts as held upright throughout.
        r.onSensorChanged(SensorEventBuilder.newBuilder(compass, new float[] {north, -20, back}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        r.onSensorChanged(SensorEventBuilder.newBuilder(gravity, new float[] {0, 9.8f, 0}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
    }

    @Test
    public void aNoteStoreThatCannotBeMadeIsReportedAsAnError() throws Exception {
        // A one-element array lets the anonymous listener store the exception where the test can
        // read it.
        Exception[] error = new Exception[1];
        new EvernoteManager(a).getNote("guid", "no address", null, false, new EvernoteManager.EvernoteListener<Note>() {
            @Override
            public void onSuccess(Note result) {
            }

            @Override
            public void onError(Exception e) {
                error[0] = e;
            }
        });
        // Up to 100 rounds of 20 ms, about two seconds, each idling the main looper so that a
        // callback posted there can run. The loop ends as soon as onError has stored an exception.
        for (int i = 0; i < 100 && error[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(error[0]);
    }
}
