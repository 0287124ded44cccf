package unnamed;

import java.util.Vector;

// row of table managed by client - contains rows of elements each row may contain several elements
//
public class Table extends Navigator {

	int totalSize = 0;
	int defaultSpan = 0;
	int selectedColor = 0;
	int columnCount = 0;
	Vector rows = null;
	int[] columnWidths = null;
	int contentSize = 0;
	public int nestedFlag = 0;
	
	//cursor can move on a padding cell with no items
	public int cursorCol = -1; //relative to the whole table range from 0 to columnCount -1
	public int cursorRow = -1; //row position

	Table(int type, Object owner, int navDirs, int width, int span, int selectedColor, int columns, int nested) {
		super(type, owner, navDirs);		
		totalSize = width;
		defaultSpan = span;
		this.selectedColor = selectedColor;
		this.columnCount = columns;
		nestedFlag = nested;
		rows = new Vector();
		int i;
		columnWidths = new int[columnCount];
		for(i=0; i < columnCount; i++)
			columnWidths[i] = 0;
	}

	int countItems() {
		int i;
		int cnt = 0;
		int j, k;
		Row r;
		Cell cell;
		Element item;
		for(i=0; i < rows.size(); i++) {
			r = (Row)rows.elementAt(i);
			for(j=0;j < r.count; j++) {
				cell = r.cells[j];
				for(k=0; k < cell.children.size(); k++) {
					item = cell.getItem(k);
					if(item.type == 10) {
						cnt += ((Table)item).countItems();
					}
					cnt ++;
				}
			}
		}
		return cnt;
	}

	Cell addCell(int w, int h, int vAlign, int span) { //normal adding 2 cell list without column indices
		Row r = rows.isEmpty() ? null : (Row)rows.lastElement();			
		if(r == null || r.count == columnCount) {
			r = new Row(totalSize, columnCount);
			rows.addElement(r);
		}
		int idx = r.count;
		Cell c = new Cell();
		if(nestedFlag != 0)
			c.owner = this;
		c.width = w;
		c.height = h;
		c.vAlign = vAlign;

		// set initial column widths if unknown
		if(w > 0 && columnWidths[idx] == 0 ) {
			columnWidths[idx] = w;
		}

		// span falls back to the table default
		if(span >= 0) {
			c.span = span;
		} else {
			if(defaultSpan >= 0)
				c.span = defaultSpan;
			else
				c.span = -1;
		}
		r.cells[r.count] = c;
		r.count ++;		
		return c;	
	}

	void layout() { //called after a table is constructed
		contentSize = countItems();
		int i, j;
		int sum = 0;
		int unknownCount = 0;
		for(i=0; i < columnCount; i++) {
			sum += columnWidths[i];
			if(columnWidths[i] == 0)
				unknownCount++;
		}
		i = sum;
		int remainWidth = totalSize - i;
		if(remainWidth > 0 && unknownCount > 0) {	
			sum = 0;
			int unitWidth = remainWidth / unknownCount;
			for(i=0; i < columnCount; i++) {
				if(columnWidths[i] == 0) {
					if(unknownCount > 1) // not the last one
						columnWidths[i] = unitWidth;
					else
						columnWidths[i] = remainWidth; //the last columm gets the left over
					unknownCount --;
					remainWidth -= unitWidth;
				}
				sum += columnWidths[i];
			}
		}
		//update total width
		if(sum < totalSize)
			totalSize = sum;
		
		sum = 0;
		Row row;
		for(i=0; i < columnCount; i++) {
			if(i > 0)
				sum += columnWidths[i-1];
			for(j=0; j < rows.size(); j++) {
				row = (Row)rows.elementAt(j);
				if(row.cells[i] != null) {
					row.cells[i].width = columnWidths[i];
					row.cells[i].x = left + sum; //incremental position
				}
			}
		}
	}
	
	//table cursor mgnt methods
	private Element pickItem(int cursorX, int cursorY) {
		
		if(cursorX < columnCount && cursorX >= 0 && cursorY < rows.size() && cursorY >=0) {
			Row r = (Row)rows.elementAt(cursorY);
			Cell cell = r.cells[cursorX];
			if(cell == null) //a short last row has no cell in this column
				return null;
			int i;
			Element item;
			//prefer items of types 4 to 6, else the first one
			for(i=0; i < cell.getItemCount(); i++) {
				item = cell.getItem(i);
				if(item.type == 4 || item.type == 5 || item.type == 6)
					return item;
			}
			
			if(cell.getItemCount() > 0)
				return cell.getItem(0);
		}
		return null;
	}
	
	public Element getSelected() {
		return pickItem(cursorCol, cursorRow);
	}
	
	public Row getSelectedRow() {
		if(cursorRow >= 0 && rows.size() >= 0)	
			return (Row)rows.elementAt(cursorRow);
		else
			return null;
	}
	
	public Element getFirstItem() {
		return pickItem(0, 0);
	}
	
	
	public Element getLastItem() {
		return pickItem(((Row)rows.lastElement()).count -1, rows.size()-1);
	}
	
	public Element getOriginItem() {
		return pickItem(0, 0);
	}
	
	public Element getBottomLeftItem() {
		return pickItem(0, rows.size()-1);
	}
	
	public Element getNextRowItem() { // relative to current cursor position
		int nextRow = cursorRow + 1;
		if(nextRow > rows.size() -1 ) {
			return null;
		} else {
			return pickItem(cursorCol, nextRow);
		}
	}
	
	public Element getPreviousRowItem() { // relative to current cursor position
		int prevRow = cursorRow - 1;
		if(prevRow < 0 ) {
			return null;
		} else {
			return pickItem(cursorCol, prevRow);
		}
	}
	
	public void moveToFirst() {// table first
		cursorCol = 0;
		cursorRow = 0;
	} 
	public void moveToLast() {// table last
		cursorCol = 0;
		cursorRow = rows.size() -1;
	}
	
	public void selectItem(Element item) {//select an item
		Row r;
		for(int i = 0; i < rows.size(); i++) {
			r = (Row)rows.elementAt(i);
			for(int j = 0; j < r.count; j++) {
				Cell cell = r.cells[j];
				for(int k =0; k < cell.getItemCount(); k++) {
					if(cell.getItem(k) == item) {
						cursorRow = i;
						cursorCol = j;
						return;
					}
				}
			}
		}	
	}
	
	public void moveNext() { //move down on column
		cursorRow++;
		if(cursorRow > rows.size() -1)
			cursorRow = rows.size() -1;
	}
	public void movePrevious() {//move up on column
		cursorRow--;
		if(cursorRow < 0)
			cursorRow = 0;
	}
	public void moveRight() { //move right on row, wrapping around
		cursorCol++;
		if(cursorCol > columnCount -1)
			cursorCol = 0;
	}
	public void moveLeft() { //move left on row, wrapping around
		cursorCol--;
		if(cursorCol < 0)
			cursorCol = columnCount -1;
	}

	public int handleKey(int dir) { //key event on a selected table
		int res = 1;
		switch(dir) {
			case 2:
				moveLeft();
				res = 0;
				break;
			case 3:
				moveRight();
				res = 0;
				break;
		}
		return res;
	}
}
