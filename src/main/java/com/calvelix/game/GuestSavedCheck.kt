package com.calvelix.game

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class GuestSavedCheck(
    private val access: GuestAccess,
    private val guestSaved: MutableState<Boolean>,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<in Boolean>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>) = GuestSavedCheck(access, guestSaved, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, value: Continuation<in Boolean>): Any? = create(scope, value).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(input: Result<Any?>): Any? {
        // Falls back to the remembered state when the check fails.
        return runCatching { access.exists() }.getOrElse {
            // This only reads guestSaved and never writes it. runCatching catches every Throwable,
            // including a CancellationException thrown from exists, so such a throw also yields
            // the remembered value.
            guestSaved.value
        }
    }
}
