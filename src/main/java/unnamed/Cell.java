/*
 * Holds one table cell: its size, position, vertical alignment, span and label, plus a Vector of
 * Element items in the order they were added. Only the constructor and setContent fill in label,
 * size and span, and addItem links each item to the cell's owner.
 */
package unnamed;

import java.util.Vector;

public class Cell {

	int width = 0;
	int height = 0;
	int left = 0;
	int x = 0;
	int y = 0;
	int span;
	int vAlign = 1;
	String label = null;
	Navigator owner = null;
	Vector children = new Vector(); // of Element

	Cell() {
	}

	Cell(Navigator owner) {
		this.owner = owner;
	}

	public Cell(String label, int width, int height, int span) {
		this.label = label;
		this.width = width;
		this.height = height;
		this.span = span;
	}

	public void setContent(String label, int width, int height, int span) {
		this.label = label;
		this.width = width;
		this.height = height;
		this.span = span;
	}

	Element getItem(int idx) {
		return (Element) children.elementAt(idx);
	}

	Element getLastItem() {
		return (Element) children.lastElement();
	}

	int getItemCount() {
		return children.size();
	}

	void addItem(Element item) {
		children.addElement(item);
		// The item's navigator is taken from the cell's owner, so it becomes null in a cell built
		// without an owner.
		item.navigator = owner;
	}

}
