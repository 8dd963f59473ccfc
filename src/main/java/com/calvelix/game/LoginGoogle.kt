/*
 * Runs googleLogin, load, then forgetIfAccount with accountId(); a throw stops every later step.
 */
package com.calvelix.game

// Google login.
fun OnlineClient.loginGoogle(proof: String, nonce: String, access: GuestAccess) {
    googleLogin(proof, nonce); load(); access.forgetIfAccount(accountId())
}
