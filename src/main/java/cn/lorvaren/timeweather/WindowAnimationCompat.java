package cn.lorvaren.timeweather;

import android.graphics.Insets;
import android.os.ext.SdkExtensions;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

public abstract class WindowAnimationCompat {

    /**
     * 30 is the API level of Android R, so this reads that extension's version.
     */
    public static int getAndroidRExtensionVersion() {
        return SdkExtensions.getExtensionVersion(30);
    }

    public static WindowInsetsAnimation.Bounds newBounds(Insets lowerBound, Insets upperBound) {
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }

    /**
     * WindowInsetsAnimation and its Bounds exist only from API 30, so call these only after a
     * version check.
     */
    public static WindowInsetsAnimation newAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }

    public static void doNothing() {}

    public static void setBuilderInsetsBackport(WindowInsets.Builder builder, int window_type, Insets insets) {
        builder.setInsets(window_type, insets);
    }
}
