package unnamed;

// A rectangle of the image, in the map's doubled coordinates.
public final class TileInfo
{
    public int x;
    public int y;
    public int width;
    public int height;

    public TileInfo(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
