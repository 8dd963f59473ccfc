package com.calvelix.game

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

private class GuestForget(
    private val access: GuestAccess,
    private val profile: JSONObject,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<in Unit>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>) = GuestForget(access, profile, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, value: Continuation<in Unit>): Any? = create(scope, value).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(input: Result<Any?>): Any? {
        // getString throws a JSONException when the profile has no "accountId" key, so
        // forgetIfAccount is then never called and the error reaches the awaiting caller.
        access.forgetIfAccount(profile.getString("accountId"))
        return Unit
    }
}
