package handlers;

import calls.ChannelCall;
import results.MethodResult;

/** Answers the method calls that arrive on a channel. */
public interface MethodHandler {

    void onMethodCall(ChannelCall call, MethodResult result);
}
