/*
 * A coroutine body that passes a packet's type byte and its payload to
 * NetworkClient.handleMessage. Launching it through invoke makes a new instance with the same
 * header and payload, runs it at once and returns Unit.
 */
package app.display;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class SendPacketAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final NetworkClient owner;
    public final PacketHeader header;
    public final byte[] payload;

    public SendPacketAction(NetworkClient owner,
                            PacketHeader header,
                            byte[] payload,
                            Continuation completion) {
        super(2, completion);
        this.owner = owner;
        this.header = header;
        this.payload = payload;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The new instance gets the same payload array reference.
        return new SendPacketAction(owner, header, payload, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        SendPacketAction action = (SendPacketAction) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        action.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object data) {
        // A failed result is rethrown before handleMessage runs.
        ResultKt.throwOnFailure(data);
        // Only header.type is passed on; magic, flags, reserved and payloadSize are not read here.
        owner.handleMessage(header.type, payload);

        return Unit.INSTANCE;
    }
}
