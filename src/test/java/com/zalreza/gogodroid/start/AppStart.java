package com.zalreza.gogodroid.start;

import org.robolectric.annotation.GraphicsMode;

/**
 * The start with its screens shown: AppStartTest's two runs, each screen that shows content printed
 * (the activity and its texts) and drawn to target/start/ with Robolectric's native graphics, and
 * what the application and MainActivity started. The start, not one of the build's tests; run it with
 *
 *   mvn -B test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppStartTest {
    @Override
    boolean printing() {
        return true;
    }
}
