/*
 * Bridge factory that builds an AltItem bound to the given owner object.
 */
package unnamed;

public final class AltItemFactory implements BridgeFactory
{
    public final UiComponent create(Object owner)
    {
        return new AltItem(owner);
    }
}
