/*
 * createFilterForType builds a fresh filter for each FilterType, some of them with a starting
 * value. FilterAdjuster wraps one such filter and picks an inner Adjuster by the filter's runtime
 * class; the Adjuster casts and keeps the filter. adjust then turns each percentage into that
 * filter's parameter through the linear range helper. Sketch and invert filters get no Adjuster,
 * so for them canAdjust is false and adjust does nothing.
 */
package jp.fenritor.ussy.gpuimage;

import android.content.Context;
import android.opengl.Matrix;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;

/**
 * The filters that the filter screen offers, and the adjuster that maps its seek bar (0..100)
 * onto each filter's own parameter.
 */
public class GPUImageFilterTools {

    public enum FilterType {
        SKETCH, TOON, CONTRAST, BRIGHTNESS, SHARPEN, INVERT, TRANSFORM2D
    }

    /**
     * Contrast starts at 2.0, brightness at 0.5 and sharpness at 2.0. Once adjust is called, the
     * matching Adjuster overwrites these with values from its own range.
     */
    public static GPUImageFilter createFilterForType(final Context context, final FilterType type) {
        switch (type) {
            case SKETCH:
                return new GPUImageSketchFilter();
            case TOON:
                return new GPUImageToonFilter();
            case CONTRAST:
                return new GPUImageContrastFilter(2.0f);
            case BRIGHTNESS:
                return new GPUImageBrightnessFilter(0.5f);
            case SHARPEN:
                return new GPUImageSharpenFilter(2.0f);
            case INVERT:
                return new GPUImageColorInvertFilter();
            case TRANSFORM2D:
                return new GPUImageTransformFilter();
            default:
                throw new IllegalStateException("No filter of that type!");
        }
    }

    public static class FilterAdjuster {
        /**
         * This is null when the filter's class has no Adjuster; both canAdjust and adjust check
         * for that.
         */
        private final Adjuster<? extends GPUImageFilter> adjuster;

        public FilterAdjuster(final GPUImageFilter filter) {
            // The filter is matched with instanceof, so a subclass of a listed filter gets that
            // filter's Adjuster.
            if (filter instanceof GPUImageToonFilter) {
                adjuster = new ToonAdjuster().filter(filter);
            } else if (filter instanceof GPUImageContrastFilter) {
                adjuster = new ContrastAdjuster().filter(filter);
            } else if (filter instanceof GPUImageBrightnessFilter) {
                adjuster = new BrightnessAdjuster().filter(filter);
            } else if (filter instanceof GPUImageSharpenFilter) {
                adjuster = new SharpnessAdjuster().filter(filter);
            } else if (filter instanceof GPUImageTransformFilter) {
                adjuster = new RotateAdjuster().filter(filter);
            } else {
                adjuster = null;
            }
        }

        public boolean canAdjust() {
            return adjuster != null;
        }

        public void adjust(final int percentage) {
            if (adjuster != null) {
                adjuster.adjust(percentage);
            }
        }

        private abstract class Adjuster<T extends GPUImageFilter> {
            private T filter;

            /**
             * The unchecked cast holds only because the constructor pairs each Adjuster with a
             * filter of its own type. A mismatched pair would throw ClassCastException once adjust
             * calls a method on getFilter().
             */
            @SuppressWarnings("unchecked")
            public Adjuster<T> filter(final GPUImageFilter filter) {
                this.filter = (T) filter;
                return this;
            }

            public T getFilter() {
                return filter;
            }

            public abstract void adjust(int percentage);

            /**
             * This maps 0..100 linearly onto start..end. For example, 25 with -1..1 gives 2 × 25 /
             * 100 − 1 = −0.5. Percentages outside 0..100 are not clamped and land outside the
             * range.
             */
            protected float range(final int percentage, final float start, final float end) {
                return (end - start) * percentage / 100.0f + start;
            }
        }

        private class ToonAdjuster extends Adjuster<GPUImageToonFilter> {
            @Override
            public void adjust(final int percentage) {
                getFilter().setThreshold(range(percentage, 0.0f, 1.0f));
            }
        }

        private class ContrastAdjuster extends Adjuster<GPUImageContrastFilter> {
            @Override
            public void adjust(final int percentage) {
                // 50 gives contrast 1.0, the middle of 0..2.
                getFilter().setContrast(range(percentage, 0.0f, 2.0f));
            }
        }

        private class BrightnessAdjuster extends Adjuster<GPUImageBrightnessFilter> {
            @Override
            public void adjust(final int percentage) {
                // 50 gives brightness 0, the middle of -1..1.
                getFilter().setBrightness(range(percentage, -1.0f, 1.0f));
            }
        }

        private class SharpnessAdjuster extends Adjuster<GPUImageSharpenFilter> {
            @Override
            public void adjust(final int percentage) {
                // 50 gives sharpness 0; 0 gives -4 and 100 gives 4.
                getFilter().setSharpness(range(percentage, -4.0f, 4.0f));
            }
        }

        private class RotateAdjuster extends Adjuster<GPUImageTransformFilter> {
            @Override
            public void adjust(final int percentage) {
                // This builds a 4x4 column-major matrix that rotates about the z axis, so the
                // picture turns within its own plane. The angle is in degrees, so 100 gives a full
                // 360° turn, which looks the same as 0.
                float[] transform = new float[16];
                Matrix.setRotateM(transform, 0, range(percentage, 0.0f, 360.0f), 0, 0, 1.0f);
                getFilter().setTransform3D(transform);
            }
        }
    }
}
