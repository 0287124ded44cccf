/*
 * An axis-aligned rectangle; contains includes the left and top edges and excludes the right and
 * bottom ones.
 */
package unnamed;

public class Rect {
	
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	
	public boolean contains(int x, int y) {
		return ( x >= this.x && x < this.x + this.width && y >= this.y && y < this.y + this.height);
	}	

}
