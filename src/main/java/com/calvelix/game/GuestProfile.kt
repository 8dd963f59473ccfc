package com.calvelix.game

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

private class GuestProfile(
    private val connection: GuestConnection,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<in JSONObject>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>) = GuestProfile(connection, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, value: Continuation<in JSONObject>): Any? = create(scope, value).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(input: Result<Any?>): Any? {
        // The client's profile becomes this coroutine's result. The incoming input is never
        // inspected, so a failure shows up only as an exception from profile().
        return connection.client.profile()
    }
}
