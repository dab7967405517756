package unnamed;

/**
 * Makes the component behind one interface name. The session registers one factory per name.
 */
public interface BridgeFactory
{
    UiComponent create(Object owner);
}
