package unnamed;

/**
 * The uie_att_IHttpRequest bridge: posts a body to a URL through the one worker that every
 * request shares, and raises event 0 with 1 (done) or 0 (failed) when the answer is in.
 */
public final class PendingRequest extends UiComponent
{
    /**
     * Set by the worker: 1 while in flight, 2 failed or cancelled, 3 read.
     */
    public int state;
    public int responseCode;
    public String body;

    private String url;
    private byte[] response;

    /**
     * The shared worker and its thread.
     */
    private final Object[] shared;

    public PendingRequest(Object owner, Object[] shared)
    {
        super(owner);
        this.shared = shared;
    }

    public final int findIndex(String name)
    {
        return "uie_att_IHttpRequest".compareTo(name) == 0 ? 0 : -1;
    }

    /**
     * The component that answers the worker's requests.
     */
    public final UiComponent getOwner()
    {
        return this;
    }

    public final void handleEvent(int kind, int code, CallContext context)
    {
        if (kind == 0)
        {
            Object[] args = { UiComponent.STRING_TYPE };
            switch (code)
            {
                case 0:
                    if (context.readArgs(args))
                        url = context.resolveName((String) args[0]);
                    return;
                case 1:
                    if (context.readArgs(args))
                        body = (String) args[0];
                    return;
                case 2:
                    context.setPendingValue(new Boolean(send()));
                    return;
                case 3:
                    cancel();
                    return;
                case 4:
                    context.setPendingValue(new Integer(state));
                    return;
                case 5:
                    context.setPendingValue(new Integer(responseCode));
                    return;
                case 6:
                    context.setPendingValue(response != null ? new String(response) : "");
                    return;
            }
        }
        context.close();
    }

    /**
     * False while a request is in flight.
     */
    private boolean send()
    {
        HttpRequestTask task = (HttpRequestTask) shared[0];
        if (task == null)
        {
            shared[0] = task = new HttpRequestTask();
            shared[1] = new Thread(task);
            ((Thread) shared[1]).start();
        }
        if (!task.submit(this))
            return false;
        responseCode = 0;
        response = null;
        task.start(url);
        return true;
    }

    private void cancel()
    {
        if (state == 1)
            ((HttpRequestTask) shared[0]).cancel();
    }

    public final void setResponse(byte[] response)
    {
        this.response = response;
    }

    /**
     * Called on the worker's thread; request 5 brings the result onto the player's.
     */
    public final void complete(int result)
    {
        handleRequest(5, new Integer(result));
    }

    public final int performAction(int code, Object result)
    {
        if (code == 5)
            fireEvent(0, 0, new Object[] { result });
        return 0;
    }

    public final void onDetach()
    {
        cancel();
    }

    final void stopWorker()
    {
        if (shared[0] != null)
            ((HttpRequestTask) shared[0]).stop();
        shared[0] = null;
        shared[1] = null;
    }
}
