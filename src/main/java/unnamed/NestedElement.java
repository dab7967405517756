package unnamed;

/**
 * A nested element is an array of scalar cells, each a NestedElement of its own; resolve gives
 * one of them.
 */
public final class NestedElement extends DataElement
{
    public NestedElement(int dimension[], String name, byte typeFlags1, byte typeFlags2)
    {
        super(dimension, name, typeFlags1, typeFlags2, true);
    }

    /**
     * Only the array holds cells; a cell itself is a scalar.
     */
    public final boolean isNested()
    {
        return dimensions != null;
    }

    public final NestedElement resolve(int index)
    {
        return ((NestedElement[]) value)[index];
    }
}
