package calls;

/** A method call on a channel: the method's name and its arguments. */
public final class ChannelCall {

    public final String method;

    public final Object arguments;

    public ChannelCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
