/*
 * Holds the saved fields of a suspended NetworkClient.readLoop call and resumes it.
 */
package app.display;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspended state of NetworkClient.readLoop
public final class ConnectContinuation extends ContinuationImpl {
    public Object savedInput;
    public int labelBits;
    public final NetworkClient owner;
    public Object savedState;
    public byte[] savedBytes;

    public ConnectContinuation(NetworkClient owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Resuming stores the incoming result, sets the top bit of labelBits and calls readLoop
        // again with this same object.
        this.savedInput = result;
        labelBits |= Integer.MIN_VALUE;

        return owner.readLoop(this);
    }
}
