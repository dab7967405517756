/*
 * Carries one call from an ObjectRef's target back into a DataReader session. dispatch hands this
 * context to the target's handleEvent, which may pull its arguments with readArgs and set a reply
 * with setPendingValue. dispatch then writes that reply to the session. resolveName turns names
 * into URLs against the scope's base URL.
 */
package unnamed;

public final class CallContext
{
    private DataReader session;
    public IntStreamReader scope;
    private Object pendingValue = null;
    private boolean closed = false;

    public CallContext(DataReader session, IntStreamReader scope)
    {
        this.session = session;
        this.scope = scope;
    }

    /**
     * The handler runs before anything else, so the closed check and the reply only see what it
     * did during this call. Once close has run, dispatch throws after handleEvent returns and
     * writes no reply. A pending value of any type other than Integer, String, Boolean or
     * ObjectRef also throws.
     */
    public final void dispatch(ObjectRef ref, int method)
    {
        ref.target.handleEvent(ref.key, method, this);
        if (closed)
            throw new RuntimeException();
        if (null != pendingValue)
        {
            if (pendingValue instanceof Integer)
                session.writeInt(((Integer)pendingValue).intValue());
            else if (pendingValue instanceof String)
                session.writeString((String)pendingValue);
            else if (pendingValue instanceof Boolean)
                session.writeBoolean(((Boolean)pendingValue).booleanValue());
            else if (pendingValue instanceof ObjectRef)
                session.writeRef((ObjectRef)pendingValue);
            else
                throw new RuntimeException();
        }
    }

    /**
     * Fills args in place. Each entry must be one of the UiComponent type markers and is replaced
     * by a value read from the session in array order, so the markers' order must match the
     * stream. A null string read becomes an empty one. A null array, a null entry or an unknown
     * marker throws.
     */
    public final boolean readArgs(Object[] args)
    {
        if (null != args)
        {
            for (int i = 0, n = args.length; i < n; i++)
            {
                if (args[i] == null)
                    throw new RuntimeException();
                else if (UiComponent.INT_TYPE == args[i])
                    args[i] = new Integer(session.readInt());
                else if (UiComponent.STRING_TYPE == args[i])
                {
                    args[i] = session.readString();
                    if (null == args[i])
                        args[i] = "";
                }
                else if (UiComponent.BOOLEAN_TYPE == args[i])
                    args[i] = new Boolean(session.readBoolean());
                else if (UiComponent.REF_TYPE == args[i])
                    args[i] = session.readValue();
                else
                    throw new RuntimeException();
            }
            return true;
        } else
            throw new RuntimeException();
    }

    public final void setPendingValue(Object value)
    {
        pendingValue = value;
    }

    public final void close()
    {
        closed = true;
    }

    public final String resolveName(String name)
    {
        String url;
        if (null != name)
            url = DataReader.resolveUrl(scope.baseUrl, name);
        else
            url = scope.baseUrl;
        return url;
    }
}
