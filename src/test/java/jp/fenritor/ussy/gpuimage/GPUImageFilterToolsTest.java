/*
 * Walks GPUImageFilterTools through every FilterType using tables of expected results. The first
 * test checks which GPUImage filter class createFilterForType returns for each type, and whether a
 * FilterAdjuster wrapped around it reports canAdjust. The second test drives FilterAdjuster.adjust
 * with seek-bar percentages of 0, 50 and 100. It reads each filter's value back by field name
 * through reflection, and for the transform filter it compares the 3D matrix with a rotation built
 * by android.opengl.Matrix.
 */
package jp.fenritor.ussy.gpuimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.fenritor.ussy.gpuimage.GPUImageFilterTools.FilterAdjuster;
import jp.fenritor.ussy.gpuimage.GPUImageFilterTools.FilterType;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GPUImageFilterToolsTest {

    /**
     * Every filter is made against the Robolectric application context.
     */
    private static GPUImageFilter create(FilterType type) {
        return GPUImageFilterTools.createFilterForType(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void eachTypeGivesItsFilterAndOnlyFiltersWithAParameterCanAdjust() {
        // Each row holds a filter type, the class createFilterForType must return, and whether
        // FilterAdjuster may adjust the result.
        Object[][] rules = {
                {FilterType.SKETCH, GPUImageSketchFilter.class, false},
                {FilterType.TOON, GPUImageToonFilter.class, true},
                {FilterType.CONTRAST, GPUImageContrastFilter.class, true},
                {FilterType.BRIGHTNESS, GPUImageBrightnessFilter.class, true},
                {FilterType.SHARPEN, GPUImageSharpenFilter.class, true},
                {FilterType.INVERT, GPUImageColorInvertFilter.class, false},
                {FilterType.TRANSFORM2D, GPUImageTransformFilter.class, true},
        };
        // Comparing the table's length with FilterType.values() makes any new enum constant fail
        // this test until it gets a row here.
        assertEquals(FilterType.values().length, rules.length);
        for (Object[] rule : rules) {
            GPUImageFilter filter = create((FilterType) rule[0]);
            assertEquals(rule[1], filter.getClass());
            // The type's name is the assertion message, so a failure names the row that broke.
            assertEquals(rule[0].toString(), rule[2], new FilterAdjuster(filter).canAdjust());
        }
        // A bare GPUImageFilter, which no FilterType produces, must not be adjustable either.
        assertEquals(false, new FilterAdjuster(new GPUImageFilter()).canAdjust());
    }

    @Test
    public void seekBarPercentMapsOntoEachFiltersRange() {
        // Each row names the filter's field and the values it must hold at 0 and 100 percent; at
        // 50 percent it must hold their midpoint, for example SHARPEN gives (-4 + 4) / 2 = 0 and
        // BRIGHTNESS gives 0.
        Object[][] ranges = {
                {FilterType.TOON, "mThreshold", 0f, 1f},
                {FilterType.CONTRAST, "mContrast", 0f, 2f},
                {FilterType.BRIGHTNESS, "mBrightness", -1f, 1f},
                {FilterType.SHARPEN, "mSharpness", -4f, 4f},
        };
        for (Object[] range : ranges) {
            GPUImageFilter filter = create((FilterType) range[0]);
            FilterAdjuster adjuster = new FilterAdjuster(filter);
            float start = (Float) range[2], end = (Float) range[3];
            adjuster.adjust(0);
            // The value is fetched from the filter's field by name through ReflectionHelpers, so
            // these names must match the library's field names.
            assertEquals(start, (float) ReflectionHelpers.getField(filter, (String) range[1]), 1e-6f);
            adjuster.adjust(50);
            assertEquals((start + end) / 2, (float) ReflectionHelpers.getField(filter, (String) range[1]), 1e-6f);
            adjuster.adjust(100);
            assertEquals(end, (float) ReflectionHelpers.getField(filter, (String) range[1]), 1e-6f);
        }

        // Rotation: 0..100 turns the picture 0..360 degrees about the screen's axis.
        GPUImageTransformFilter transform = (GPUImageTransformFilter) create(FilterType.TRANSFORM2D);
        // Twenty-five of the hundred steps is a quarter of 360 degrees, so the transform must
        // equal a 90-degree rotation about the z axis (0, 0, 1), within 1e-6 per matrix element.
        new FilterAdjuster(transform).adjust(25);
        float[] quarter = new float[16];
        Matrix.setRotateM(quarter, 0, 90f, 0, 0, 1f);
        assertArrayEquals(quarter, transform.getTransform3D(), 1e-6f);
    }
}
