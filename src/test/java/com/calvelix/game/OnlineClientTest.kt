/*
 * Calls OnlineClient directly, with no UI, against the game server and Google sign-in, checking
 * results and the status that OnlineError carries. Each test instance gets its own random login,
 * so accounts never collide across tests. heroClient registers that login, then creates and
 * selects a hero before a test sends commands.
 */
package com.calvelix.game

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The client's own calls against the game server and Google sign-in stand-ins. */
@RunWith(RobolectricTestRunner::class)
class OnlineClientTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * "p_" plus eight characters of a random UUID.
     */
    private val login = "p_" + UUID.randomUUID().toString().take(8)

    @Before fun start() {
        StandIns.start()
        GoogleSignInStandIn.reset()
    }

    /**
     * Requires call to throw OnlineError and returns its status.
     */
    private fun status(call: () -> Unit) = assertThrows(OnlineError::class.java, call).status

    /**
     * The three states are login, password and a true flag that registers the account.
     */
    private fun heroClient(name: String) = loginOnlineClient(mutableStateOf(login), mutableStateOf("password-1"), mutableStateOf(true)).apply {
        selectCharacter(newCharacter(name, "FEMALE"))
    }

    @Test fun registersLogsInAndLoads() {
        // The spaces don't matter: the 401 and 409 below, sent with the bare login, show that this
        // login was registered.
        val client = loginOnlineClient(mutableStateOf(" $login "), mutableStateOf("password-1"), mutableStateOf(true))
        // No hero is selected yet, so hero is null.
        assertNull(client.load().hero)
        assertEquals(401, status { OnlineClient().login(login, "password-2", false) })
        assertEquals(409, status { OnlineClient().login(login, "password-1", true) })
    }

    @Test fun guestConnectsAndComesBackAsTheSameAccount() {
        val access = GuestAccess(GuestVault(context))
        val first = access.connect()
        assertTrue(first.isGuest)
        assertEquals(first.client.accountId(), access.connect().client.accountId())
    }

    @Test fun createsListsAndSelectsACharacter() {
        val name = "Ивара"
        val client = heroClient(name)
        assertEquals(name, client.load().hero!!.name)
        val card = client.characters().getJSONArray("characters").getJSONObject(0)
        assertEquals(listOf(name, "Лагерь у ворот", 1), listOf(card.getString("name"), card.getString("place"), card.getInt("level")))
        // A name already in use is refused with 409, even with a different gender.
        assertEquals(409, status { client.newCharacter(name, "MALE") })
    }

    @Test fun executesACommandAndGetsTheStateBack() {
        val client = heroClient("Лина")
        // The travel command's JSON arguments start a journey, and load returns that same journey.
        val state = client.execute(GameCommand("travel", """{"place":"CITY"}"""))
        assertEquals(Place.CITY, state.journey!!.to)
        assertEquals(state.journey, client.load().journey)
        // This auctionBuy request is answered with 400.
        assertEquals(400, status { client.execute(GameCommand("auctionBuy", """{"id":"lot"}""")) })
    }

    @Test fun signsInWithGoogle() {
        val client = OnlineClient()
        // googleProof yields an id token and nonce for the "login" purpose.
        val (idToken, nonce) = runBlocking { googleProof(context, client, "login") }
        client.googleLogin(idToken, nonce)
        assertTrue(client.profile().getBoolean("googleLinked"))
        // A proof is good for its own challenge only.
        assertEquals(401, status { OnlineClient().googleLogin(idToken, nonce) })
        GoogleSignInStandIn.userCancels = true
        // A cancelled sign-in throws GoogleCancelled instead of returning a proof.
        assertThrows(GoogleCancelled::class.java) { runBlocking { googleProof(context, client, "login") } }
    }
}
