package com.calvelix.game

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

private class LogoutContinuation(
    private val previous: OnlineClient,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<in Result<Unit>>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>) = LogoutContinuation(previous, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, value: Continuation<in Result<Unit>>): Any? = create(scope, value).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(input: Result<Any?>): Any? {
        // The outcome is wrapped instead of thrown, so the caller gets Result.failure when logout
        // fails and must check it. Cancellation exceptions are captured as well.
        return runCatching { previous.logout() }
    }
}
