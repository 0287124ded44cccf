package unnamed;

import com.sellalin.ppb.m2.MainMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One form input of a Page (element type 7, from <form>, <input> and <option>): draws it and
 * handles it when the user activates it. Type codes: 0 text, 1 password, 2 checkbox, 3 radio,
 * 4 submit, 5 hidden, 6 dropbox; an unknown type is handled as text. Text and password are
 * edited in a TextBox, a dropbox chooses in a List; both return to the canvas on either command,
 * like InputField. A submit sends the values of the inputs of its form by SMS or as an online
 * page (get/post).
 */
class ImagePainter implements CommandListener {

	static final String[] TYPE_NAMES = { "text", "password", "checkbox", "radio", "submit", "hidden", "dropbox" };
	static final int TEXT = 0, PASSWORD = 1, CHECKBOX = 2, RADIO = 3, SUBMIT = 4, HIDDEN = 5, DROPBOX = 6;

	/** Set when the page must be painted anew in plain (non smooth-scroll) mode; the canvas clears it. */
	static boolean forceRedraw = false;

	static Command backCommand = new Command("Back", Command.BACK, 1);
	static Command okCommand = new Command("OK", Command.OK, 1);

	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	int inputType;
	String value;
	String inputId;

	private String label;
	private boolean checked;
	private int maxLength;
	private int constraints;
	private int align;
	private boolean required;
	private int formNumber;
	private String formTarget;
	private String formMethod;
	private String formKeyword;
	private boolean sendUid;

	private Vector options = null; // dropbox options (String)
	private int chosen = -1;       // dropbox: index of the chosen option

	private Displayable editor = null; // the TextBox or List shown while handling

