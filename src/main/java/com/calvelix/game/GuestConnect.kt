package com.calvelix.game

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

private class GuestConnect(
    private val access: GuestAccess,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<in GuestConnection>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>) = GuestConnect(access, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, value: Continuation<in GuestConnection>): Any? = create(scope, value).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(input: Result<Any?>): Any? {
        // The GuestConnection from connect becomes the coroutine result. There is no retry or
        // fallback here, so a failure from connect reaches the caller.
        return access.connect()
    }
}
