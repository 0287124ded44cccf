package unnamed;

public class Request2 extends XmlElement 
{
  ContainerItem target;
  String caption;
  String label;

	public Request2(int pageKey, ContainerItem target, String caption, String label)
  {
	super(pageKey, null);
    this.target  = target;
    this.caption = (caption == null) ? "" : caption;
    this.label   = label;
  }
  	public String getName() {return label;} 
	public ContainerItem getTarget() {return target;} 
       
}
