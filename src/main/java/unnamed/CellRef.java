/*
 * Pairs a Cell with an integer index given at construction.
 */
package unnamed;

public class CellRef {

	Cell cell = null;
	int index = -1;

	CellRef(Cell c, int idx) {
		cell = c;
		index = idx;
	}

}
