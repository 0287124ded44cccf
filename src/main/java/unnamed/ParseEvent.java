/*
 * Holds a parse event's type and text, with a position that starts at -1. Attribute lookup and
 * counting both go through getAttributes, which this class does not support.
 */
package unnamed;

import java.util.Vector;

public class ParseEvent {
	int pos = -1;
	int type;
	String text;
	
	public ParseEvent(int t, String s) {
		type = t;
		text = s;
	}

	public int getType() {
		return type;
	}

	public Attribute getAttribute(String name) {
		// An empty namespace matches only attributes whose namespace equals it; pass null to the
		// two-argument form to ignore namespaces.
		return getAttribute("", name);
	}
	
	public Attribute getAttribute(String namespace, String name) {
		Vector v = getAttributes();
		int cc = getAttributeCount();
		for (int i = 0; i < cc; i++) {
			Attribute attribute = (Attribute)v.elementAt(i);
			if (attribute.getName().equals(name)) {
				// A null namespace skips the namespace check entirely.
				if (namespace == null || namespace.equals(attribute.getNamespace())) {
					return attribute;
				}
			}
		}
		return null;
	}
	
	public int getAttributeCount() {
		Vector attributes = getAttributes();
		if (attributes == null) {
			return 0;
		}
		return attributes.size();
	}
	
	public Vector getAttributes() {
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
