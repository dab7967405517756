/*
 * Named shared value with two reference counts. acquire and release count every holder in
 * totalRefs and count image holders again in strongRefs, so hasExtraRefs tells whether any
 * non-image holder remains. A value of UNSET_MARKER reads back as null through getValue.
 */
package unnamed;

public final class ValueSlot
{
    public static final Object UNSET_MARKER = new Object();

    public final String name;
    public final boolean persistent;

    public Object value;
    private int totalRefs;
    private int strongRefs;

    public ValueSlot(String key, boolean cached)
    {
        name = key;
        persistent = cached;
    }

    public final Object getValue()
    {
        return value != UNSET_MARKER ? value : null;
    }

    public final int acquire(boolean isImage)
    {
        if (isImage)
            strongRefs++;
        return totalRefs++;
    }

    public final int release(boolean isImage)
    {
        if (isImage)
            strongRefs--;
        return --totalRefs;
    }

    public final boolean hasExtraRefs()
    {
        return totalRefs > strongRefs;
    }

    public final byte[] getBytes()
    {
        return (byte[])value;
    }
}
