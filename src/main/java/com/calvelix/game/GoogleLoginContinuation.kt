package com.calvelix.game

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

// Google login.
private class GoogleLoginContinuation(
    private val target: OnlineClient,
    private val proof: String,
    private val nonce: String,
    private val access: GuestAccess,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<in Unit>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>) = GoogleLoginContinuation(target, proof, nonce, access, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, value: Continuation<in Unit>): Any? = create(scope, value).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(input: Result<Any?>): Any? {
        // Order matters: googleLogin, then load, and only then is accountId read for
        // forgetIfAccount. An exception from any step skips the remaining ones and reaches the
        // caller.
        target.googleLogin(proof, nonce); target.load(); access.forgetIfAccount(target.accountId())
        return Unit
    }
}
