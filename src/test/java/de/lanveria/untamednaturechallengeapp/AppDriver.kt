package de.lanveria.untamednaturechallengeapp

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import de.lanveria.untamednaturechallengeapp.backend.BackendServer
import org.jetbrains.skia.Bitmap
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts a fresh backend stand-in for each test and points the app's address setting at it. */
abstract class BackendTest {
    lateinit var server: BackendServer

    @Before
    fun startServer() {
        server = BackendServer(adminEmail = ADMIN_EMAIL).start()
        System.setProperty("untamednature.backendUrl", server.url)
    }

    @After
    fun stopServer() = server.stop()

    companion object {
        const val ADMIN_EMAIL = "admin@example.org"
        const val PASSWORD = "geheimes-passwort"
    }
}

/** Drives MainActivity's composition through its semantics tree, as a user would. */
class AppDriver(private val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    private var frameNanos = 0L

    /** Runs what the main looper holds, then renders a frame so state changes reach the tree. */
    fun frame() {
        shadowOf(Looper.getMainLooper()).idle()
        frameNanos += 100_000_000L
        activity.scene!!.render(frameNanos)
    }

    fun nodes(): List<SemanticsNode> = activity.scene!!.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String) = texts().any { text in it }

    /** The colour drawn at the centre of the node that shows [text]. */
    fun colourAt(text: String): Int {
        val centre = nodes().first { text in it.texts() }.boundsInRoot.center
        return Bitmap.makeFromImage(activity.scene!!.render(frameNanos)).getColor(centre.x.toInt(), centre.y.toInt())
    }

    /** Whether a node showing exactly [text] (a clickable one when [clickable]) is wholly on screen, clipped by nothing. */
    fun inView(text: String, clickable: Boolean) = nodes().any { node ->
        val bounds = node.boundsInRoot
        text in node.texts() && (!clickable || SemanticsActions.OnClick in node.config) &&
            bounds.width >= node.size.width - 0.5f && bounds.height >= node.size.height - 0.5f
    }

    /** Renders frames, letting background work finish, until the condition holds. */
    fun await(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            frame()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("Not reached; the screen shows: ${texts()}")
            Thread.sleep(20)
        }
    }

    fun awaitText(text: String) = await { has(text) }

    /** Clicks the [index]th clickable node whose text is [text], or else contains it. */
    fun click(text: String, index: Int = 0) {
        val clickable = {
            val all = nodes().filter { SemanticsActions.OnClick in it.config }
            all.filter { node -> text in node.texts() }.ifEmpty { all.filter { node -> node.texts().any { text in it } } }
        }
        await { clickable().size > index }
        clickable()[index].config[SemanticsActions.OnClick].action!!.invoke()
        frame()
    }

    private fun field(label: String) = nodes().firstOrNull { node -> SemanticsActions.SetText in node.config && node.texts().any { label in it } }

    /** Types into the text field whose label contains [label]. */
    fun type(label: String, value: String) {
        await { field(label) != null }
        field(label)!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        frame()
    }

    /** Waits until the field labelled [label] was emptied after sending and [text] shows elsewhere. */
    fun awaitSent(label: String, text: String) = await { field(label)?.config?.getOrNull(SemanticsProperties.EditableText)?.text == "" && has(text) }

    /** Ends this activity and starts the app again, as after a restart; stored data stays. */
    fun restart(): AppDriver {
        controller.pause().stop().destroy()
        return launch()
    }

    fun register(email: String, username: String, password: String = BackendTest.PASSWORD) {
        click("Profil")
        click("REGISTRIEREN")
        type("E-Mail", email)
        type("Benutzername", username)
        type("Passwort (mindestens", password)
        type("Passwort wiederholen", password)
        click("ONLINE-KONTO ERSTELLEN")
        awaitText("PROFIL BEARBEITEN")
    }

    fun signIn(email: String, password: String = BackendTest.PASSWORD) {
        click("Profil")
        click("ANMELDEN")
        type("E-Mail", email)
        type("Passwort", password)
        click("ANMELDEN")
    }

    fun signOut() {
        click("Profil")
        click("ABMELDEN")
        awaitText("REGISTRIEREN")
    }

    /** Answers the image pick the app has started with a photo of the given size and colour; returns the request. */
    fun pickPhoto(width: Int, height: Int, color: Int = Color.rgb(40, 120, 60)): Intent {
        val request = shadowOf(activity).nextStartedActivityForResult
        val photo = testPhoto(activity, width, height, "picked-$width-$height-$color.jpg", color)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
        frame()
        return request.intent
    }

    fun post(text: String) {
        click("Community")
        click("NEUER BEITRAG")
        type("Dein Naturmoment", text)
        click("SPEICHERN")
        awaitText("NEUER BEITRAG")
    }

    companion object {
        fun launch(): AppDriver = AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup()).also { it.frame() }
    }
}
