/*
 * Binds one channel name to the messenger: the handler set here answers Dart's calls on that name,
 * and sendCall wraps a method and its arguments in a ChannelCall and sends it under the same name.
 */
package channels;

import calls.ChannelCall;
import handlers.MethodHandler;
import messaging.Messenger;
import results.MethodResult;

/** A named channel to Dart over the engine's messenger. */
public final class CallChannel {

    private final Messenger messenger;

    private final String name;

    public CallChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setCallHandler(MethodHandler handler) {
        messenger.setHandler(name, handler);
    }

    public void sendCall(String method, Object arguments, MethodResult callback) {
        messenger.send(name, new ChannelCall(method, arguments), callback);
    }
}
