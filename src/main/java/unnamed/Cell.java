package unnamed;

// A tile placed in a frame, in the map's doubled coordinates; the transform is a 2x2 matrix
// in four nibbles (m00 m01 m10 m11), 15 standing for -1.
public final class Cell
{
    private short x;
    private short y;
    private int tileIndex;
    private int transform;

    public Cell(int x, int y, int tileIndex, int transform)
    {
        this.x = (short) x;
        this.y = (short) y;
        this.tileIndex = tileIndex;
        this.transform = transform;
    }

    public short getX()
    {
        return x;
    }

    public short getY()
    {
        return y;
    }

    public void setX(short x)
    {
        this.x = x;
    }

    public void setY(short y)
    {
        this.y = y;
    }

    public int getTileIndex()
    {
        return tileIndex;
    }

    public int getTransform()
    {
        return transform;
    }
}
