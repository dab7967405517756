package unnamed;

/**
 * A script value that refers to a component: key is the target's findIndex of the name it was
 * found by, and is the event type of the handlers bound through this ref. A ref with no target
 * stands for the null ref.
 */
public final class ObjectRef
{
    public final UiComponent target;
    public final int key;

    public ObjectRef(UiComponent target, int key)
    {
        this.target = target;
        this.key = key;
    }
}
