package com.calsania.rooplay

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The app's start in Robolectric, its host here: `mvn -q test -Dtest=Launcher` launches
 * MainActivity, reports each page as loaded, as a WebView would, and prints the app's log. It is
 * not named as a test, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun Launch() {
        ShadowLog.stream = System.out
        Pages.Launch()
    }
}
