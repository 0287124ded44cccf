/*
 * Represents one form control on a Page: either a phone-number text field or a submit button. A
 * text field opens a TextBox editor, and commandAction() stores the entered value and returns the
 * display to the canvas. A submit button collects the value of a text field on the same page and
 * sends it by SMS to the target, together with the prefix and an optional Reference property.
 * paint() draws either control at a given offset, aligned within the available width.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * An object to draw and handle text fields and submit buttons within a Page.
 */

class InputField implements CommandListener
{
  /**
   * A type's index in this array is its type code: 0 for text and 1 for submit. Any other type
   * maps to -1, which paint() does not draw and activate() ignores.
   */
  static final String[] INPUT_TYPES = { "text", "submit" };

  private int type;
  TextBox editor = null;
  private String value;
  /**
   * Upper bound on the number of characters the TextBox editor accepts.
   */
  private int maxLength = 15;
  /**
   * A value of 3 centres the control and 2 aligns it right; anything else leaves it at element.left.
   */
  private int alignment = 0;

  /**
   * Both commands are static and shared by all fields; commandAction() recognises OK by identity.
   */
  static Command backCommand = new Command("Back", Command.BACK, 1);
  static Command okCommand = new Command("OK", Command.OK, 1);

  private String target;
  private String prefix;
  private String label;
  private String caption;

  private String reference = null;

  private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private int padding = 2;

  /**
   * Constructor sets target and type of the field.
   */

  public InputField (String inputType, String targetApp, String urlPrefix, String l, String c, int jus)
  {
    // May be null when the application property is missing, in which case the SMS leaves it out.
    reference = com.sellalin.ppb.m2.MainMidlet.instance.getAppProperty("Reference");

    type = this.typeIndex(inputType);
    target = targetApp;
    prefix = urlPrefix;

    if (null == l)
    {
      label = "Your friend's number:";
    }
    else {
		label = l;
	}
    caption = c;
    alignment = jus;
  }

  /**
   * Pops up a TextBox for a text field, or sends the entered number by SMS for a submit button.
   */

  void activate (Page page)
  {
    switch (type)
    {
      // submit
    case 1:
        String toAddress = "";

        InputField inputfield = null;

        // Scans the whole page; if there are several text fields, the last one found supplies the
        // number.
        for(int i=0;i<page.elements.size();i++)
        {
          Element element = page.elementAt(i);
          // input element
          if(element.type == 8)
          {
            inputfield = (InputField)element.payload;
            if(inputfield.getType() == 0)
            {
              toAddress = inputfield.getValue();
          }
        }
      }

        // A null or empty number shows an error box instead of sending. For example, prefix
        // "JOIN", reference "R1" and number "+123" give the SMS "JOIN R1 +123".
        if((null != toAddress) && (!("".equals(toAddress))))
        {
          String sms = "";
          if(reference != null)
          {
            sms = this.getPrefix() + ' ' + reference + ' ' + toAddress;
          }
          else
          {
            sms = this.getPrefix() + ' ' + toAddress;
          }
          com.sellalin.ppb.m2.MainMidlet.instance.canvas.musicPlayer.sendSms(target, sms);
        }
        else
        {
          MessageBox.getInstance().setText("A phone number must be entered and it must start with an international prefix.");
          // Mode 2 is passed to MessageBox, and the canvas is flagged for a redraw so that the box
          // appears.
          MessageBox.getInstance().setMode(2);
          com.sellalin.ppb.m2.MainMidlet.instance.canvas.messageShown = true;
        }

        break;

      // text
    case 0:
        String title = "Edit " + this.label;
        // The editor always starts empty and accepts at most maxLength characters under the
        // phone-number constraint; the stored value is only replaced when OK is chosen.
        editor = new TextBox(title, "", maxLength, TextField.PHONENUMBER);
        ((Displayable)editor).addCommand(backCommand);
        ((Displayable)editor).addCommand(okCommand);
        ((Displayable)editor).setCommandListener(this);
        Display.getDisplay(com.sellalin.ppb.m2.MainMidlet.instance).setCurrent(editor);
        break;

    }
  }

  /**
   * Measures the dimensions of this object.
   */

  int measure (int width, Element element)
  {
    // Uses only the font height, so the width argument has no effect; paint() draws a button, or a
    // text field's box below its padding, up to 4 px higher than the font, and a label adds a line.
    element.height = font.getHeight() + 4;
    if (type == 0 && null != this.getLabel() && !"".equals(this.getLabel()))
      element.height += font.getHeight();
    return element.height;
  }

  /**
   * Provides the graphics for this object.
   */

