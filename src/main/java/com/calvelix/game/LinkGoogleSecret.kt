package com.calvelix.game

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

private class LinkGoogleSecret(
    private val access: GuestAccess,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<in String>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>) = LinkGoogleSecret(access, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, value: Continuation<in String>): Any? = create(scope, value).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(input: Result<Any?>): Any? {
        // access.secret() becomes the coroutine's String result. The incoming input is never
        // inspected, and an exception from secret() reaches the caller.
        return access.secret()
    }
}
