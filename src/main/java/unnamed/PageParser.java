/*
 * Turns a downloaded XML page description into Page objects, menu settings and variables held by a
 * PageCanvas. handle receives a finished background request and passes its bytes to parseDocument.
 * parseDocument walks the XmlReader event stream once, keeping a current Page, table and ticker,
 * plus in-tag flags that decide where character data goes. Attributes are read by index through
 * the parallel attrNames and attrDefaults tables, so a missing attribute yields its table default.
 * Tag order matters: "buttons" must come before "btn" and may create the home page, a page must
 * exist before content tags, and every open "div" or "td" container is closed by its end tag.
 */
package unnamed;

import com.sellalin.ppb.m2.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Request callback for one PageCanvas; the fields xmlReader, variables and align hold per-parse
 * state that each parseDocument call resets or overwrites.
 */
public class PageParser implements ParseCallback {

    /**
     * Receives all parse results: pages, menu items, colours, resources and flags are written into
     * it.
     */
    private PageCanvas pageManager = null;

    /**
     * The canvas must be non-null, since every handler dereferences it.
     */
    public PageParser ( final PageCanvas manager ) {
        pageManager = manager;
    }
    
    /**
     * Reader over the current document, replaced at the start of each parseDocument call.
     */
    XmlReader xmlReader = null;

    /**
     * Clears the canvas's static request-thread slot first, so the request counts as finished even
     * when its result is dropped. If the canvas has stopped drawing, the data is discarded
     * unparsed. Otherwise the document is parsed and the canvas is told the request is ready. A
     * LoadException, which parseDocument raises only after an OutOfMemoryError, stops the canvas
     * and skips the ready notification.
     */
    public void handle ( final BackgroundRequest response ) {
        PageCanvas.requestThread = null;
        if ( !pageManager.drawing ) {
            Log.log("Parser canceled");
            return;
        }

        byte[] data = response.getData();
        try {
            parseDocument(data, response.getUrl(), null);
            pageManager.onRequestReady(response);
        } catch (LoadException ex) {
            PageCanvas.setRunning(false);
        }
    }