  void paint (Graphics ctx, int offsetX, int offsetY, Element element, int avail, int fg, int bg, int selc, boolean selected)
  {
    ctx.setFont(font);

    int startX = 0;
    int startY = 0;

    switch (type)
    {
    case 1:
        // button - hard coded to 8px
        int buttonWidth = font.stringWidth(caption) + 8;
        ctx.setColor(0x999999);

        // element.left is shifted temporarily because the frame helpers read it, and it is restored
        // at the end of the case.
        int saveX = element.left;

        // alignment: 3 centres, 2 aligns right
        if (alignment == 3)
        {
          // Centring adds half of the spare width; for example, avail 100 and a button 40 px wide
          // move x by 30.
          element.left = element.left + ((avail - buttonWidth) / 2);
        }
        else if (alignment == 2)
        {
          element.left = element.right - buttonWidth;
        }

        ctx.fillRect(offsetX + element.left, offsetY, buttonWidth, font.getHeight() + 4);

        if (selected)
        {
          ctx.setColor(selc);
        }
        else {
          ctx.setColor(0);
        }

        ctx.drawRect(offsetX + element.left, offsetY, buttonWidth, font.getHeight() + 4);
        this.drawRaisedFrame(ctx, element, font, buttonWidth, offsetX, offsetY+1);
        ctx.setColor(0);
        ctx.drawString(caption, element.left + 4 + offsetX, offsetY + 2, Graphics.TOP | Graphics.LEFT);
        element.left = saveX;
        break;
    case 0:
        // text
        int wid = font.stringWidth("1234567890121234") + 4;
        saveX = element.left;

        // alignment: 3 centres, 2 aligns right
        if (alignment == 3)
        {
          element.left = element.left + ((avail - wid) / 2);
        }
        else if (alignment == 2)
        {
          element.left = element.right - wid;
        }

        startX = 0;
        startY = offsetY;

        // label
        startX += padding;
        startY += padding;

        // A non-empty label is drawn above the box and pushes the box down by one line height.
        if ( (null != this.getLabel()) && (!("".equals(this.getLabel()))) )
        {
          ctx.setColor(fg);
          if (font.stringWidth(this.getLabel()) > 120)
          {
            int max = 120;
          }
          ctx.drawString(this.getLabel(), offsetX + element.left, startY, Graphics.TOP | Graphics.LEFT);
          startY += font.getHeight();
        }

        int w = font.stringWidth("1234567890121234") + 4;

        ctx.setColor(0xffffff);
        ctx.fillRect(offsetX + element.left, startY, w, font.getHeight());
        if (selected)
        {
          ctx.setColor(selc);
        }
        else {
          ctx.setColor(0);
        }

        ctx.drawRect(offsetX + element.left, startY, w, font.getHeight());
        // The frame is drawn 2 px wider and 1 px higher than the box so that it surrounds the
        // border.
        this.drawSunkenFrame(ctx, element, font, w + 2, offsetX, startY-1);

        if (null != this.getValue())
        {
          int x = w / 2;
          ctx.setColor(0x000000);
          // The value is drawn 4 px in from the box's left edge and is not clipped to the box.
          ctx.drawString(this.getValue(), offsetX + element.left + 4, startY, Graphics.TOP | Graphics.LEFT);
        }
        element.left = saveX;
        break;
    default:
        break;
    }
  }

  /**
   * Implementation of CommandListener.
   */

  public void commandAction (Command c, Displayable s)
  {
    if (c == okCommand)
    {
      // Only OK stores the trimmed text; Back keeps the previous value.
      value = editor.getString().trim();
    }
    ((Displayable)editor).removeCommand(okCommand);
    ((Displayable)editor).removeCommand(backCommand);
    ((Displayable)editor).setCommandListener(null);
    // The editor is detached and dropped on both commands, and the next activate() creates a new
    // one.
    editor = null;
    Display.getDisplay(com.sellalin.ppb.m2.MainMidlet.instance).setCurrent(com.sellalin.ppb.m2.MainMidlet.instance.canvas);
    // Reactivates the canvas page after the editor is left on either command.
    com.sellalin.ppb.m2.MainMidlet.instance.canvas.imageSlider.setActive(true);
  }

  /**
   * Gives some fancy 3D touch. ;-)
   */

  private void drawSunkenFrame (Graphics ctx, Element element, Font font, int w, int x, int y)
  {
    // A darker top and left edge with a lighter bottom and right edge make the box look pressed
    // in.
    ctx.setColor(0x5a5a5a);
    ctx.drawLine(element.left + 1 + x, y, element.left + 1 + x, y + font.getHeight());
    ctx.drawLine(element.left + 1 + x, y, element.left + w - 1 + x, y);
    ctx.setColor(0xd4d0c8);
    ctx.drawLine(element.left + w - 1 + x, y + 1, element.left + w - 1 + x, y + font.getHeight());
    ctx.drawLine(element.left + 2 + x, y + font.getHeight(), element.left + w - 1 + x, y + font.getHeight());
  }

  private void drawRaisedFrame (Graphics ctx, Element element, Font font, int w, int x, int y)
  {
    // The reverse shading (light top and left, dark bottom and right) makes the button look
    // raised.
    ctx.setColor(0xd4d0c8);
    ctx.drawLine(element.left + 1 + x, y, element.left + 1 + x, y + font.getHeight() + 2);
    ctx.drawLine(element.left + 1 + x, y, element.left + w - 1 + x, y);
    ctx.setColor(0x5a5a5a);
    ctx.drawLine(element.left + w - 1 + x, y + 1, element.left + w - 1 + x, y + font.getHeight() + 2);
    ctx.drawLine(element.left + 1 + x, y + font.getHeight() + 2, element.left + w - 2 + x, y + font.getHeight() + 2);
  }

  public String getPrefix ()
  {
    return this.prefix;
  }

  public String getLabel ()
  {
    return label;
  }

  /**
   * Helper routine to recognize a valid input field type.
   */

  private int typeIndex (String inputType)
  {
    for (int i = 0; i < INPUT_TYPES.length; i++)
    {
      // Matching ignores case, so "Submit" and "SUBMIT" both give 1; a null type gives -1.
      if ((inputType != null) && (inputType.toLowerCase().equals(INPUT_TYPES[i])))
      {
        return i;
      }
    }
    return -1;
  }

  public int getType ()
  {

    return type;
  }

  public String getValue ()
  {
    return value;
  }

  public Font getFont ()
  {
    return this.font;
  }
}
