/*
 * Turns an article's XHTML fragment into an MSVDocumentNode tree by walking XmlPullParser events.
 * A start tag appends a child whose type comes from type() and makes it current, an end tag climbs
 * back to the parent, and text becomes a type-1 child of the current node. Styles come from one
 * MSVStyleSheet built in the constructor and are looked up by each element's class attribute or
 * tag name. parse keeps no state between calls, so one instance serves any number of articles.
 */
package com.fenlerel.msdict.viewer.engine;

import android.util.Xml;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.asnView.MSVStyleSheet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

/**
 * Reads an article's markup, an XHTML fragment of p, b, i, u, br, a, img, ul, ol, li, table, tr,
 * td and span, into an MSVDocumentNode tree. Each node takes the style of its element's name (a
 * span: of its class) from a style sheet filled once; the root takes the style "body".
 */
class ArticleParser
{
  /* the node attribute that each element attribute goes to, by index */
  private static final List<String> ATTRIBUTES = Arrays.asList("", "href", "name", "dict", "src");

  private final MSVStyleSheet _styles = new MSVStyleSheet();

  ArticleParser()
  {
    // lengths in tenths of an em, borders in pixels
    MSVStyle s = style("body", 0x2);
    s.leftMargin = s.rightMargin = s.topMargin = s.bottomMargin = 5;
    s = style("p", 0x2);
    s.topMargin = s.bottomMargin = 2;
    style("b", 0x40).fontStyle = 2;
    style("i", 0x40).fontStyle = 4;
    style("u", 0x2000).textDecoration = 1;
    s = style("a", 0x2200);
    s.textColor = 0x0000cc;
    s.textDecoration = 1;
    style("ol", 0x8000).listStyle = 1;
    s = style("td", 0x4008);
    s.leftBorder = s.rightBorder = s.topBorder = s.bottomBorder = 1;
    s.borderColor = 0x808080;
    s.leftPadding = s.rightPadding = s.topPadding = s.bottomPadding = 2;
    s = style("example", 0x240);
    s.fontStyle = 4;
    s.textColor = 0x606060;
  }

  /**
   * Inserts the new style under name with the given mask and returns it, so the constructor can
   * set its fields after the insert.
   */
  private MSVStyle style(String name, int mask)
  {
    MSVStyle style = new MSVStyle();
    style.mask = mask;
    _styles.InsertStyle(name, style);
    return style;
  }

  /**
   * Maps an element name to its node type; any name not listed, including span and unknown tags,
   * gets 3. For example, "ol" gives 8, as "ul" does.
   */
  static int type(String element)
  {
    switch (element)
    {
      case "p": return 2;
      case "table": return 4;
      case "tr": return 5;
      case "td": return 6;
      case "a": return 7;
      case "ul": case "ol": return 8;
      case "li": return 9;
      case "br": return 10;
      case "img": return 13;
      default: return 3; // b, i, u, span
    }
  }

  MSVDocumentNode parse(String markup) throws XmlPullParserException, IOException
  {
    XmlPullParser parser = Xml.newPullParser();
    // The body wrapper gives the fragment a single root, so bare text or several top-level
    // elements still parse; nextTag then moves onto that body start tag, so the loop begins inside
    // it.
    parser.setInput(new StringReader("<body>" + markup + "</body>"));
    parser.nextTag();
    // The wrapper body gets no node of its own and root stands for it. Its end tag is the last
    // event before END_DOCUMENT, so the climb to root's parent at that point is never used.
    MSVDocumentNode root = MSVDocumentNode.Create(0);
    root.SetStyle(_styles.Style("body"));
    MSVDocumentNode node = root;
    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
    {
      if (event == XmlPullParser.START_TAG)
      {
        String name = parser.getName();
        node = node.AppendChild(type(name));
        for (int i = 0; i < parser.getAttributeCount(); i++)
        {
          // indexOf gives -1 for unlisted names and 0 only for an empty name, so the check keeps
          // href, name, dict and src as node attributes 1 to 4; for example, dict goes to 3.
          int attribute = ATTRIBUTES.indexOf(parser.getAttributeName(i));
          if (attribute > 0)
            node.SetAttribute(attribute, parser.getAttributeValue(i));
        }
        // A class attribute overrides the tag name as the style key, so <span class="example">
        // takes the grey italic "example" style.
        String style = parser.getAttributeValue(null, "class");
        node.SetStyle(_styles.Style(style != null ? style : name));
      }
      else if (event == XmlPullParser.END_TAG)
        node = node.Parent();
      else if (event == XmlPullParser.TEXT)
      {
        // Any run of spaces, tabs or newlines collapses to one space, as in HTML rendering.
        String text = parser.getText().replaceAll("\\s+", " ");
        // whitespace between blocks that hold no text of their own
        if (!(text.equals(" ") && Arrays.asList(0, 4, 5, 8).contains(node.Type())))
          node.AppendChild(1).SetText(text);
      }
    }
    return root;
  }
}
