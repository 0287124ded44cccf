package unnamed;

public class Navigator extends Element {

	public boolean focused = false;

	public Navigator(int type, Object owner, int navDirs) {
		super(type, owner, navDirs);
	}

	public Navigator(int type, String value, String link, String image,
			int navDirs) {
		super(type, value, link, image, navDirs);
	}

	public int handleKey(int dir) { // key dispatcher
		return 1;
	}

	//functions for access for the widget to cooperate with its containers
	//mainly used by the table

	//selection
	public Element getSelected() {
		return null;
	}

	public Element getFirstItem() {
		return null;
	}

	public Element getLastItem() {
		return null;
	}

	public Element getOriginItem() {
		return null;
	}

	public Element getBottomLeftItem() {
		return null;
	}

	public Element getNextRowItem() {
		return null;
	}

	public Element getPreviousRowItem() {
		return null;
	}

	public void moveToFirst() {
	}// table first

	public void moveToLast() {
	}// table last

	public void selectItem(Element item) {
	}// select an item

	public void moveNext() {
	} // move down

	public void movePrevious() {
	}// move up

	public void moveRight() {
	} // move right

	public void moveLeft() {
	} // move left
}
