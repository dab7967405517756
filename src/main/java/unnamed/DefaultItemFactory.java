package unnamed;

public final class DefaultItemFactory implements BridgeFactory
{
    /**
     * Each call builds a new PimContactList around the argument it is given.
     */
    public final UiComponent create(Object arg)
    {
        return new PimContactList(arg);
    }
}
