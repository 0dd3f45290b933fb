package messaging;

import calls.ChannelCall;
import handlers.MethodHandler;
import results.MethodResult;

/** The link to the Dart side, handed in by the Flutter engine; channels are told apart by name. */
public interface Messenger {

    /** Sends a call to Dart; the callback, if any, gets Dart's answer. */
    void send(String channel, ChannelCall call, MethodResult callback);

    /** Routes Dart's calls on the channel to the handler, or to none when it is null. */
    void setHandler(String channel, MethodHandler handler);
}
