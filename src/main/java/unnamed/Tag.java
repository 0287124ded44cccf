/*
 * Tag event holding a name, an optional parent start tag and a namespace, where null becomes the
 * empty string; its text stays null.
 */
package unnamed;

public class Tag extends ParseEvent 
{
  StartTag parent;
  String namespace;
  String name;

	public Tag(int type, StartTag parent, String namespace, String name)
  {
	super(type, null);
    this.parent  = parent;
    this.namespace = (namespace == null) ? "" : namespace;
    this.name   = name;
  }
  	public String getName() {return name;} 
	public StartTag getParent() {return parent;} 
       
}
