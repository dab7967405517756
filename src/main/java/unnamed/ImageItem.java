/*
 * Widget that draws a clipped part of an image fetched by URL. readFields reads its geometry, clip
 * offset and source under the flag bits and acquires a slot for the resolved URL. paint draws from
 * that slot, and releaseResources hands the slot back.
 */
package unnamed;

public final class ImageItem extends Widget
{
    private final String baseUrl;
    private ValueSlot imageRef;
    private int clipX;
    private int clipY;

    public ImageItem(ItemRange fields, int objectId,
                     int flags, String baseUrl)
    {
        super(1, fields, objectId, flags);
        this.baseUrl = baseUrl;
    }

    /**
     * Each field is read only when its bit is set, in the order height, width, x, y, clipY, clipX,
     * source. x and y are offsets added to the given origin. No slot is taken for an empty source
     * or a zero size, so paint then draws only the base widget.
     */
    public final void readFields(DataReader in, int offsetX, int offsetY)
    {
        int ctrl = flags;

        height = (ctrl & 64) != 0 ? in.readInt() : 0;
        width = (ctrl & 32) != 0 ? in.readInt() : 0;

        x = offsetX + ((ctrl & 16) != 0 ? in.readInt() : 0);
        y = offsetY + ((ctrl & 8) != 0 ? in.readInt() : 0);

        clipY = (ctrl & 4) != 0 ? in.readInt() : 0;
        clipX = (ctrl & 2) != 0 ? in.readInt() : 0;

        String url = null;
        if ((ctrl & 1) != 0)
        {
            String src = in.readString();
            if (src != null && src.length() > 0)
                url = DataReader.resolveUrl(baseUrl, src);
        }

        if (url != null && width > 0 && height > 0)
        {
            imageRef = in.acquireSlot(url, null, true);
        }
    }

    public final void releaseResources(DataReader in)
    {
        if (imageRef != null)
        {
            in.releaseSlot(imageRef, null);
            imageRef = null;
        }
    }

    public final void paint(AppBase g)
    {
        if (imageRef != null)
            g.drawImage(imageRef,
                           clipX, clipY,
                           getX(), getY(),
                           width, height);
        super.paint(g);
    }
}