	ImagePainter(String type, String name, String value, String filter, String label, String checked,
			String max, String ttype, int align, boolean share, boolean required, int formNumber,
			String formTarget, String formMethod, String formKeyword, String selected, String formSendUid) {
		inputType = TEXT;
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i].equals(lower(type)))
				inputType = i;
		}
		inputId = name;
		this.value = (value == null) ? "" : value;
		this.label = (label == null) ? "" : label;
		this.checked = "yes".equals(lower(checked));
		try {
			maxLength = Integer.parseInt(max);
		} catch (Exception ex) {
			maxLength = 50;
		}
		if (maxLength <= 0)
			maxLength = 50;

		String t = lower(ttype);
		if (t.equals("numeric"))
			constraints = TextField.NUMERIC;
		else if (t.equals("phonenumber"))
			constraints = TextField.PHONENUMBER;
		else if (t.equals("email"))
			constraints = TextField.EMAILADDR;
		else if (t.equals("url"))
			constraints = TextField.URL;
		else
			constraints = TextField.ANY; // "any", and "password" which Page.addInput sets for passwords
		if (inputType == PASSWORD || t.equals("password"))
			constraints |= TextField.PASSWORD;

		this.align = align;
		this.required = required;
		this.formNumber = formNumber;
		this.formTarget = (formTarget == null) ? "" : formTarget;
		this.formMethod = lower(formMethod);
		this.formKeyword = (formKeyword == null) ? "" : formKeyword;
		this.sendUid = "yes".equals(lower(formSendUid));
	}

	/** Inputs load nothing (no images or data) when their page activates. */
	boolean needsLoad() {
		return false;
	}

	void startLoad() {
	}

	/** Adds an <option> to a dropbox; the checked one (else the first) is chosen. */
	void setValue(String option, String checked) {
		if (option == null)
			return;
		if (options == null)
			options = new Vector();
		options.addElement(option);
		if (chosen < 0 || "yes".equals(lower(checked))) {
			chosen = options.size() - 1;
			value = option;
		}
	}

	int measure(int width, Element element) {
		int fh = font.getHeight();
		switch (inputType) {
		case HIDDEN:
			element.height = 0;
			break;
		case CHECKBOX:
		case RADIO:
			element.height = fh + 2;
			break;
		case SUBMIT:
			element.height = fh + 6;
			break;
		default: // text, password, dropbox: optional label line above a box
			element.height = (label.length() > 0 ? fh : 0) + fh + 6;
			break;
		}
		return element.height;
	}

	void paint(Graphics g, int x, int y, Element element, int width, int textColor, int backColor, int selColor,
			boolean selected) {
		if (inputType == HIDDEN)
			return;
		g.setFont(font);
		int fh = font.getHeight();
		int w = element.right - element.left;
		if (w <= 20)
			w = width - 4;
		int border = selected ? selColor : 0x000000;
		y += 1;

		switch (inputType) {
		case CHECKBOX:
		case RADIO: {
			int s = fh - 4;
			String caption = label.length() > 0 ? label : (element.text != null ? element.text : value);
			int cw = s + 4 + font.stringWidth(caption);
			x += offset(w, cw);
			int my = y + (fh - s) / 2;
			g.setColor(0xffffff);
			if (inputType == CHECKBOX)
				g.fillRect(x, my, s, s);
			else
				g.fillArc(x, my, s, s, 0, 360);
			g.setColor(border);
			if (inputType == CHECKBOX) {
				g.drawRect(x, my, s, s);
				if (selected)
					g.drawRect(x - 1, my - 1, s + 2, s + 2);
				if (checked) {
					g.setColor(0x000000);
					g.drawLine(x + 2, my + s / 2, x + s / 2, my + s - 2);
					g.drawLine(x + s / 2, my + s - 2, x + s - 2, my + 2);
					g.drawLine(x + 2, my + s / 2 - 1, x + s / 2, my + s - 3);
					g.drawLine(x + s / 2, my + s - 3, x + s - 2, my + 1);
				}
			} else {
				g.drawArc(x, my, s, s, 0, 360);
				if (selected)
					g.drawArc(x - 1, my - 1, s + 2, s + 2, 0, 360);
				if (checked) {
					g.setColor(0x000000);
					g.fillArc(x + 3, my + 3, s - 5, s - 5, 0, 360);
				}
			}
			g.setColor(selected ? selColor : textColor);
			g.drawString(fit(caption, w - s - 4), x + s + 4, y, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case SUBMIT: {
			String caption = label.length() > 0 ? fit(label, w - 8) : "Submit";
			int bw = font.stringWidth(caption) + 8;
			x += offset(w, bw);
			g.setColor(0xcccccc);
			g.fillRect(x, y, bw, fh + 4);
			g.setColor(border);
			g.drawRect(x, y, bw, fh + 4);
			frame(g, x + 1, y + 1, bw - 2, fh + 2, true);
			g.setColor(0x000000);
			g.drawString(caption, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
			break;
		}
		default: { // text, password, dropbox
			if (label.length() > 0) {
				g.setColor(textColor);
				g.drawString(fit(label, w), x, y, Graphics.TOP | Graphics.LEFT);
				y += fh;
			}
			g.setColor(0xffffff);
			g.fillRect(x, y, w, fh + 4);
			g.setColor(border);
			g.drawRect(x, y, w, fh + 4);
			frame(g, x + 1, y + 1, w - 2, fh + 2, false);
			int textWidth = w - 6;
			if (inputType == DROPBOX) {
				int bx = x + w - fh - 2;
				g.setColor(0xcccccc);
				g.fillRect(bx, y + 1, fh + 2, fh + 3);
				frame(g, bx, y + 1, fh + 1, fh + 2, true);
				g.setColor(0x000000);
				int cx = bx + (fh + 2) / 2, cy = y + (fh + 4) / 2 + 2, r = fh / 4;
				g.fillTriangle(cx - r - 1, cy - r, cx + r + 1, cy - r, cx, cy + 1);
				textWidth -= fh + 2;
			}
			String shown = value;
			if (inputType == PASSWORD) {
				StringBuffer stars = new StringBuffer();
				for (int i = 0; i < value.length(); i++)
					stars.append('*');
				shown = stars.toString();
			}
			g.setColor(0x000000);
			g.drawString(fit(shown, textWidth), x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
			break;
		}
		}
	}

	/** Called by the canvas when the user activates this input. */
	void handle(Page page) {
		switch (inputType) {
		case CHECKBOX:
			checked = !checked;
			forceRedraw = true;
			break;
		case RADIO:
			for (int i = 0; i < page.elements.size(); i++) {
				ImagePainter ip = inputAt(page, i);
				if (ip != null && ip != this && ip.inputType == RADIO && ip.formNumber == formNumber
						&& same(ip.inputId, inputId))
					ip.checked = false;
			}
			checked = true;
			forceRedraw = true;
			break;
		case DROPBOX:
			if (options == null || options.size() == 0)
				return;
			List list = new List(label.length() > 0 ? label : inputId, List.IMPLICIT);
			for (int i = 0; i < options.size(); i++)
				list.append((String) options.elementAt(i), null);
			if (chosen >= 0)
				list.setSelectedIndex(chosen, true);
			show(list);
			break;
		case SUBMIT:
			submit(page);
			break;
		case HIDDEN:
			break;
		default: // text, password
			String text = value.length() > maxLength ? value.substring(0, maxLength) : value;
			TextBox box;
			String title = label.length() > 0 ? label : inputId;
			try {
				box = new TextBox(title, text, maxLength, constraints);
			} catch (IllegalArgumentException ex) {
				// the present value does not suit the constraint
				box = new TextBox(title, "", maxLength, constraints);
			}
			box.addCommand(okCommand);
			show(box);
			break;
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (d != editor)
			return;
		if (d instanceof TextBox) {
			if (c == okCommand) {
				value = ((TextBox) d).getString().trim();
			}
		} else if (c == List.SELECT_COMMAND) {
			int i = ((List) d).getSelectedIndex();
			if (i >= 0) {
				chosen = i;
				value = (String) options.elementAt(i);
			}
		}
		d.removeCommand(okCommand);
		d.removeCommand(backCommand);
		d.setCommandListener(null);
		editor = null;

		PageCanvas canvas = MainMidlet.instance.canvas;
		forceRedraw = true;
		if (canvas.imageSlider != null)
			canvas.imageSlider.setActive(true);
		canvas.redrawFlag = true;
		Display.getDisplay(MainMidlet.instance).setCurrent(canvas);
	}

	private void show(Displayable d) {
		editor = d;
		d.addCommand(backCommand);
		d.setCommandListener(this);
		Display.getDisplay(MainMidlet.instance).setCurrent(d);
	}

	/** Gathers the values of this form's inputs and sends them to the form target. */
	private void submit(Page page) {
		StringBuffer query = new StringBuffer();
		StringBuffer words = new StringBuffer(formKeyword);
		for (int i = 0; i < page.elements.size(); i++) {
			ImagePainter ip = inputAt(page, i);
			if (ip == null || ip.formNumber != formNumber || ip.inputType == SUBMIT)
				continue;
			String v = null;
			switch (ip.inputType) {
			case CHECKBOX:
			case RADIO:
				if (ip.checked)
					v = ip.value.length() > 0 ? ip.value : "yes";
				if (ip.required && !ip.groupChecked(page))
					v = "";
				break;
			case DROPBOX:
				v = ip.chosen >= 0 ? ip.value : "";
				break;
			default:
				v = ip.value;
				break;
			}
			if (v == null)
				continue; // an unchecked checkbox or radio sends nothing
			if (ip.required && v.length() == 0) {
				MainMidlet.instance.canvas.showErrorMessage(2);
				return;
			}
			if (query.length() > 0)
				query.append('&');
			query.append(UrlUtils.encode(ip.inputId)).append('=').append(UrlUtils.encode(v));
			if (v.length() > 0) {
				if (words.length() > 0)
					words.append(' ');
				words.append(v);
			}
		}

		PageCanvas canvas = MainMidlet.instance.canvas;
		Log.log("submit form " + formNumber + " to " + formTarget + " method=" + formMethod + " query=" + query);
		if (formTarget.length() == 0)
			return;
		if (formMethod.equals("sms")) {
			if (canvas.musicPlayer == null)
				canvas.musicPlayer = new MusicPlayer(canvas);
			canvas.musicPlayer.sendSms(formTarget, words.toString());
		} else {
			if (sendUid) {
				String uid = MainMidlet.instance.getAppProperty("msisdn");
				if (uid == null || uid.equals(""))
					uid = "0";
				if (query.length() > 0)
					query.append('&');
				query.append("Uid=").append(UrlUtils.encode(uid));
			}
			canvas.addPage(formTarget, formMethod.equals("post") ? "post" : "get", query.toString());
		}
	}

	/** Whether this radio group (or this checkbox) has a checked input. */
	private boolean groupChecked(Page page) {
		if (inputType != RADIO)
			return checked;
		for (int i = 0; i < page.elements.size(); i++) {
			ImagePainter ip = inputAt(page, i);
			if (ip != null && ip.inputType == RADIO && ip.formNumber == formNumber && same(ip.inputId, inputId)
					&& ip.checked)
				return true;
		}
		return false;
	}

	private static ImagePainter inputAt(Page page, int i) {
		Element e = page.elementAt(i);
		if (e != null && e.type == 7 && e.payload instanceof ImagePainter)
			return (ImagePainter) e.payload;
		return null;
	}

	/** Horizontal offset of content cw wide in a box w wide, by alignment (2 right, 3 centre). */
	private int offset(int w, int cw) {
		if (align == 3)
			return Math.max(0, (w - cw) / 2);
		if (align == 2)
			return Math.max(0, w - cw);
		return 0;
	}

	/** Sunken (dark top-left) or raised (light top-left) 3D frame, as InputField draws. */
	private static void frame(Graphics g, int x, int y, int w, int h, boolean raised) {
		g.setColor(raised ? 0xd4d0c8 : 0x5a5a5a);
		g.drawLine(x, y, x, y + h - 1);
		g.drawLine(x, y, x + w - 1, y);
		g.setColor(raised ? 0x5a5a5a : 0xd4d0c8);
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
		g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
	}

	/** The string cut to fit maxWidth, ending in ".." when cut. */
	private static String fit(String s, int maxWidth) {
		if (s == null)
			return "";
		if (font.stringWidth(s) <= maxWidth)
			return s;
		int n = s.length();
		while (n > 0 && font.stringWidth(s.substring(0, n)) + font.stringWidth("..") > maxWidth)
			n--;
		return s.substring(0, n) + "..";
	}

	private static String lower(String s) {
		return s == null ? "" : s.trim().toLowerCase();
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
