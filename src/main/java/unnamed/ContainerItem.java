package unnamed;

import java.util.Vector;

public class ContainerItem extends Request2 {

    Vector children;

    Style style;

    public ContainerItem(ContainerItem parent, String url, String label, Vector children) {
        super(64, parent, url, label);
        this.children = children == null || children.size() == 0 ? null : children;
        style = parent == null ? Style.DEFAULT : parent.style;
    }

    public Vector getChildren() { return children; }
}
