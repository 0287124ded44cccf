/*
 * Holds a menu entry's name, label and target page, with a vector of child items and an index that
 * starts at -1.
 */
package unnamed;

import java.util.Vector;

class MenuItem {
			
		private String name;
		private String label;
		private String target;
		
		Vector items = new Vector();
		int index = -1;
		
		public MenuItem(String name, String label, String target) {
			this.name = name;
			this.target = target;
			this.label = label;
		}
		
		String getName() {
			return name;
		}
		String getLabel() {
			return label;
		}
		String getTarget() {
			return target;
		}
	}
