/*
 * Holds a menu entry's name, label and link, with a vector of child items and an index that starts
 * at -1.
 */
package unnamed;

import java.util.Vector;

class MenuItem {
			
		private String name;
		private String label;
		private String link;
		
		Vector items = new Vector();
		int index = -1;
		
		public MenuItem(String name, String label, String link) {
			this.name = name;
			this.link = link;
			this.label = label;
		}
		
		String getName() {
			return name;
		}
		String getPath() {
			return label;
		}
		String getType() {
			return link;
		}
	}
