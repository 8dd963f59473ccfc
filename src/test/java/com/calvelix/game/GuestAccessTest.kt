/*
 * Checks that GuestAccess finishes a bind from guest to account whose answer was lost, using a
 * real GuestVault and the server from StandIns.start().
 */
package com.calvelix.game

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuestAccessTest {
    /**
     * Started in init, so the server is up before the body of each test runs.
     */
    init { StandIns.start() }

    @Test fun aBindWhoseAnswerWasLostIsFinishedOnTheNextConnect() {
        val vault = GuestVault(ApplicationProvider.getApplicationContext())
        val access = GuestAccess(vault)
        val guest = access.connect()
        // The bind reached the server, but the app kept only its pending credentials.
        vault.write(vault.read()!!.copy(pendingLogin = "bound_one", pendingPassword = "secretpass1"))
        guest.client.bindGuest(vault.read()!!.secret, "bound_one", "secretpass1")
        val next = access.connect()
        assertFalse(next.isGuest)
        assertEquals("bound_one", next.login)
        // The account id is the same, so the bind turned the guest's account into a named one
        // rather than making a new account.
        assertEquals(guest.client.accountId(), next.client.accountId())
        assertNull(vault.read())
    }
}
