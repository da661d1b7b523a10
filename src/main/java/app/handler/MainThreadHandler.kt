package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object MainThreadHandler {
    /**
     * Null when the async handler cannot be created, since runCatching swallows any reflection
     * failure.
     */
    private val handler: HandlerDispatcher? =
        runCatching { createAsyncHandler(Looper.getMainLooper()).asCoroutineDispatcher() }.getOrNull()

    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Creates a handler on [looper] whose messages are asynchronous.
     * Uses Handler.createAsync on API 28+, otherwise the hidden async constructor,
     * falling back to a plain handler when that constructor is missing.
     */
    @JvmStatic
    fun createAsyncHandler(looper: Looper): Handler {
        if (Build.VERSION.SDK_INT >= 28) {
            return Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }
        val constructor: Constructor<Handler> = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
        } catch (e: NoSuchMethodException) {
            // Without the hidden constructor, messages from this handler are not asynchronous and
            // wait behind sync barriers.
            return Handler(looper)
        }
        // A null callback, and true marks every message sent through this handler as asynchronous.
        return constructor.newInstance(looper, null, true)
    }
}
