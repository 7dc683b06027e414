// Stand-in for Flutter's platform channels (not served). Values pass as they are, with no codec.
// invokeMethod, listen and cancel are the Dart side's end, used by the example and the tests.
package io.flutter.plugin.common

/**
 * Flutter's BinaryMessenger is an interface that passes ByteBuffer messages, but this class keeps
 * the handlers in maps and calls them directly, so a reply arrives inside the same call.
 */
class BinaryMessenger {
    private val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()

    internal fun setMethodHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    internal fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /** Dart side: calls [method] on [channel]; [onResult] gets the answer, or NOT_IMPLEMENTED. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, onResult: (Any?) -> Unit) {
        val handler = methodHandlers[channel] ?: error("no handler on $channel")
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = onResult(result)
            override fun notImplemented() = onResult(NOT_IMPLEMENTED)
        })
    }

    /** Dart side: listens to the event stream on [channel]; [onEvent] gets each event. */
    fun listen(channel: String, onEvent: (Any?) -> Unit) {
        val handler = streamHandlers[channel] ?: error("no stream on $channel")
        handler.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) = onEvent(event)
        })
    }

    /** Dart side: cancels the event stream on [channel]. */
    fun cancel(channel: String) {
        streamHandlers[channel]?.onCancel(null)
    }

    companion object {
        val NOT_IMPLEMENTED = Any()
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Flutter's Result also has error(code, message, details).
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodHandler(name, handler)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Flutter's EventSink also has error and endOfStream.
     */
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setStreamHandler(name, handler)
}
