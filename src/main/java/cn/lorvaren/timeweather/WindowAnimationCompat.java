/*
 * Groups static pass-throughs to the window-insets animation classes and to the SDK extension
 * version query, so those platform types are touched only inside this class. Each method forwards
 * its arguments and returns the platform result directly, with no version checks of its own.
 * doNothing has an empty body.
 */
package cn.lorvaren.timeweather;

import android.graphics.Insets;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

public abstract class WindowAnimationCompat {

    /**
     * Reads the version of the SDK extension that came with Android R (API 30).
     */
    public static int getAndroidRExtensionVersion() {
        // SdkExtensions itself first appears in Android R, so this call needs at least that
        // platform level.
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }

    public static WindowInsetsAnimation.Bounds newBounds(Insets lowerBound, Insets upperBound) {
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }

    public static WindowInsetsAnimation newAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }

    public static void doNothing() {}

    public static void setBuilderInsetsBackport(WindowInsets.Builder builder, int typeMask, Insets insets) {
        builder.setInsets(typeMask, insets);
    }
}
