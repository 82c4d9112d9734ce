package unnamed;

// One frame of a cell-sprite map: the cells drawn together.
public final class Frame
{
    public int cellCount;
    public Cell[] cells;

    public Frame(Cell[] cells)
    {
        this.cells = cells;
        this.cellCount = cells.length;
    }
}
