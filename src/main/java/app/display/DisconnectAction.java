/*
 * A coroutine body that calls NetworkClient.disconnect when it is launched; invoke builds a fresh
 * copy bound to the given continuation and runs it straight through.
 */
package app.display;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class DisconnectAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final NetworkClient owner;

    public DisconnectAction(NetworkClient owner, Continuation completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new DisconnectAction(owner, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // create ignores the scope it is passed; only owner and the continuation are carried into
        // the new instance.
        DisconnectAction action = (DisconnectAction) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        action.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // throwOnFailure rethrows when the incoming result holds an exception, so disconnect runs
        // only on a successful resume.
        ResultKt.throwOnFailure(result);
        NetworkClient client = owner;
        client.disconnect();

        return Unit.INSTANCE;
    }
}
