/*
 * Holds a parse event's type and text, with a position that starts at -1. Child lookup and
 * counting both go through getChildren, which this class does not support.
 */
package unnamed;

import java.util.Vector;

public class XmlElement {
	int pos = -1;
	int type;
	String text;
	
	public XmlElement(int t, String s) {
		type = t;
		text = s;
	}

	public int getType() {
		return type;
	}

	public TextTriple findChild(String name) {
		// An empty namespace matches only children whose title equals it; pass null to the
		// two-argument form to ignore titles.
		return findChild("", name);
	}
	
	public TextTriple findChild(String namespace, String name) {
		Vector v = getChildren();
		int cc = getChildCount();
		for (int i = 0; i < cc; i++) {
			TextTriple child = (TextTriple)v.elementAt(i);
			if (child.getUrl().equals(name)) {
				// A null namespace skips the title check entirely.
				if (namespace == null || namespace.equals(child.getTitle())) {
					return child;
				}
			}
		}
		return null;
	}
	
	public int getChildCount() {
		Vector children = getChildren();
		if (children == null) {
			return 0;
		}
		return children.size();
	}
	
	public Vector getChildren() {
		throw new RuntimeException("Not supported for event type");
	}
	
	public String getName() {
		return null;
	}

	public String getNamespace() {
		return null;
	}
	
	public String getText() {
		return text;
	}
	
	public String toString() {
		return "ParseEvent type=" + type + " text='" + text + "'";
	}

}
