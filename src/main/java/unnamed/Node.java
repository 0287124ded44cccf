/*
 * Named string value linked to its parent; EMPTY is a shared blank instance.
 */
package unnamed;

public class Node {
	public static final Node EMPTY = new Node(null, "", "");
	String name;
	String value;
	Node parent;

	public Node(Node parent, String name, String value) {
		this.parent = parent;
		this.name = name;
		this.value = value;
	}
}
