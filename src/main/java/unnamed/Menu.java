/*
 * Draws a list of labelled items along the bottom of the canvas, with one level of submenus. Key
 * codes and touches move the selection, enter or leave a submenu, or pass the chosen item to a
 * MenuHandler. The fields selected and submenuIndex hold the state that painting, key handling and
 * hit testing share. paint also stores the box width, which indexAt uses, so hit tests follow the
 * most recent paint.
 */
package unnamed;

import com.sellalin.ppb.m2.MainMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Menu
{
    private MenuHandler handler = null;

    /**
     * Root items; each MenuItem carries its own items vector, which holds its submenu.
     */
    Vector items = new Vector ();

    private Font font;
    private int defaultWidth = 50;
    private int width;
    private int selected = 0;


    String title = "";
    String exitLabel = "Exit";
    String backLabel = "Back";
    String selectLabel = "Select";
    String cancelLabel = "Cancel";
    String helpText = "";
    String message   = "";
    int highlightColor = 0xffffff; 
    int textColor = 0x000000; // black
    boolean enabled ;
    int submenuIndex = -1; // -1 while the root menu is shown
					
    void addItem(String key, String label, String link, boolean sub)
    {
        MenuItem item = new MenuItem(key, label, link);
        if(!sub)
        {
            items.addElement(item);
            Log.log("m_menu add it "+key+"-"+label+"-"+link);
        }
        else
        {
            // Sub-items go under the last root item added, so at least one root item must come
            // first, because lastElement throws on an empty vector.
            MenuItem parent = (MenuItem)items.lastElement();
            parent.items.addElement(item);
            Log.log("m_menu add subit "+key+"-"+label+"-"+link);
        }
    }


    void setStyle(String title, String exitLabel, String backLabel, String selectLabel, String cancelLabel, int highlightColor, int textColor, String enabled)
    {
        this.title = title;
        this.exitLabel = exitLabel;
        this.backLabel = backLabel;
        this.selectLabel = selectLabel;
        this.cancelLabel = cancelLabel;
        this.highlightColor = highlightColor;
        this.textColor = textColor;
        // Only the exact string "no" disables the menu; any other value, such as "No", enables it.
        if(enabled.equals("no"))this.enabled = false;
        else this.enabled = true; 

    }

    String labelFor(String key)
    {
        // Only root items are searched by name; after them, the four soft-key names fall back to
        // their style labels, and any other key gives "".
        for (int i=0; i< this.items.size();i++)
        {
        MenuItem it = (MenuItem)items.elementAt(i);
            if(it.getName().equals(key))return it.getLabel();            
        }
        if(key.equals("exit"))return this.exitLabel;
        if(key.equals("back"))return this.backLabel;
        if(key.equals("select"))return this.selectLabel;
        if(key.equals("cancel"))return this.cancelLabel;
        return "";
    }


    public Menu(MenuHandler handler, Font font)
    {
      this.handler = handler;
      this.font = font;
                                 enabled = true;
    }

	

    protected boolean hasItems()
    {
		if(items.size()<=0)return false;
        return true;

    }

	
    // a page was shown: the root list again, from its first item
    public void reset()
	{
        selected = 0;
        submenuIndex = -1;
	}

    public void addExitItem()
	{
        boolean found = false;
        for(int i = 0; i < items.size(); ++i)
		{
            MenuItem item = (MenuItem)items.elementAt(i);
            if(item.getName().equals("exit")) { found = true; break; }
		}

        // Adds the root exit item only when no item is named "exit", so repeated calls add at most
        // one.
        if(!found) addItem("exit", "Exit", "", false);
	}
	
	
	
	public void paint(Graphics g)
	{
        Vector menu = items;
        int baseX = 0;

        if(submenuIndex != -1 ) 
		{
            menu = ((MenuItem)items.elementAt(submenuIndex)).items; 
            baseX = 30;
		}
        width=defaultWidth;
		int padding = 4;
        int itemHeight = font.getHeight() + 1;
        if(MainMidlet.instance.canvas.canvasHeight < 128)itemHeight--;
        // The list sits one row above the bottom edge. With a 160-pixel canvas, a 12-pixel font
        // and 3 items, rows are 13 high and start at 160 - 13*4 = 108, which leaves the band from
        // 147 to 160 empty.
        int baseY = MainMidlet.instance.canvas.canvasHeight - itemHeight*(1+menu.size());

		for(int i = 0; i < menu.size(); ++i)
		{
            MenuItem item = (MenuItem)menu.elementAt(i);
            int pixelWidth = font.stringWidth(item.getLabel());
            // The box is at least 50 pixels wide and grows to the widest label plus 4 pixels on
            // each side.
            if(pixelWidth+2*padding > width)width = pixelWidth + 2 * padding;            
		}


        for(int i = 0; i < menu.size(); ++i)
		{
            MenuItem item = (MenuItem)menu.elementAt(i);
            // The selected row swaps the two colours: the fill is textColor and the label is
            // highlightColor.
            if(selected == i)g.setColor(textColor);
            else g.setColor(highlightColor);
            g.fillRect(baseX, baseY, width, itemHeight);

            if(selected == i)g.setColor(highlightColor);
            else g.setColor(textColor);
            g.setFont(font);
            if(item.items.size()>0)g.drawString(item.getLabel()+" ..", baseX + padding, baseY + 1, Graphics.LEFT|Graphics.TOP);
			else 
                g.drawString(item.getLabel(), baseX + padding, baseY + 1, Graphics.LEFT|Graphics.TOP);

            g.setColor(textColor);
            g.drawRect(baseX, baseY, width, itemHeight);


            baseY += itemHeight;
		}

	}

	
    public boolean handleKey(int keyCode)
	{
        Vector menu = items;
        if(submenuIndex != -1 ) menu = ((MenuItem)items.elementAt(submenuIndex)).items;
		// Codes 0 and 1 move up and down with wrap-around, 2 is consumed without effect, 4 and 5
		// activate, and 6 goes back; any other code returns false.
		switch(keyCode)
		{
	      case 0: 				      return previous();
		  case 1:				      return next();
		  case 2:			      return true;
		  case 4:
		  case 5:				      return activate();
		  case 6: 			    return back();
		}

		return false;
	}


  // the list shown: the root items, or the open submenu's
  private Vector shownItems()
  {
        if(submenuIndex != -1 ) return ((MenuItem)items.elementAt(submenuIndex)).items;
        return items;
  }

  private boolean activate()
  {
        MenuItem item = ((MenuItem)shownItems().elementAt(selected));

        // An item named "submenu" opens its own item list with the first entry selected; nothing
        // is passed to the handler.
        if(item.getName().equals("submenu"))
		{
            submenuIndex = selected;
            selected = 0;
            return true;
		}

        // After the handler runs, the menu returns to the first item of the root list and reports
        // false.
        handler.handleItem(item);
        submenuIndex = -1;
        selected = 0;
		return false;
  }

	
	
	private boolean back()
	{
        if(submenuIndex != -1 )
	 {
            // Leaving a submenu selects the root item that opened it; at the root, back resets the
            // selection and returns false.
            selected = submenuIndex; 
            submenuIndex = -1; 
            return true;
		}
        selected = 0;
        return false;
	}




	
    private boolean next()
	{
        ++selected;
        // Selection wraps around: with 3 items, next from 2 gives 0, and previous from 0 gives 2.
        if(selected >= shownItems().size())selected = 0;
		return true;
	}

	
	private boolean previous()
	{
        --selected;
        if(selected < 0)selected = shownItems().size() - 1;
		return true;
	}

	
    // Index of the item under the point, the selected one for the bottom row, or -1
    private int indexAt(int x, int y)
	{
        Vector menu = items;
        int baseX = 0;
        if(submenuIndex != -1 )
		{
            menu = ((MenuItem)items.elementAt(submenuIndex)).items;
            baseX = 30;
		}
        int itemHeight = font.getHeight() + 1;
        if(MainMidlet.instance.canvas.canvasHeight < 128)itemHeight--;
        int baseY = MainMidlet.instance.canvas.canvasHeight - itemHeight*(1+menu.size());
        int bottom = MainMidlet.instance.canvas.canvasHeight;

        // A touch in the empty bottom band, left of the box's right edge, maps to the current
        // selection.
        if(y > bottom -itemHeight && x < width)return selected;
        if(y < baseY || y > bottom -itemHeight )return -1;
        if(x < baseX || x > baseX + width )return -1;
// The row comes from the vertical offset: with baseY 108 and rows 13 high, y = 125 gives (125 -
// 108) / 13 = 1.
return (y-baseY)/itemHeight;
	}




  protected boolean pointerPressed(int x,int y)
  {
    Log.log("Menu: PointerPressed: "+x+" "+y);

    int idx = indexAt(x,y);
    if(idx >= 0)
    {
        Log.log("Menu: Item Pressed: "+idx);
        // A press only moves the selection; activation waits for the release.
        selected = idx;
        return true;
    }
    return false;
  }




    protected boolean pointerReleased(int x,int y)
    {
        Log.log("Menu: PointerReleased: "+x+" "+y);
        int idx = indexAt(x,y);

        // An item activates only when the release lands on the selected row, which is normally the
        // row pressed; a release in the bottom band also activates the selection, and releases
        // elsewhere return true without acting.
        if(idx >= 0)if(idx == selected) {
            return activate();
        }
        return true;
    }


}
