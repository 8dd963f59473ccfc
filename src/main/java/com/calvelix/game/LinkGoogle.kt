/*
 * Runs googleLink, then passes accountId() to forgetIfAccount; if googleLink throws, nothing is
 * forgotten.
 */
package com.calvelix.game

fun OnlineClient.linkGoogle(proof: String, nonce: String, secret: String, access: GuestAccess) {
    googleLink(proof, nonce, secret); access.forgetIfAccount(accountId())
}
