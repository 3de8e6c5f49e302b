package com.galvira.auroraboard.remote

import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.model.AvatarDoNotChange
import com.galvira.auroraboard.model.ExploreResult
import com.galvira.auroraboard.model.FeedEvent
import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.ProfileDetails
import com.galvira.auroraboard.model.ProfileValidationErrors
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.net.APIServer
import java.io.IOException
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The profile-based remote calls and the sync POST against the stand-in (they need Wall, so AllServices). */
@RunWith(RobolectricTestRunner::class)
class CentralServerProfileAndSyncCallsTest {
    private val host = CentralServerStandIn.HOST
    /**
     * Sign-up and sync take an APIServer, while the callback-based calls take only the host
     * string.
     */
    private val apiServer = APIServer(host)

    @Before
    fun startServer() = CentralServerStandIn.ensureRunning()

    /**
     * Signs in again on every call, so each caller gets its own fresh token for user 2.
     */
    private fun alex() = CentralServerStandIn.signIn("alex", "alex-pass")

    @Test
    fun readProfileGivesTheProfileNotFoundOrFailure() {
        val alex = alex()
        // Reading one's own profile (user 2) includes the email address and the walls.
        val own = readProfile(alex, 2) as Profile
        assertEquals("alex", own.username)
        assertTrue(own.emailAddress != null && own.walls!!.any { it.name == "Home Board" })
        // sam is private and not followed by the gym: no logbook, no email address.
        val sam = readProfile(CentralServerStandIn.signIn("summit_gym", "summit-pass"), 3) as Profile
        assertTrue(sam.logbook == null && sam.emailAddress == null && sam.isPublic == false)
        // An unknown user id reaches the not-found callback, which is kept apart from a general
        // failure.
        assertEquals("not found", readProfile(alex, 999999))
        // A bad token goes to the failure callback, not to not-found.
        assertEquals("failed", readProfile("not-a-token", 2))
    }

    @Test
    fun exploreNotificationsAndFollowsGiveProfiles() {
        val alex = alex()
        // A text query alone finds the gym, user 1; each result is cast to Profile.
        assertTrue(explore(alex, "summit", null)!!.any { (it as Profile).id == 1 })
        // The "gym" type filter keeps user 1 and leaves out user 3.
        val gyms = explore(alex, null, "gym")!!.map { (it as Profile).id }
        assertTrue(1 in gyms && 3 !in gyms)
        assertNull(explore("not-a-token", "summit", null))

        val sam = CentralServerStandIn.signIn("sam", "sam-pass")
        // The before cursor limits the notifications to those older than the given timestamp.
        val filter = NotificationsFilter(before = "2025-02-12 00:00:00.000000")
        // single() requires exactly one notification before the cursor: a follow by user 2,
        // returned as that user's Profile.
        val follow = notifications(sam, filter)!!.single() as Profile
        assertEquals(listOf(2, "2025-02-11 10:00:00.000000"), listOf(follow.id, follow.createdAt))
        assertNull(notifications("not-a-token", filter))

        // containsAll allows alex to follow more users than 1 and 3.
        assertTrue(userFollows(alex, 2, "followees")!!.map { it.id }.containsAll(listOf(1, 3)))
        // sam is private and the gym's follow is only pending.
        assertNull(userFollows(CentralServerStandIn.signIn("summit_gym", "summit-pass"), 3, "followers"))
    }

    @Test
    fun saveProfileSavesOrGivesTheFieldErrors() {
        // "u" plus 12 hex characters gives a 13-character username that is new on each run.
        val username = "u" + UUID.randomUUID().toString().replace("-", "").take(12)
        // Returns the session directly; its userId and token drive the rest of this test.
        val session = centralServerSignUp(apiServer, SignUpDetails(username, "$username@example.com", "secret-pass"))
        val details = ProfileDetails(session.userId, AvatarDoNotChange(), "New Name", "$username@example.com", "", false, null)
        // Turns the profile non-public, and the read-back below confirms the change.
        assertEquals("saved", saveProfile(session.token, details))
        val saved = readProfile(session.token, session.userId) as Profile
        assertEquals(listOf("New Name", false), listOf(saved.name, saved.isPublic))

        // A 40-character name and an email address without "@" should each raise a field error.
        val bad = ProfileDetails(session.userId, AvatarDoNotChange(), "x".repeat(40), "no-at-sign", "", true, null)
        val errors = saveProfile(session.token, bad) as ProfileValidationErrors
        // The avatar is left unchanged, so only the name and email fields carry errors.
        assertTrue(errors.name.isNotEmpty() && errors.emailAddress.isNotEmpty() && errors.avatar.isEmpty())
        // Valid details with a bad token still fail rather than returning field errors.
        assertEquals("failed", saveProfile("not-a-token", details))
    }

