/*
 * Holds a menu entry's name, path and type, with a vector of child items and an index that starts
 * at -1.
 */
package unnamed;

import java.util.Vector;

class MenuItem {
			
		private String name;
		private String path;
		private String type;
		
		Vector items = new Vector();
		int index = -1;
		
		public MenuItem(String name, String path, String type) {
			this.name = name;
			this.type = type;
			this.path = path;
		}
		
		String getName() {
			return name;
		}
		String getPath() {
			return path;
		}
		String getType() {
			return type;
		}
	}
