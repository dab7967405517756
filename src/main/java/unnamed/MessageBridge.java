package unnamed;

/**
 * The uie_att_IMessages bridge: fetches the text at a URL, raising event 0 (url, text) when it is
 * in, and hands URLs and numbers to the platform.
 */
public final class MessageBridge extends UiComponent
{
    public MessageBridge(Object owner)
    {
        super(owner);
    }

    public final int findIndex(String name)
    {
        return "uie_att_IMessages".compareTo(name) == 0 ? 0 : -1;
    }

    /**
     * A fetch is parked under its resolved URL, which is also its payload: interned, so that a
     * cancel finds it by identity.
     */
    public final void handleEvent(int kind, int code, CallContext context)
    {
        Object[] args = { UiComponent.STRING_TYPE };
        if (kind == 0 && code >= 0 && code <= 3 && context.readArgs(args))
        {
            String arg = (String) args[0];
            switch (code)
            {
                case 0:
                    arg = context.resolveName(arg).intern();
                    sendMessage(arg, arg);
                    return;
                case 1:
                    arg = context.resolveName(arg).intern();
                    cancelMessage(arg, arg);
                    return;
                case 2:
                    owner.appBase.openUrl(arg);
                    return;
                case 3:
                    owner.appBase.dial(arg);
                    return;
            }
        }
        context.close();
    }

    /**
     * The slot is null when the URL could not be read: the text is then "".
     */
    public final void onValueChanged(Object url, ValueSlot slot)
    {
        fireEvent(0, 0, new Object[] { url, slot != null ? new String(slot.getBytes()) : "" });
    }
}
