package com.calvelix.game

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

private class LinkGoogleContinuation(
    private val target: OnlineClient,
    private val proof: String,
    private val nonce: String,
    private val secret: String,
    private val access: GuestAccess,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<in Unit>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>) = LinkGoogleContinuation(target, proof, nonce, secret, access, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, value: Continuation<in Unit>): Any? = create(scope, value).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(input: Result<Any?>): Any? {
        // The guest secret is passed with the Google proof and nonce. forgetIfAccount runs only
        // after googleLink returns, so a failed link leaves the guest data in place.
        target.googleLink(proof, nonce, secret); access.forgetIfAccount(target.accountId())
        return Unit
    }
}
