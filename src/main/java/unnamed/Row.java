package unnamed;

/**
 * One row of a Table: its cells, how many are filled, and its measured height.
 */
public class Row {

	Cell[] cells;
	int count = 0;
	int height = 0;

	public Row(int width, int columnCount) {
		cells = new Cell[columnCount];
	}
}
