package unnamed;

public final class ImageItem extends Widget
{
    private final String baseUrl;
    private ValueSlot imageRef;
    private int clipX;
    private int clipY;

    public ImageItem(ItemRange p_children, int p_x,
                     int p_y, String p_io)
    {
        super(1, p_children, p_x, p_y);
        baseUrl = p_io;
    }

    /**
     * A slot is acquired only for a non-empty source with positive width and height; otherwise
     * nothing is drawn.
     */
    public final void readFields(DataReader p_reader, int p_x, int p_y)
    {
        int ctrl = flags;

        height = (ctrl & 64) != 0 ? p_reader.readInt() : 0;
        width = (ctrl & 32) != 0 ? p_reader.readInt() : 0;

        x = p_x + ((ctrl & 16) != 0 ? p_reader.readInt() : 0);
        y = p_y + ((ctrl & 8) != 0 ? p_reader.readInt() : 0);

        clipY = (ctrl & 4) != 0 ? p_reader.readInt() : 0;
        // clipX and clipY are passed to drawImage as offsets alongside the item's position.
        clipX = (ctrl & 2) != 0 ? p_reader.readInt() : 0;

        String url = null;
        if ((ctrl & 1) != 0)
        {
            String src = p_reader.readString();
            if (src != null && src.length() > 0)
                url = DataReader.resolveUrl(baseUrl, src);
        }

        if (url != null && width > 0 && height > 0)
        {
            int ctx = 0;
            // Acquired with a null holder, and releaseResources releases it with the same null.
            imageRef = p_reader.acquireSlot(url, null, true);
        }
    }

    public final void releaseResources(DataReader p_io)
    {
        if (imageRef != null)
        {
            p_io.releaseSlot(imageRef, (Object) null);
            imageRef = null;
        }
    }

    public final void paint(AppBase p_io)
    {
        if (imageRef != null)
            p_io.drawImage(imageRef,
                           clipX, clipY,
                           getX(), getY(),
                           width, height);
        super.paint(p_io);
    }
}
