package unnamed;

public final class CallContext
{
    private DataReader session;
    public IntStreamReader scope;
    private Object pendingValue = null;
    private boolean closed = false;

    public CallContext(DataReader p_io, IntStreamReader p_tbl)
    {
        session = p_io;
        scope = p_tbl;
    }

    /**
     * The handler may set a pending value as its result, which is written back to the session
     * after it returns. If the handler calls close, this throws once the handler has run.
     */
    public final void dispatch(ObjectRef p_h, int p_arg)
    {
        p_h.target.handleEvent(p_h.key, p_arg, this);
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
     * Replaces each type marker in place with a value read from the session, in array order. A
     * null array or an unknown marker throws, and a null string becomes "". The method only ever
     * returns true.
     */
    public final boolean readArgs(Object[] p_1)
    {
        if (null != p_1)
        {
            for (int i = 0, n = p_1.length; i < n; i++)
            {
                if (p_1[i] == null)
                    throw new RuntimeException();
                else if (UiComponent.INT_TYPE == p_1[i])
                    p_1[i] = new Integer(session.readInt());
                else if (UiComponent.STRING_TYPE == p_1[i])
                {
                    p_1[i] = session.readString();
                    if (null == p_1[i])
                        p_1[i] = "";
                }
                else if (UiComponent.BOOLEAN_TYPE == p_1[i])
                    p_1[i] = new Boolean(session.readBoolean());
                else if (UiComponent.REF_TYPE == p_1[i])
                    p_1[i] = session.readValue();
                else
                    throw new RuntimeException();
            }
            return true;
        } else
            throw new RuntimeException();
    }

    public final void setPendingValue(Object p_val)
    {
        pendingValue = p_val;
    }

    public final void close()
    {
        closed = true;
    }

    /**
     * A null name yields the scope's base URL unchanged.
     */
    public final String resolveName(String p_nm)
    {
        String url;
        Object p = null;
        if (null != p_nm)
            url = DataReader.resolveUrl(scope.baseUrl, p_nm);
        else
            url = scope.baseUrl;
        return url;
    }
}
