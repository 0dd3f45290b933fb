package huawei.map

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import calls.ChannelCall
import com.selrovel.client.FlutterHostActivity
import handlers.MethodHandler
import messaging.Messenger
import results.MethodResult

/**
 * Plays the Flutter engine and its Dart side (not to be had here) for the start example and the
 * tests: the messenger, the platform view's lifecycle, and Dart's calls and their replies.
 */
class Engine(val activity: FlutterHostActivity, val print: (String) -> Unit = {}) : Messenger, LifecycleOwner {
    override val lifecycle = LifecycleRegistry(this)
    val handlers = mutableMapOf<String, MethodHandler?>()
    val toDart = mutableListOf<String>()

    override fun send(channel: String, call: ChannelCall, callback: MethodResult?) {
        toDart += "${call.method} ${call.arguments}"
        print("Dart got on $channel: ${toDart.last()}")
    }

    override fun setHandler(channel: String, handler: MethodHandler?) {
        handlers[channel] = handler
    }

    fun create(viewId: Int, params: Map<String, Any?>) =
        HuaweiMapView(activity, activity, this, lifecycle, viewId, params)

    /** Calls the method from Dart; the reply says "pending" until the view answers. */
    fun call(channel: String, method: String, arguments: Any? = null) = Reply().also {
        handlers[channel]!!.onMethodCall(ChannelCall(method, arguments), it)
    }

    class Reply : MethodResult {
        var answer = "pending"
        override fun success(result: Any?) { answer = "success" }
        override fun notImplemented() { answer = "notImplemented" }
        override fun error(code: String, message: String?, details: Any?) { answer = "error" }
        override fun toString() = answer
    }
}
