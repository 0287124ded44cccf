package unnamed;

/**
 * A plain div: a cell element whose payload is the Cell that its content goes into.
 */
public class Div extends Element {

	public Div(String id, int width, int height, int color, int align) {
		super(9, new Cell(id, width, height, color), align);
	}

	public Cell getElement() {
		return (Cell) payload;
	}
}
