package de.lanveria.untamednaturechallengeapp

import de.lanveria.untamednaturechallengeapp.backend.BackendServer
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start here: MainActivity in its host, Robolectric, against the backend stand-in on a
 * free local port (-Dbackend.port and -Dbackend.admin=<e-mail> set them). Kept out of the normal
 * test run; `mvn -B test -Dtest=StartApp` runs it, writes target/screen.png and prints the texts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = BackendServer(Integer.getInteger("backend.port", 0), System.getProperty("backend.admin")).start()
        System.setProperty("untamednature.backendUrl", server.url)
        try {
            val app = AppDriver.launch()
            app.awaitText("Copyright & Nutzung")
            val image = app.activity.scene!!.render(System.nanoTime())
            File("target/screen.png").writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
            println("Backend stand-in: ${server.url}")
            println("Screen written to target/screen.png; it shows:")
            app.texts().forEach { println("  $it") }
        } finally {
            server.stop()
        }
    }
}
