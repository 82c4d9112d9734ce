package unnamed;

// Array helpers, and the cell-sprite map that AnimatedSprite draws: frames of cells, each cell a tile of the image.
public final class ByteArrays
{
    public int frameCount;
    public Frame[] frames;
    public TileInfo[] tiles;
    // Per sequence: firstFrame << 16 | lastFrame
    public int[] sequences;

    public static void fill(short[] array, short value, int count)
    {
        for (int i = 0; i < count; i++)
            array[i] = value;
    }

    public static void fill(int[] array, int value, int count)
    {
        for (int i = 0; i < count; i++)
            array[i] = value;
    }

    public static void copy(short[] dst, short[] src, int count)
    {
        System.arraycopy(src, 0, dst, 0, count);
    }

    // A text's length up to its first 0 byte
    public static int length(byte[] text)
    {
        int len = 0;
        while (len < text.length && text[len] != 0)
            len++;
        return len;
    }
}