    /**
     * A non-null p1 marks a sub-document: content goes into that existing page until a page tag
     * opens a new one, sub is passed on to the image and link builders, and "buttons" cannot
     * create a home page. Null or empty data becomes an error page. An Exception ends the loop and
     * is shown as red text. Only an OutOfMemoryError leaves the method, as LoadException, and in
     * that case variables are not refilled.
     */
    public void parseDocument(final byte[] data, String url, Page p1) throws LoadException {
        Page p = p1;
        boolean sub = p != null;
        if (null == data || data.length == 0) {
            reportError(url, "Cannot parse data: it's null or empty ");
            return;
        }
        // Logs the raw bytes decoded with the platform default charset, before any BOM is skipped.
        Log.log(new String(data));
        try {
            int encoding = ResourceCache.detectEncoding(data);
            // A positive detection result other than 1 adds a separate warning page through
            // reportError, but parsing goes on and still decodes the bytes as UTF-8.
            if (encoding > 0 && encoding != 1)
            {
                reportError(url, "WARNING: BOM present, but not UTF-8. Could cause errors.");
            }
            // skip everything before the first '<', including a BOM
            int xmlStart = 0;
            // Example: a three-byte BOM followed by '<' leaves xmlStart at 3; data with no '<'
            // leaves it at data.length, so the reader gets an empty stream.
            for (int i = 0; i < data.length && data[i] != '<'; i++, xmlStart++) {
            }

            ByteArrayInputStream bi = new ByteArrayInputStream(data, xmlStart, data.length - xmlStart);
            ParseEvent ev;
            xmlReader = new XmlReader(new InputStreamReader(bi, "UTF-8"));

            // Cleared by end of input or by a closing body or data tag.
            boolean processing = true;
            int linkType = 0;
            // Start tags set these flags and end tags clear them. Character data checks them in a
            // fixed priority order, so text inside a link that sits inside a text block is
            // appended to the text.
            boolean inComment = false;
            boolean inText = false;
            boolean inImage = false;
            boolean inCell = false;
            boolean inHelp = false;
            boolean inAbout = false;
            boolean inTicker = false;
            boolean inLink = false;
            boolean inTable = false;

            int linkLevel = 0;
            // Holds the refresh value of the most recent link tag.
            int refresh = 0;

            int importFlag = 0;
            // Set by a text or link tag with filtered="yes"; it applies TextFilter to the next
            // character-data event only and is then cleared.
            boolean isEncode = false;


            // Most recent table. "td" start and end tags add cells to it and lay it out.
            Table tab = null;
            // Built when a ticker tag arrives before any page exists. A later "buttons" tag
            // attaches it to the home page it creates, and character data inside the ticker sets
            // its text.
            ScrollingText ticker = null;
            

            // The message table is emptied for each parse and refilled with defaults once the loop
            // ends.
            variables.clear();
            while (processing) {
                ev = xmlReader.nextEvent();

                switch (ev.getType()) {
                    case 8: // end of input
                        processing = false;
                        break;
                    case 16: // end tag
                        if (ev.getName().equals("body")) {
                            processing = false;
                        } else if (ev.getName().equals("page")) {
                            // Dropping the current page leaves content outside any page with no
                            // target until the next page tag; the yield lets other threads run
                            // between pages.
                            p = null;
                            if (MainMidlet.profile != null && MainMidlet.profile.indexOf("2.") != -1) {
                            }
                            inText = false;
                            inImage = false;
                            Thread.yield();
                        } else if (ev.getName().equals("div")) {
                            // Pairs with the div start tag, which pushed a header, footer or new
                            // Div container.
                            p.popContainer();
                        } else if (ev.getName().equals("table")) {
                            inTable = false;
                            // Laid out only here, after all its cells have been added.
                            tab.layout();
                        } else if (ev.getName().equals("td")) {
                            inCell = false;
                            inText = false;
                            inImage = false;
                            // Pops the cell container pushed by the td start tag.
                            p.popContainer();
                            // A cell outside any table got its own one-column table at its start
                            // tag, and no table end tag will follow, so that table is laid out as
                            // soon as the cell closes.
                            if (!inTable) {
                                tab.layout();
                            }
                        } else if (ev.getName().equals("text") || ev.getName().equals("p")) {
                            inText = false;
                        } else if (ev.getName().equals("link") || ev.getName().equals("a")) {
                            inLink = false;
                        } else if (ev.getName().equals("image") || ev.getName().equals("img")) {
                            inImage = false;
                        } else if (ev.getName().equals("help")) {
                            inHelp = false;
                        } else if (ev.getName().equals("about")) {
                            inAbout = false;
                        } else if (ev.getName().equals("ticker")) {
                            inTicker = false;
                        } else if (ev.getName().equals("buttons")) {
                            if (MainMidlet.profile != null && MainMidlet.profile.indexOf("2.") != -1) {
                                // Profiles whose string contains "2." load menu images as soon as
                                // the buttons block closes.
                                pageManager.loadImages();
                            }
                        } else if (ev.getName().equals("--")) {
                            // Clears the flag set by the "!--" start tag.
                            inComment = false;
                        } else if (ev.getName().equals("data")) {
                            // A closing data tag ends parsing just as a closing body does.
                            processing = false;
                        }
                        break;
                    case 64: // start tag
                        if (ev.getName().equals("d")) {
                            // Index 27 reads the "key" attribute and 28 reads "val"; absent ones
                            // come back as empty strings from attrDefaults. The pair is written
                            // into the global settings table.
                            String k = getAttr(ev, 27);
                            String v = getAttr(ev, 28);
                            Log.log("d try key=" + k + " val=" + v);
                            if (k != null || v != null) {
                                MainMidlet.settings.put(k, v);
                                Log.log("check put key=" + k + " val=" + v);
                            }
                        } else if (ev.getName().equals("m"))
                        {
                            // Both m and s add a menu-bar item from the action, txt and uri
                            // attributes; the last argument is false here and true for s.
                            pageManager.menuBar.addItem(getAttr(ev, 15), getAttr(ev, 16), getAttr(ev, 18), false);
                        } else if (ev.getName().equals("s"))
                        {
                            pageManager.menuBar.addItem(getAttr(ev, 15), getAttr(ev, 16), getAttr(ev, 18), true);
                        } else if (ev.getName().equals("res")) {
                            String type = getAttr(ev, 32);
                            // For most types the src value is lowercased and attr is passed last;
                            // for "scroll" the color attribute takes the place of src and the last
                            // argument is empty.
                            if (!type.equals("scroll")) {
                                pageManager.addResource(type, getAttr(ev, 33).toLowerCase(), findAlign(getAttr(ev, 34)), getAttr(ev, 35));
                            } else {
                                pageManager.addResource(type, getAttr(ev, 0), findAlign(getAttr(ev, 34)), "");
                            }
                        } else if (ev.getName().equals("btn")) {
                            // Reads textMenu and menuAsFirstPage, which a preceding buttons tag
                            // sets. With an image menu and no home page, the sel and unsel images
                            // are queued, and the soft label is the item's 1-based position: a
                            // third btn finds two labels and adds "3".
                            if (!pageManager.textMenu) {
                                String sel = getAttr(ev, 13).toLowerCase();
                                String unsel = getAttr(ev, 14).toLowerCase();
                                if (!pageManager.menuAsFirstPage) {
                                    pageManager.menuSubLabels.addElement(sel);
                                    pageManager.menuItems.addElement(unsel);
                                    pageManager.softLabels.addElement(Integer.toString(pageManager.softLabels.size() + 1));
                                } else if (sel.length() > 0 || unsel.length() > 0) {
                                    // On the home page the button becomes a "goto" link to the
                                    // item count plus pageCount; e.g. two items already on the
                                    // home page and pageCount 1 give target "3".
                                    p.addImageLink("goto", Integer.toString(p.currentContainer().getItemCount() + pageManager.pageCount), 0, 0, sel, unsel, null, pageManager.menuAlign, 1, 5, sub);
                                }
                            } else if (!pageManager.menuAsFirstPage) {
                                // Text menus use the txt attribute as the soft label, or as the
                                // text of a goto link on the home page.
                                pageManager.softLabels.addElement(getAttr(ev, 16));
                            } else {
                                p.addTextLink("goto", Integer.toString(p.currentContainer().getItemCount() + pageManager.pageCount), "Go to local page", "", "", "", 0, sub, false);
                                p.addLinkText(getAttr(ev, 16));
                            }
                        } else if (ev.getName().equals("buttons")) {
                            // show and draw both default to "yes", so a bare buttons tag makes the
                            // menu visible and text-based.
                            if (getAttr(ev, 8).equals("yes")) {
                                pageManager.menuVisible = true;
                            } else {
                                pageManager.menuVisible = false;
                            }
                            if (getAttr(ev, 12).equals("yes")) {
                                pageManager.textMenu = true;
                            } else {
                                pageManager.textMenu = false;
                            }
                            // table="yes" in a top-level parse starts a home page at index 0 and
                            // sets pageCount to 1, so later pages follow it. A ticker seen earlier
                            // is attached to it, and attr="yes" turns on the menu image.
                            if (getAttr(ev, 44).equals("yes") && !sub) {
                                pageManager.menuAsFirstPage = true;
                                pageManager.pageCount = 1;
                                p = new Page(url, "home", 0);
                                if (ticker != null) {
                                    p.addAction(ticker);
                                }
                                pageManager.addPageToList(p, "home");
                                if (getAttr(ev, 35).equals("yes")) {
                                    pageManager.showMenuImage = true;
                                }
                            } else {
                                pageManager.menuAsFirstPage = false;
                            }

                            // Colours are hex strings: bgcolor gives menuColor, color gives
                            // linkColor and selbgcolor gives selectedColor. If one fails to parse,
                            // the error is logged and the later assignments in the block,
                            // including menuAlign, are skipped.
                            String scb = getAttr(ev, 1);
                            String flc = getAttr(ev, 0);
                            String fsc = getAttr(ev, 11);
                            try {
                                pageManager.menuColor = Integer.parseInt(scb, 16);
                                pageManager.linkColor = Integer.parseInt(flc, 16);
                                pageManager.selectedColor = Integer.parseInt(fsc, 16);
                                pageManager.menuAlign = findAlign(getAttr(ev, 34));
                            } catch (Exception ex) {
                                Log.log("btncolor ex=" + ex.toString());
                            }


                            if (p != null) {
                                // Applies the menu colour to whichever page is current, such as
                                // the home page just created.
                                p.foreColor = pageManager.menuColor;
                            }
                            Log.log("btn ok");

                            // layout="grid" turns on grid mode with cols columns. cols defaults to
                            // "3" and is parsed outside any local try, so a non-numeric value ends
                            // the whole parse through the outer catch.
                            if (getAttr(ev, 60).equals("grid")) {
                                pageManager.setGridMode(true);
                                int gridColumns = Integer.parseInt(getAttr(ev, 61));
                                pageManager.setGridColumns(gridColumns);
                            }
                        } else if (ev.getName().equals("ticker")) {
                            // Without color and bgcolor attributes, backColor parses to 0 and
                            // foreColor to 0xffffff. Speed comes from the speed attribute, default
                            // "25". With a current page the ticker becomes an action link;
                            // otherwise it is held in ticker until a home page exists.
                            int backColor = Integer.parseInt(getAttrOr(ev, 0, "000000"), 16);
                            int foreColor = Integer.parseInt(getAttrOr(ev, 1, "ffffff"), 16);
                            int align = findAlign(getAttr(ev, 34));
                            int speed = Integer.parseInt(getAttr(ev, 59));
                            String text = getAttr(ev, 63);
                            if (p != null) {
                                p.addActionLink(backColor, foreColor, align, speed, text);
                            } else {
                                ticker = new ScrollingText();
                                ticker.setFont(MainMidlet.instance.canvas.smallFont);
                                ticker.configure(backColor, foreColor, speed, align, text);
                            }

                            inTicker = true;
                        } else if (ev.getName().equals("set")) {
                            String name = getAttr(ev, 47);
                            // The value passes through TextFilter before it is stored.
                            String value = TextFilter.filterText(getAttr(ev, 48));

                            String override = getAttr(ev, 84);
                            // The variable is written only if it is not yet defined or override is
                            // "yes" in any case. Because override defaults to "no", the first
                            // definition wins.
                            if (TextFilter.getMidletVar(name, true) == null || override.toLowerCase().equals("yes")) {
                                TextFilter.setMidletVar(name, value);
                            }
                        } else if (ev.getName().equals("data")) {
                            // smooth_scroll defaults to "yes", so only an explicit "no" turns
                            // smooth scrolling off.
                            if (getAttr(ev, 10).equals("no")) {
                                pageManager.setSmoothScroll(false);
                            } else {
                                pageManager.setSmoothScroll(true);
                            }
                            // splash_time defaults to "2"; a non-numeric value leaves
                            // splashSeconds unchanged.
                            String s = getAttr(ev, 9);//splash_time
                            try {
                                pageManager.splashSeconds = Integer.parseInt(s);
                            } catch (Exception ex) {
                            }

                            String flc = getAttr(ev, 39);
                            String fsc = getAttr(ev, 40);
                            try {
                                // These static colours are shared by every Page. The defaults "FF"
                                // and "FF0000" parse to 255 and 0xFF0000. If link_color fails to
                                // parse, the selected colour is left unchanged as well.
                                Page.linkColor = Integer.parseInt(flc, 16);
                                Page.selectedLinkColor = Integer.parseInt(fsc, 16);
                                Log.log("page link_on=" + Page.selectedLinkColor
                                        + " link_off=" + Page.linkColor);
                            } catch (Exception ex) {
                                Log.log("btncolor ex=" + ex.toString());
                            }
                        } else if (ev.getName().equals("help")) {
                            Log.log("Parsing help");
                            // keep_lf="yes" makes the help box multi-line. Nothing here clears the
                            // flag, so it stays set for later parses. inHelp sends the following
                            // text to the menu bar's help text.
                            if (getAttr(ev, 3).equals("yes")) {
                                MessageBox.multiLine = true;
                            }
                            inHelp = true;
                        } else if (ev.getName().equals("about")) {
                            Log.log("Parsing about");
                            // Same as help, but the text goes to the menu bar's message and the
                            // separate multiLineAlt flag is set.
                            if (getAttr(ev, 3).equals("yes")) {
                                MessageBox.multiLineAlt = true;
                            }
                            inAbout = true;
                        } else if (ev.getName().equals("menu")) {
                            // Style uses the options, exit, back, select, cancel and show
                            // attributes plus the two colours. Any parse or style error is
                            // ignored, leaving the menu style as it was.
                            String bgc = getAttr(ev, 1);
                            String fgc = getAttr(ev, 0);
                            try {
                                pageManager.menuBar.setStyle(
                                        getAttr(ev, 4), getAttr(ev, 7), getAttr(ev, 43), getAttr(ev, 81), getAttr(ev, 82),
                                        Integer.parseInt(fgc, 16), Integer.parseInt(bgc, 16), getAttr(ev, 8));
                            } catch (Exception re) {
                            }
                        } else if (ev.getName().equals("page")) {
                            String fgc = getAttr(ev, 0);
                            String bgc = getAttr(ev, 1);
                            String mainUrl = getAttr(ev, 58);
                            String onlineType = getAttr(ev, 62);
                            String method = getAttr(ev, 46);
                            boolean sendUid = getAttrOr(ev, 57, "no").toLowerCase().equals("yes");
                            boolean sendCid = getAttrOr(ev, 64, "no").toLowerCase().equals("yes");
                            boolean visible = getAttrOr(ev, 76, "yes").toLowerCase().equals("yes");
                            String title = getAttr(ev, 74);
                            boolean flag = false;
                            // The new page takes the next index in the canvas's page list;
                            // visibility comes from the history attribute, which defaults to
                            // "yes".
                            p = new Page(url, title, pageManager.pages.size());
                            p.setVisible(visible);

                            Log.log("ONLINE URL IS: " + mainUrl);
                            // A non-empty onlineurl makes the page a locked online page, with
                            // method (default "get") and the senduid and sendcid flags as URL
                            // options.
                            if (mainUrl != null && mainUrl.length() != 0) {
                                Log.log("PARSING ONLINE PAGE: " + mainUrl);
                                p.setLocked(true);
                                p.setBaseUrl(mainUrl);
                                p.setUrlOptions(method, sendUid, sendCid);
                            }
                            // onlinetype defaults to "3p", which gives sequence 2; "wap" gives 1,
                            // and any other value leaves the sequence unset.
                            if (onlineType.equals("wap")) {
                                p.setSequence(1);
                            } else if (onlineType.equals("3p")) {
                                p.setSequence(2);
                            }
                            try {
                                // foreColor takes bgcolor and backColor takes color. This matches
                                // the text handlers, which use backColor as the default text
                                // colour, and div, which falls back to foreColor for its fill. A
                                // parse failure keeps the page's existing colours.
                                p.foreColor = Integer.parseInt(bgc, 16);
                                p.backColor = Integer.parseInt(fgc, 16);
                            } catch (Exception ex) {
                            }
                            p.setBackgroundImage(getAttr(ev, 83), sub);
                            // key is read from the "music" attribute (index 37).
                            p.key = getAttr(ev, 37);
                            pageManager.addPageToList(p, title);
                        } else if (ev.getName().equals("body") || ev.getName().equals("view")) {
                            // Recolours the current page instead of making a new one. Colours here
                            // have no local try, so a bad hex value, or no current page, ends the
                            // parse through the outer catch.
                            String fgc = getAttr(ev, 0);
                            String bgc = getAttr(ev, 1);
                            boolean visible = getAttrOr(ev, 76, "yes").toLowerCase().equals("yes");

                            p.backColor = Integer.parseInt(fgc, 16);
                            p.foreColor = Integer.parseInt(bgc, 16);
                            p.setBackgroundImage(getAttr(ev, 83), sub);
                            p.title = getAttr(ev, 74);
                            p.setVisible(visible);

                            // A non-empty id becomes the canvas header, together with the page's
                            // status text.
                            if (p.title.length() > 0) {
                                pageManager.setHeader(p.title, p.getStatusText());
                            }
                        } else if (ev.getName().equals("div")) {
                            // A width of 0 (the default) means the full width of the enclosing
                            // container. left is read from the height attribute, index 67.
                            int width = Integer.parseInt(getAttr(ev, 66));
                            if (width == 0) {
                                width = p.currentContainer().width;
                            }
                            int left = Integer.parseInt(getAttr(ev, 67));
                            int align = findAlign(getAttr(ev, 34));
                            // Without bgcolor, the fallback "-1" parses to -1, which selects the
                            // page's foreColor.
                            int color = Integer.parseInt(getAttrOr(ev, 1, "-1"), 16);
                            if (color < 0) {
                                color = p.foreColor;
                            }
                            String id = getAttr(ev, 74);

                            // The ids "header" and "footer" reuse the page's fixed containers; any
                            // other id makes a new Div. Each branch pushes a container that the
                            // matching end tag pops.
                            if (id.equals("header")) {
                                p.headerContainer.setContent(id, width, left, color);
                                p.pushContainer(p.headerContainer);
                            } else if (id.equals("footer")) {
                                p.footerContainer.setContent(id, width, left, color);
                                p.pushContainer(p.footerContainer);
                            } else {
                                Div element = new Div(id, width, left, color, align);
                                p.addElement(element);
                                p.pushContainer(element.getElement());
                            }
                        } else if ((ev.getName().equals("text") || ev.getName().equals("p")) && p != null) {
                            inText = true;
                            // keep_lf and style="bold" set the newline mode and boldness of the
                            // text block that addBreak starts for the following character data.
                            boolean keepNewlines = getAttr(ev, 3).equals("yes");
                            boolean bold = getAttr(ev, 2).equals("bold");
                            
                            isEncode = getAttrOr(ev, 77, "no").toLowerCase().equals("yes");

                            // The text colour is the color attribute, else the page backColor
                            // written as hex; an unparseable value also falls back to backColor.
                            String fgc = getAttrOr(ev, 0, Integer.toHexString(p.backColor));
                            int textColor = p.backColor;
                            try {
                                textColor = Integer.parseInt(fgc, 16);
                            } catch (Exception ex) {
                                textColor = p.backColor;
                            }
                            p.addBreak(textColor, keepNewlines, bold, findAlign(getAttr(ev, 34)));
                        } else if ((ev.getName().equals("image") || ev.getName().equals("img")) && p != null) {
                            inImage = true;

                            // Writes the shared align field, which later character-data images,
                            // alerts and audio tags also read.
                            align = findAlign(getAttr(ev, 34));

                            // width and height default to "0". With a non-empty src the image is
                            // added at once and inImage is cleared; an empty src leaves inImage
                            // set, so the following character data supplies a lowercased source at
                            // size 0 by 0.
                            int wi = Integer.parseInt(getAttr(ev, 66));
                            int he = Integer.parseInt(getAttr(ev, 67));
                            String srcAddr = TextFilter.filterText(getAttr(ev, 33));
                            if (srcAddr.length() > 0) {
                                p.addImageElement(srcAddr, wi, he, align, sub);
                                inImage = false;
                            }
                        } else if (ev.getName().equals("sendtofriend")) {
                            // The text input is built from the target, keyword, label and
                            // buttonlabel attributes.
                            p.addTextInput(getAttr(ev, 45), getAttr(ev, 53), getAttr(ev, 50), getAttr(ev, 56), findAlign(getAttr(ev, 34)));
                        } else if (ev.getName().equals("form")) {
                            // The form target is filtered; method, keyword and senduid are passed
                            // as strings.
                            p.setFormInfo(TextFilter.filterText(getAttr(ev, 45)), getAttr(ev, 46), getAttr(ev, 53), getAttr(ev, 57));
                        } else if (ev.getName().equals("input")) {
                            align = findAlign(getAttr(ev, 34));
                            // share and required are true only for "yes"; the initial value passes
                            // through TextFilter.
                            boolean share = getAttr(ev, 55).equals("yes");
                            boolean required = getAttr(ev, 65).equals("yes");
                            String value = TextFilter.filterText(getAttr(ev, 48));

                            
                            p.addInput(getAttr(ev, 32), getAttr(ev, 47), value, getAttr(ev, 85), getAttr(ev, 50), getAttr(ev, 49), align, getAttr(ev, 51), getAttr(ev, 52), getAttr(ev, 54), share, required);
                        } else if (ev.getName().equals("option")) {
                            // Sets value and checked on the most recently added input, so an
                            // option must follow its input tag.
                            p.setLastInputValue(getAttr(ev, 48), getAttr(ev, 49));
                        } else if (ev.getName().equals("link") || ev.getName().equals("a")) {

                            String type = getAttr(ev, 32);
                            String key = getAttr(ev, 27);
                            align = findAlign(getAttr(ev, 34));
                            boolean iframe = getAttr(ev, 79).toLowerCase().equals("yes");
                            boolean sendUid = getAttrOr(ev, 57, "no").toLowerCase().equals("yes");
                            
                            isEncode = getAttrOr(ev, 77, "no").toLowerCase().equals("yes");
                            // The first non-empty of attr, target and href wins; e.g. a tag with
                            // only target="x" links to "x".
                            String href = getAttr(ev, 35);
                            if (href.length() == 0) {
                                href = getAttr(ev, 45);
                                if (href.length() == 0) {
                                    href = getAttr(ev, 73);
                                }
                            }

                            String srcAddr = TextFilter.filterText(href);
                            String link = getAttr(ev, 36);
                            // refresh defaults to "0"; a non-numeric value ends the parse through
                            // the outer catch.
                            refresh = Integer.parseInt(getAttr(ev, 70));
                            String sel = getAttr(ev, 13);
                            String unsel = getAttr(ev, 14);
                            String overlay = getAttr(ev, 80);
                            int overlayAlign = findAlign(getAttr(ev, 86));
                            int overlayValign = findAlign(getAttr(ev, 87));
                            String condition = getAttr(ev, 78);

                            Log.log("Link type=" + type + " align=" + align);
                            if (type.equals("sms")) {
                                // SMS links take their text from txt, else from keyword.
                                link = getAttr(ev, 16);
                                if (link.length() == 0) {
                                    link = getAttr(ev, 53);
                                }
                            } else if (type.equals("music") || type.equals("video")) {
                            } else if (type.equals("wap")) {
                                // appendpv="true" appends "_" plus the preferred video name, when
                                // one is known.
                                if (getAttr(ev, 72).equals("true")) {
                                    if (MainMidlet.preferredVideo != null) {
                                        srcAddr += "_" + MainMidlet.preferredVideo;
                                    }
                                }
                            } else if (type.equals("dial") || type.equals("call")) {
                                String dialType = "dial";
                            } else if (sendUid) {
                                // Reached only for types not matched above. senduid="yes" appends
                                // "?Uid=" with the URL-encoded msisdn application property, or "0"
                                // when that is missing or empty; e.g. no msisdn turns "x" into
                                // "x?Uid=0".
                                String uidd = MainMidlet.instance.getAppProperty("msisdn");
                                if (null == uidd || uidd.equals("")) {
                                    uidd = "0";
                                }
                                srcAddr += "?Uid=" + UrlUtils.encode(uidd);
                            }
                            // A positive refresh makes a dynamic link; when no condition is given
                            // it uses "midlet.var.updates".
                            if (refresh > 0) {
                                if (condition == null || condition.length() == 0) {
                                    condition = "midlet.var.updates";
                                }

                                p.addDynamicLink(type, refresh, 5, srcAddr, link, "", "", key, align, false, condition);
                            } else if ((sel != null && sel.length() > 0) || (unsel != null && unsel.length() > 0)) {
                                if (sel != null) {
                                    sel = TextFilter.filterText(sel);
                                }
                                if (unsel != null) {
                                    unsel = TextFilter.filterText(unsel);
                                }
                                if (overlay != null) {
                                    overlay = TextFilter.filterText(overlay);
                                }

                                p.addImageLink(type, srcAddr, Integer.parseInt(getAttr(ev, 66)), Integer.parseInt(getAttr(ev, 67)), sel, unsel, overlay, align, overlayAlign, overlayValign, sub);
                            } else {
                                // Otherwise a text link is made; with inLink set, the following
                                // character data becomes its label.
                                p.addTextLink(type, srcAddr, link, sel, unsel, key, align, sub, iframe);
                            }
                            inLink = true;
                        } else if (ev.getName().equals("table")) {
                            inTable = true;
                            int tableAlign = findAlign(getAttr(ev, 34));
                            // A width of 0 takes the container width. bgcolor and selbgcolor fall
                            // back to "-1", which parses to -1. columns defaults to "1".
                            int width = Integer.parseInt(getAttr(ev, 66));
                            if (width == 0) {
                                width = p.currentContainer().width;
                            }
                            int bgColor = Integer.parseInt(getAttrOr(ev, 1, "-1"), 16);
                            int selColor = Integer.parseInt(getAttrOr(ev, 11, "-1"), 16);
                            int columns = Integer.parseInt(getAttr(ev, 69));
                            String navigation = getAttr(ev, 88).toLowerCase();
                            int navigationMode = 0;
                            // "grid", "grid-custom" and "row" map to modes 1 to 3; any other value
                            // leaves mode 0.
                            if (navigation.equals("grid")) {
                                navigationMode = 1;
                            } else if (navigation.equals("grid-custom")) {
                                navigationMode = 2;
                            } else if (navigation.equals("row")) {
                                navigationMode = 3;
                            }
                            tab = new Table(10, null, tableAlign, width, bgColor, selColor, columns, navigationMode);
                            p.addElement((Element) tab);
                        } else if (ev.getName().equals("td")) {
                            // a cell outside any table gets a one-column table of its own
                            if (!inTable) {
                                // The standalone table spans the canvas width with one column,
                                // uses the page foreColor for both colours and alignment index 1.
                                tab = new Table(10, null, 1, pageManager.getWidth(), p.foreColor, p.foreColor, 1, 0);
                                p.addElement((Element) tab);
                            }
                            inCell = true;
                            // The cell takes width, height, valign (default "top") and a bgcolor
                            // defaulting to -1. Its container receives content until the end tag
                            // pops it.
                            p.pushContainer(tab.addCell(Integer.parseInt(getAttr(ev, 66)), Integer.parseInt(getAttr(ev, 67)),
                                    findAlign(getAttr(ev, 68)), Integer.parseInt(getAttrOr(ev, 1, "-1"), 16)));
                        } else if (ev.getName().equals("alert")) {
                            String alertId = getAttr(ev, 74);
                            String alertKind = getAttr(ev, 32);
                            String alertSeqStr = getAttr(ev, 75);
                            String alertSrc = getAttr(ev, 45);
                            String condition = getAttr(ev, 78);
                            String source = TextFilter.filterText(alertSrc);
                            try {
                                // Only audio alerts with a non-empty seq are handled. The last
                                // played sequence for the id comes from alertCache or, on a miss,
                                // from the persisted "alert.seq" group, which is then cached.
                                // Example: stored 5, so seq 5 is skipped and seq 6 plays and
                                // stores 6. A negative seq becomes 0 and bypasses the check, so it
                                // plays every time.
                                if (alertKind.equals("audio") && alertSeqStr.length() > 0) {
                                    FieldStore fs = FieldStore.getInstance("PPFieldStore");
                                    int alertSeq = Integer.parseInt(alertSeqStr);
                                    Integer lastSeq = null;

                                    if (alertSeq < 0) {
                                        alertSeq = 0;
                                    } else {
                                        lastSeq = (Integer) pageManager.alertCache.get(alertId);
                                        if (lastSeq == null) {
                                            String val = fs.getGroupedValue("alert.seq", alertId);
                                            if (val != null) {
                                                lastSeq = new Integer(Integer.parseInt(val));
                                                pageManager.alertCache.put(alertId, lastSeq);
                                            }
                                        }
                                    }

                                    if (lastSeq != null && alertSeq <= lastSeq.intValue()) {
                                        // continue applies to the enclosing while loop: the rest
                                        // of this event is skipped and the next event is read.
                                        continue;
                                    }
                                    if (source.startsWith("local://")) {
                                        source = source.substring("local://".length());
                                    }
                                    if (condition == null || condition.length() == 0) {
                                        condition = "midlet.var.alerts";
                                    }
                                    // Plays through the shared align field; the cache records the
                                    // clamped sequence and the store records the original string.
                                    p.addDynamicLink("music", 1, 0, source, "", "", "", "", align, true, condition);
                                    pageManager.alertCache.put(alertId, new Integer(alertSeq));
                                    fs.putGroupedValue("alert.seq", alertId, alertSeqStr);
                                }
                            } catch (Exception ex) {
                                // A bad seq number or store error is printed, and parsing goes on
                                // with the next event.
                                ex.printStackTrace();
                            }
                        } else if (ev.getName().equals("audio")) {
                            String source = getAttr(ev, 71);
                            if (source.startsWith("local://")) {
                                source = source.substring("local://".length());
                            }

                            p.addDynamicLink("music", 1, 0, source, "", "", "", "", align, false, null);
                        } else if (ev.getName().equals("!--")) {
                            inComment = true;
                        }
                        break;

                    case 128: // character data
                        String origText = null;
                        String acstr = ev.getText();
                        // The filtered text is shown, and the original is passed along for text
                        // blocks.
                        if (isEncode) {
                            origText = acstr;
                            acstr = TextFilter.filterText(origText);
                            isEncode = false;
                        }
                        if (p != null && inText) {
                            Log.log("ADDING TEXT to text");
                            p.appendText(acstr, origText);
                        } else if (p != null && inLink) {
                            Log.log("ADDING TEXT to link");
                            p.addLinkText(acstr);
                        } else if (p != null && inImage) {
                            // Text inside an image tag without src is taken as its lowercased
                            // source.
                            p.addImageElement(acstr.toLowerCase(), 0, 0, align, sub);
                        } else if (inHelp) {
                            pageManager.menuBar.helpText = acstr;
                        } else if (inAbout) {
                            pageManager.menuBar.message = acstr;
                        } else if (inTicker) {
                            if (p != null) {
                                p.updateAction(acstr);
                            } else {
                                // Here ticker was built by the ticker start tag, because no page
                                // existed then.
                                ticker.setText(acstr);
                            }
                        } else if (!inComment) {
                            // Text outside any marked tag or comment becomes its own block in the
                            // page text colour, keeping newlines, at alignment 1.
                            p.addBreak(p.backColor, true, false, 1);
                            p.appendText(acstr, origText);
                        }
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            // The error goes to the caller's page for a sub-document, else to the last listed
            // page; with no pages it is dropped. The message is prefixed with the "cannot_parse"
            // setting.
            if (sub || pageManager.pages.size() > 0) {
                Page last = sub ? p1 : (Page) pageManager.pages.lastElement();
                last.addBreak(0xff0000, false, false, 1);
                last.appendText(
                        (String) MainMidlet.settings.get("cannot_parse") + ": " + ex.toString(), null);
            }
        } catch (OutOfMemoryError om) {
            throw new LoadException();
        }

        // Runs after a normal end and after a caught Exception, but not after OutOfMemoryError.
        variables = fillDefaults(variables);
    }

    /**
     * Adds a standalone untitled page at index 0 with foreColor 0xffffff and backColor 0, then red
     * explanation text. The page is appended to the list directly rather than through
     * addPageToList. Defaults are refilled and the menu hidden.
     */
    private void reportError(String url, String explanation) {
        Log.log("m_rParser handle err");
        Page p = new Page(url, null, 0);
        p.foreColor = 0xffffff;
        p.backColor = 0;
        p.addBreak(0xff0000, false, false, 1);
        p.appendText(explanation, null);
        pageManager.pages.addElement(p);
        variables = fillDefaults(variables);
        pageManager.menuVisible = false;
    }

    /**
     * Message texts by key, cleared at the start of each parse and filled with messageValues for
     * any missing key.
     */
    protected Hashtable variables = new Hashtable();
    /**
     * The index used by getAttr picks a name here and a default at the same position in
     * attrDefaults; both tables have 89 entries. Indices 17 and 30 both read "root", and 19 and 47
     * both read "name", so each pair reads the same attribute with a different default.
     */
    private static String[] attrNames =
            new String[]{"color", "bgcolor", "style", "keep_lf", "options", "next",
                "help", "exit", "show", "splash_time", "smooth_scroll", "selbgcolor",
                "draw", "sel", "unsel", "action", "txt", "root", "uri", "name", "expiry", "splash", "top", "bg",
                "loading", "store_local", "sms_txt", "key", "val", "exp_days",
                "root", "ph", "type", "src", "align", "attr", "attr2", "music", "Editor",
                "link_color", "sel_link_color", "licence", "appLKey", "back", "table",
                "target", "method", "name", "value", "checked", "label", "max", "ttype", "keyword", "selected", "share",
                "buttonlabel", "senduid", "onlineurl", "speed", "layout", "cols", "onlinetype",
                "image", "sendcid", "required", "width", "height", "valign", "columns", "refresh",
                "clip", "appendpv", "href", "id", "seq", "history", "filtered", "condition", "close",
                "overlay", "select", "cancel", "background", "override", "filter", "overlay-align",
                "overlay-valign", "navigation"
            };
    /**
     * An empty string here means an absent attribute reads as empty rather than null.
     */
    private static String[] attrDefaults =
            new String[]{"000000", "000000", "plain", "no", "Options",
                "Next >>", "Help", "Exit", "yes", "2",
                "yes", "ff0000", "yes", "", "", "?", "", "", "", "", "0", "", "", "", "Loading", "", "", "", "", "yes", "",
                "", "", "", "center", "", "", "",
                "PP", "FF", "FF0000", "", "", "Back", "no", "", "get", "$", "", "no", "", "16", "any", "",
                "no", "no", "Send to a Friend", "no", "", "25", "list", "3", "3p", "", "no", "no", "0", "0", "top", "1", "0", "", "false", "", "", "", "yes", "no", "", "no", "", "Select", "Cancel", "", "no", "", "left", "top", ""
            };
    /**
     * Matched with messageValues by position; both arrays have 15 entries.
     */
    private final static String[] messageKeys = new String[]{
        "cmd_verify",
        "cmd_exit",
        "cmd_continue",
        "inv_act_code",
        "connecting",
        "reg_failed",
        "registered",
        "registered_till",
        "conn_failed",
        "cannot_load",
        "not_found",
        "cannot_parse",
        "activization",
        "mem_full",
        "loading",
    };
    private final static String[] messageValues = new String[]{
        "Verify",
        "Exit",
        "Continue",
        "Invalid activization code.",
        "Connecting",
        "Registration failed.",
        "Registered. Available % downloads.",
        "Registered till %.",
        "Connection failed",
        "Cannot load",
        "Content not found",
        "Cannot parse XML",
        "Input activation code:",
        "Memory Full",
        "Loading",
    };

    /**
     * An index beyond either table gives null; an absent attribute gives the default at the same
     * index, e.g. getAttr(ev, 34) with no align returns "center". A NullPointerException during
     * lookup also yields the default.
     */
    private String getAttr(ParseEvent ev, int num) {
        try {
            if (num >= attrNames.length || num >= attrDefaults.length) {
                return null;
            }
            Attribute attribute = ev.getAttribute(attrNames[num]);
            if (attribute != null) {
                return attribute.getValue();
            }
        } catch (NullPointerException ex) {
        }
        return attrDefaults[num];
    }

    /**
     * Like getAttr, but the caller's fallback replaces the table default; e.g. getAttrOr(ev, 1,
     * "-1") with no bgcolor gives "-1". An index out of range still returns null.
     */
    private String getAttrOr(ParseEvent ev, int num, String fallback) {
        String s;
        try {
            if (num >= attrNames.length || num >= attrDefaults.length) {
                return null;
            }
            Attribute attribute = ev.getAttribute(attrNames[num]);
            if (attribute == null) {
                return fallback;
            } else {
                s = attribute.getValue();
            }
            return s;
        } catch (NullPointerException ex) {
            return fallback;
        }
    }

    /**
     * Adds only keys not yet present, so existing entries are kept; the same table is changed in
     * place and returned. A failure on one entry is ignored and the loop goes on.
     */
    public static Hashtable fillDefaults(Hashtable table) {
        for (int i = 0; i < messageKeys.length; i++) {
            try {
                if (!table.containsKey(messageKeys[i]))//first search to redefine some default value
                {
                    table.put(messageKeys[i], messageValues[i]);
                }
            } catch (Exception ex) {
            }
        }
        return table;
    }

    /**
     * Alignment shared between tags: image, input and link set it, while character-data images,
     * alerts and audio read the last value.
     */
    private int align;

    /**
     * Returns the index of the first exact, case-sensitive match in Element.alignNames, or 1 when
     * nothing matches.
     */
    private int findAlign(String al) {
        for (int i = 0; i < Element.alignNames.length; i++) {
            if (al.equals(Element.alignNames[i])) {
                return i;
            }
        }
        return 1;//default value 


    }
}
