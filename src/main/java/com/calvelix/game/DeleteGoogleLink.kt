/*
 * Removes the client's Google link, passing the proof and nonce through.
 */
package com.calvelix.game

fun deleteGoogleLink(target: OnlineClient, proof: String, nonce: String) = target.googleDelete(proof, nonce)
