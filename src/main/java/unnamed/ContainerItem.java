package unnamed;

import java.util.Vector;

public class ContainerItem extends Request2 {

    Vector children;

    Node style;

    public ContainerItem(ContainerItem parent, String url, String label, Vector children) {
        super(64, parent, url, label);
        this.children = children == null || children.size() == 0 ? null : children;
        style = parent == null ? Node.EMPTY : parent.style;
    }

    public Vector getChildren() { return children; }
}
