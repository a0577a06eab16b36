// Stand-in for MPAndroidChart's Description (the MPAndroidChart v3.0.0 library is not on the classpath); the stand-in charts draw no description text.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
