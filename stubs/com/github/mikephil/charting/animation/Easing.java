// Stand-in for MPAndroidChart's Easing (the MPAndroidChart v3.0.0 library is not on the classpath).
// The stand-in charts draw their final state at once, so an easing option is only accepted.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