    @Test
    fun syncPostsTheBodyAndGivesTheServersAnswer() {
        // Without a token or shared syncs, the answer holds the whole catalogue with _complete
        // set, and no users rows.
        val signedOut = centralServerSync(apiServer, null, CentralServerSyncRequestBody(listOf(), null, null, null, null))
        assertTrue(signedOut.getJSONArray("products").length() > 0 && signedOut.getBoolean("_complete"))
        assertFalse(signedOut.has("users"))
        // Sent back, the shared syncs ask only for what changed since.
        val sharedSyncs = (0 until signedOut.getJSONArray("shared_syncs").length()).map {
            // Each returned table's last_synchronized_at is sent back as that table's SharedSync.
            val sync = signedOut.getJSONArray("shared_syncs").getJSONObject(it)
            SharedSync(sync.getString("table_name"), sync.getString("last_synchronized_at"))
        }
        val again = centralServerSync(apiServer, null, CentralServerSyncRequestBody(sharedSyncs, null, null, null, null))
        // Zero products shows the server sent only rows changed after the returned timestamps.
        assertEquals(0, again.getJSONArray("products").length())

        val alex = alex()
        // Owned by user 2, the signed-in user, with a random name so it cannot clash with an
        // existing wall.
        val wall = Wall(UUID.randomUUID().toString().replace("-", ""), 2, "Wall " + UUID.randomUUID().toString().take(8),
            1, true, 40, 1, 1, 3, null, null, null, setOf(1, 2))
        // Owned by user 3, so alex's sync should reject it.
        val foreign = Wall(UUID.randomUUID().toString().replace("-", ""), 3, "Not mine", 1, true, 40, 1, 1, 3, null,
            null, null, setOf(1, 2))
        val signedIn = centralServerSync(apiServer, alex,
            CentralServerSyncRequestBody(listOf(), Session(2, alex), listOf(wall, foreign), null, null))
        // Once signed in, users carries the session's own row.
        val user = signedIn.getJSONArray("users").getJSONObject(0)
        assertEquals(listOf(2, "alex"), listOf(user.getInt("id"), user.getString("username")))
        val walls = signedIn.getJSONArray("walls")
        // The accepted wall comes back among the walls rows.
        assertTrue((0 until walls.length()).any { walls.getJSONObject(it).getString("uuid") == wall.uuid })
        val rejection = signedIn.getJSONArray("wall_rejections").getJSONObject(0)
        // The rejection names the foreign wall's uuid together with code 3.
        assertEquals(listOf(foreign.uuid, 3), listOf(rejection.getString("wall_uuid"), rejection.getInt("rejection_reason_code")))

        // A refused token throws IOException instead of returning an answer.
        assertThrows(IOException::class.java) {
            centralServerSync(apiServer, "not-a-token", CentralServerSyncRequestBody(listOf(), Session(2, "not-a-token"), null, null, null))
        }
    }

    /** The profile, "not found" or "failed". */
    private fun readProfile(token: String, userID: Int): Any? {
        // Each of the three callbacks leaves a different value, so one return value covers every
        // outcome.
        var result: Any? = null
        centralServerReadProfile(host, token, userID, object : ReadProfileCallbacks {
            override fun onReadProfileSuccess(profile: Profile) { result = profile }
            override fun onReadProfileNotFound() { result = "not found" }
            override fun onReadProfileFailure() { result = "failed" }
        })
        return result
    }

    /** "saved", the field errors, or "failed". */
    private fun saveProfile(token: String, details: ProfileDetails): Any? {
        // The field errors come back as the ProfileValidationErrors object, which callers cast.
        var result: Any? = null
        centralServerSaveProfile(host, token, details, object : SaveProfileCallbacks {
            override fun onSaveProfileSuccess() { result = "saved" }
            override fun onSaveProfileValidationErrors(errors: ProfileValidationErrors) { result = errors }
            override fun onSaveProfileFailure() { result = "failed" }
        })
        return result
    }

    private fun explore(token: String, query: String?, type: String?): List<ExploreResult>? {
        // Stays null on failure, because onExploreFailure leaves it unset.
        var result: List<ExploreResult>? = null
        centralServerExplore(host, token, query, type, object : ExploreCallbacks {
            override fun onExploreSuccess(results: List<ExploreResult>) { result = results }
            override fun onExploreFailure() {}
        })
        return result
    }

    private fun notifications(token: String, filter: NotificationsFilter): List<FeedEvent>? {
        var result: List<FeedEvent>? = null
        centralServerReadNotifications(host, token, filter, object : ReadNotificationsCallbacks {
            // Like readExhibits in the other calls test, the filter must come back as the same
            // instance.
            override fun onReadNotificationsSuccess(events: List<FeedEvent>, parameters: NotificationsFilter) {
                assertSame(filter, parameters)
                result = events
            }
            override fun onReadNotificationsFailure(parameters: NotificationsFilter) { assertSame(filter, parameters) }
        })
        return result
    }

    private fun userFollows(token: String, userID: Int, type: String): List<Profile>? {
        // Null means the failure callback ran, for example for a private user whose follow is only
        // pending.
        var result: List<Profile>? = null
        centralServerReadUserFollows(host, token, userID, type, object : ReadUserFollowsCallbacks {
            override fun onReadUserFollowsSuccess(profiles: List<Profile>) { result = profiles }
            override fun onReadUserFollowsFailure() {}
        })
        return result
    }
}
