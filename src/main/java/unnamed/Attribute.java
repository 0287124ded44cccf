/*
 * Holds one attribute's namespace, name and value, fixed at construction and read through getters.
 */
package unnamed;

public class Attribute {
    String namespace;
    String name;
    String value;

    public Attribute(String namespace, String name, String value) {
        // Turning null into an empty string lets ParseEvent.getAttribute(name), which matches the
        // empty namespace, find attributes built without one.
        if (namespace == null) namespace = "";
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }
}
