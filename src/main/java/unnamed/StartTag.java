/*
 * Start-tag event, type 64: an empty attribute list is kept as null, and style comes from the
 * parent tag, or Node.EMPTY without one.
 */
package unnamed;

import java.util.Vector;

public class StartTag extends Tag {

    Vector attributes;

    Node style;

    public StartTag(StartTag parent, String namespace, String name, Vector attributes) {
        super(64, parent, namespace, name);
        this.attributes = attributes == null || attributes.size() == 0 ? null : attributes;
        style = parent == null ? Node.EMPTY : parent.style;
    }

    public Vector getAttributes() { return attributes; }
}
