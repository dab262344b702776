/*
 * Exercises the account flows end to end through AppDriver, which clicks and types into
 * MainActivity's semantics tree. BackendTest starts a fresh backend server before each test, so
 * accounts registered in one test do not exist in the next. Most tests launch the app, register
 * through the profile screen, and then wait for the German texts that mark each outcome. The
 * outcomes covered are validation errors, backend errors, sessions and profile data kept across a
 * restart, the photo pick intent, account deletion, the privacy link, and badges that stay locked
 * until someone signs in.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : BackendTest() {
    @Test
    fun registrationCatchesMismatchAndShowsBackendErrors() {
        val app = AppDriver.launch()
        app.click("Profil")
        app.click("REGISTRIEREN")
        app.type("E-Mail", "ida@example.org")
        app.type("Benutzername", "Ida")
        // type finds the field whose label contains this prefix, so the full label text is not
        // needed.
        app.type("Passwort (mindestens", PASSWORD)
        app.type("Passwort wiederholen", "anderes-passwort")
        app.click("ONLINE-KONTO ERSTELLEN")
        // The first attempt fails on the mismatch, so the length rule is not reached yet.
        app.awaitText("Die Passwörter stimmen nicht überein.")

        // SetText replaces the field's whole contents, so both fields now hold the same short
        // value and only the length rule fails.
        app.type("Passwort (mindestens", "kurz")
        app.type("Passwort wiederholen", "kurz")
        app.click("ONLINE-KONTO ERSTELLEN")
        // awaitText matches a substring, so only part of the length message has to appear.
        app.awaitText("mindestens 12 Zeichen lang")

        app.type("Passwort (mindestens", PASSWORD)
        app.type("Passwort wiederholen", PASSWORD)
        app.click("ONLINE-KONTO ERSTELLEN")
        // "PROFIL BEARBEITEN" shows only while an account is signed in, so it marks a successful
        // registration.
        app.awaitText("PROFIL BEARBEITEN")
        assertTrue(app.has("ida@example.org"))
    }

    @Test
    fun signInChecksPasswordAndSignOutEndsSession() {
        // Registering and then signing out leaves an account on the server but no session in the
        // app.
        val app = AppDriver.launch().apply { register("ida@example.org", "Ida"); signOut() }
        // signIn only clicks and does not wait, so the next line waits for the error.
        app.signIn("ida@example.org", "falsches-passwort")
        app.awaitText("E-Mail-Adresse oder Passwort ist falsch.")
        // Only the password is typed again; the retry succeeds, so the sign-in form kept the email
        // typed before.
        app.type("Passwort", PASSWORD)
        app.click("ANMELDEN")
        app.awaitText("PROFIL BEARBEITEN")
        app.signOut()
        assertFalse(app.has("ida@example.org"))
    }

    @Test
    fun sessionSurvivesRestart() {
        val app = AppDriver.launch()
        app.register("ida@example.org", "Ida")
        // restart destroys the activity and launches a new one, so the session has to come from
        // stored data.
        val restarted = app.restart()
        restarted.click("Profil")
        restarted.awaitText("ida@example.org")
    }

    @Test
    fun profileEditIsSaved() {
        val app = AppDriver.launch()
        app.register("ida@example.org", "Ida")
        app.click("PROFIL BEARBEITEN")
        app.type("Wohnort", "Neuss")
        app.type("Über mich", "Ich fotografiere Vögel.")
        app.click("PROFIL SPEICHERN")
        app.awaitText("Wohnort: Neuss")
        // The profile text is checked after a restart, so it must have been saved and not only
        // shown.
        app.restart().apply { click("Profil") }.awaitText("Ich fotografiere Vögel.")
    }

    @Test
    fun profilePhotoIsUploadedAndShown() {
        val app = AppDriver.launch()
        app.register("ida@example.org", "Ida")
        app.click("PROFILBILD AUSWÄHLEN")
        // pickPhoto answers the pending activity-for-result request with an 800×600 photo and
        // returns that request for inspection.
        val request = app.pickPhoto(800, 600)
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("image/*", request.type)
        // The texts used by AppDriver include content descriptions, so the uploaded image is found
        // by its description.
        app.awaitText("Profilbild von Ida")
    }

    @Test
    fun deleteAccountNeedsCurrentPassword() {
        val app = AppDriver.launch()
        app.register("ida@example.org", "Ida")
        app.click("KONTO LÖSCHEN")
        app.type("Passwort", "falsches-passwort")
        app.click("ENDGÜLTIG LÖSCHEN")
        app.awaitText("Das Passwort ist falsch.")
        app.type("Passwort", PASSWORD)
        app.click("ENDGÜLTIG LÖSCHEN")
        // After a successful deletion the profile falls back to the signed-out screen.
        app.awaitText("REGISTRIEREN")
        app.signIn("ida@example.org")
        // A deleted account is refused the same way as a wrong password.
        app.awaitText("E-Mail-Adresse oder Passwort ist falsch.")
    }

    @Test
    fun privacyLinkOpensItsAddress() {
        val app = AppDriver.launch()
        app.click("Profil")
        app.click("DATENSCHUTZERKLÄRUNG")
        // nextStartedActivity returns the intent that the click started.
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.wild-trail.example/datenschutz.php", intent.dataString)
    }

    @Test
    fun badgesAskToSignInUntilAnAccountIsActive() {
        val app = AppDriver.launch()
        app.click("Profil")
        app.click("ABZEICHEN")
        app.awaitText("Melde dich an, damit deine Abzeichen")
        app.click("ZURÜCK")
        app.register("ida@example.org", "Ida")
        app.click("ABZEICHEN")
        // A new account has no points, so the first badge is the next one.
        app.awaitText("Nächstes Abzeichen: 🌱 Erster Schritt")
        assertFalse(app.has("Melde dich an, damit deine Abzeichen"))
    }
}
