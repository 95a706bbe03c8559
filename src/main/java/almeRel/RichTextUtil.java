package almeRel;

import vellavex.commonresources.io.SequenceReader;
import vellavex.commonresources.utils.HTMLColor;
import vellavex.log.Log;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;
import vellavex.utilities.fileaccess.FileUtil;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.utilities.mofmodel.IRichTextFilter;
import com.elredor.generalStore.utilities.mofmodel.Messages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.Assert;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;

/**
 * The rich text utility class provides some methods to deal with a {@link MDFRichText} object.
 * 
 * 
 */
public class RichTextUtil {

	/**
	 * A preview html file
	 */
	public static final String HTML_PREVIEW_FILE = "htmlPreviewFile";

	/**
	 * Extract the plain text from a MDFRichText object
	 * @param richText the MDFRichText object to extract from
	 * 
	 * @return the plain text or null
	 */
	public static String plainTextOf(MDFRichText richText) {
		if (richText != null) {
			return richText.getPlainText();
		}
		return null;
	}

	public static Map<MDFObject, Map<String, MDFRichText>> mapRichTextsByObject(MDFObject object, IRichTextFilter filter) {
		Map<MDFObject, Map<String, MDFRichText>> richTextMap = new HashMap<MDFObject, Map<String, MDFRichText>>();

		fillRichTextMap(object, richTextMap, filter);

		return richTextMap;
	}

	@SuppressWarnings("unchecked")
	private static void fillRichTextMap(MDFObject object, Map<MDFObject, Map<String, MDFRichText>> rmap, IRichTextFilter filter) {
		IMDFModelBridge bridge = object.mdfGetOutermostPackage().getBridge();

		try {
			XMI11WriterSAX2 writer = (XMI11WriterSAX2) bridge.getXMIWriter();
			Map<String, MDFRichText> richTexts = writer.getMDFRichTextAttributes(object, false);

			// An inner map is created only for objects that have rich texts. If the filter rejects
			// all of them, the object keeps an empty map.
			if (!richTexts.isEmpty() && rmap.get(object) == null) {
				rmap.put(object, new HashMap());
			}

			for (Map.Entry<String, MDFRichText> v : richTexts.entrySet()) {
				if (filter == null || filter.addRichText(object, v.getKey(), v.getValue())) {
					rmap.get(object).put(v.getKey(), v.getValue());
				}
			}
		} catch (SAXException e) {
			// A failure for one object is logged, and its contents are still visited.
			Log.logException("", e);
		}

		// The recursion is depth-first over element contents, so an object's own rich texts come
		// before those of its children.
		Set<MDFObject> o = object.mdfGetElementContents();
		for (MDFObject mdfObject : o) {
			fillRichTextMap(mdfObject, rmap, filter);
		}
	}

	public static Collection<MDFRichText> listRichTexts(MDFObject object, IRichTextFilter filter) {
		Collection<MDFRichText> result = new LinkedList<MDFRichText>();

		addRichTexts(object, result, filter);

		return result;
	}

	private static void addRichTexts(MDFObject object, Collection<MDFRichText> target, IRichTextFilter filter) {
		IMDFModelBridge bridge = object.mdfGetOutermostPackage().getBridge();

		try {
			XMI11WriterSAX2 writer = (XMI11WriterSAX2) bridge.getXMIWriter();
			Map<String, MDFRichText> richTexts = writer.getMDFRichTextAttributes(object, false);

			for (Map.Entry<String, MDFRichText> v : richTexts.entrySet()) {
				if (filter == null || filter.addRichText(object, v.getKey(), v.getValue())) {
					target.add(v.getValue());
				}
			}
		} catch (SAXException e) {
			Log.logException("", e);
		}

		Set<MDFObject> o = object.mdfGetElementContents();
		for (MDFObject mdfObject : o) {
			addRichTexts(mdfObject, target, filter);
		}
	}

	private static Pattern BODY_PATTERN = Pattern.compile("(?s)<BODY.*?>(.*)</BODY>");

	/**
	 * This method returns a preview text that consists of the rich text's body
	 * contents.
	 * <p>
	 * If no rich text or no preview text is available the plain text of the rich text will
	 * be returned or an empty string if the rich text was <code>null</code>.
	 * </p>
	 * 
	 * @param richText the rich text to extract content from
	 * @return the preview text
	 * @see MDFRichText#getHTMLPreviewContent()
	 */
	public static String getPreviewText(MDFRichText richText) {
		if (richText != null) {
			Map<String, byte[]> previewContent = richText.getHTMLPreviewContent();

			if (previewContent != null) {
				byte[] htmlBytes = previewContent.get("document.html");
				if (htmlBytes != null) {
					// The bytes are decoded with the platform default charset.
					String html = new String(htmlBytes);
					Matcher matcher = BODY_PATTERN.matcher(html);
					// The pattern matches an uppercase BODY tag only. The group runs greedily to
					// the last </BODY>, and (?s) lets it span lines.
					if (matcher.find()) {
						String result = matcher.group(1);
						// An empty body falls back to the plain text.
						if (result != null && !result.isEmpty()) {
							// Only CRLF pairs are removed; lone line feeds stay in the text.
							return result.replaceAll("\r\n", "");
						}
					}
				}
			}
			
			return richText.getPlainText();
		}
		
		return "";
	}

	/**
	 * Parse a text string and create a new {@link MDFRichText} object.
	 * Mark ups in the text are not interpreted. Use {@link #parseNamedRichTextDefault(String, String, String)} to create a named rich text.
	 * 
	 * @param text the text with or without HTML tags
	 * @return the new MDF rich text object
	 */
	public static MDFRichText parseRichTextSimple(String text) {
		return parseRichText(text, false);
	}

	/**
	 * Parse a text string for rich text mark ups and create a new {@link MDFRichText} object. With this method the newly created rich text object
	 * will not have a name or type set.
	 * 
	 * @param text the text with or without rich text tags
	 * @param parseMarkup if set to <code>false</code>the method ignore any tags in the text
	 * @return the new MDF rich text object
	 */
	public static MDFRichText parseRichText(String text, boolean parseMarkup) {
		IResultStatus<MDFRichText> result = parseRichTextStatus(text, parseMarkup);
		// On failure the status is logged and null is returned.
		if (result.isOK()) {
			return result.getResult();
		} else {
			Log.log(result);
			return null;
		}
	}

	/**
	 * Parse a text string for rich text mark ups and create a new {@link MDFRichText} object with the given name
	 * and type.
	 * 
	 * @param text the text with or without rich text tags
	 * @param richTextName the rich text name
	 * @param richTextType the rich text type
	 * @param parseMarkup if set to <code>false</code>the method ignore any tags in the text
	 * @return the new MDF rich text object
	 */
	public static MDFRichText parseNamedRichText(String text, String richTextName, String richTextType, boolean parseMarkup) {
		IResultStatus<MDFRichText> result = parseNamedRichTextStatus(text, richTextName, richTextType, parseMarkup);
		if (result.isOK()) {
			return result.getResult();
		} else {
			Log.log(result);
			return null;
		}
	}

	/**
	 * Helper method for parseNamedRichText that does not interpret mark ups in the text.
	 * 
	 * @param text the text with or without HTML tags
	 * @param richTextName the rich text name
	 * @param richTextType the rich text type
	 * @return the new MDF rich text object
	 * @see #parseNamedRichTextStatus(String, String, String, boolean)
	 */
	public static MDFRichText parseNamedRichTextDefault(String text, String richTextName, String richTextType) {
		return parseNamedRichText(text, richTextName, richTextType, false);
	}

	/**
	 * Parse a text string for rich text mark ups and create a new {@link MDFRichText} object with the given name
	 * and type.
	 * 
	 * @param text the text with or without HTML tags
	 * @param parseMarkup if set to <code>false</code>the method ignore any tags in the text
	 * @return the new MDF rich text object
	 */
	public static IResultStatus<MDFRichText> parseNamedRichTextStatus(String text, String richTextName, String richTextType,
			boolean parseMarkup) {
		final List<List<TextStyle>> paragraphs = new ArrayList<List<TextStyle>>();

		if (parseMarkup && containsMarkup(text)) {

			try {
				// The fragment is wrapped in one root element so that several top-level elements
				// or bare text still form a document the XML parser accepts. Input that is not
				// well-formed XML ends in the SAXException branch and is kept as plain text, tags
				// included.
				InputSource docIn = new InputSource(new SequenceReader(new Reader[] { new StringReader("<html>"), new StringReader(text),
						new StringReader("</html>") }));

				DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
				parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder parser = parserFactory.newDocumentBuilder();
				Document document = parser.parse(docIn);

				final Stack<TextStyle> styles = new Stack<TextStyle>();

				walkHtmlNodes(document, styles, paragraphs);
				if (styles.size() > 0) {
					// The top of the stack is always the pending style that the next text run
					// would fill, so it carries no text and is left out of the last paragraph. A
					// stack holding only that entry yields an empty paragraph, which adds nothing
					// to the document.
					paragraphs.add(new ArrayList<TextStyle>(styles.subList(0, styles.size() - 1)));
				}

			} catch (SAXException e) {
				// couldn't parse HTML, use plain text
				Stack<TextStyle> styles = new Stack<TextStyle>();
				appendTextToStack(styles, paragraphs, text);
				// appendTextToStack always finishes with a push, so the stack has at least one
				// entry and size - 1 is never negative. The trailing pending style is dropped, as
				// in the markup path.
				paragraphs.add(new ArrayList<TextStyle>(styles.subList(0, styles.size() - 1)));
			} catch (IOException e) {
				return ResultStatus.createError("could not create rich text", e);
			} catch (ParserConfigurationException e) {
				return ResultStatus.createError("could not create rich text", e);
			}

		} else {
			// use plain text
			Stack<TextStyle> styles = new Stack<TextStyle>();
			appendTextToStack(styles, paragraphs, text);
			paragraphs.add(new ArrayList<TextStyle>(styles.subList(0, styles.size() - 1)));
		}

		return buildRichTextDocument(paragraphs, richTextName, richTextType);
	}

	/**
	 * Parse a text string for rich text mark ups and create a new {@link MDFRichText} object. This
	 * is an alternative method to {@link #parseRichText(String, boolean)} if you need more control over errors.
	 *
	 * @param text the text with or without HTML tags
	 * @return the new MDF rich text object
	 */
	public static IResultStatus<MDFRichText> parseRichTextStatus(String text, boolean parseMarkup) {
		final List<List<TextStyle>> paragraphs = new ArrayList<List<TextStyle>>();

		if (parseMarkup && containsMarkup(text)) {

			try {
				InputSource docIn = new InputSource(new SequenceReader(new Reader[] { new StringReader("<html>"), new StringReader(text),
						new StringReader("</html>") }));

				DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
				parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder parser = parserFactory.newDocumentBuilder();
				Document document = parser.parse(docIn);

				final Stack<TextStyle> styles = new Stack<TextStyle>();

				walkHtmlNodes(document, styles, paragraphs);
				if (styles.size() > 0) {
					paragraphs.add(new ArrayList<TextStyle>(styles.subList(0, styles.size() - 1)));
				}

			} catch (SAXException e) {
				// couldn't parse HTML, use plain text
				Stack<TextStyle> styles = new Stack<TextStyle>();
				appendTextToStack(styles, paragraphs, text);
				paragraphs.add(new ArrayList<TextStyle>(styles.subList(0, styles.size() - 1)));
			} catch (IOException e) {
				return ResultStatus.createError("could not create rich text", e);
			} catch (ParserConfigurationException e) {
				return ResultStatus.createError("could not create rich text", e);
			}

		} else {
			// use plain text
			Stack<TextStyle> styles = new Stack<TextStyle>();
			appendTextToStack(styles, paragraphs, text);
			paragraphs.add(new ArrayList<TextStyle>(styles.subList(0, styles.size() - 1)));
		}

		return buildDefaultRichText(paragraphs);
	}

	private static void walkHtmlNodes(Node node, final Stack<TextStyle> styles, final List<List<TextStyle>> paragraphs) {
		NodeList childNodes = node.getChildNodes();
		for (int i = 0, count = childNodes.getLength(); i < count; ++i) {
			Node htmlNode = childNodes.item(i);

			switch (htmlNode.getNodeType()) {
				case Node.ELEMENT_NODE:
					String nodeName = htmlNode.getNodeName();
					if (nodeName.equalsIgnoreCase("font")) {
						Node c, f, s;
						c = htmlNode.getAttributes().getNamedItem("color");
						f = htmlNode.getAttributes().getNamedItem("face");
						s = htmlNode.getAttributes().getNamedItem("size");

						if (c != null) {
							String rgb = c.getNodeValue();
							if (rgb.startsWith("#")) {
								rgb = rgb.substring(1);
							} else {
								// html color name. get RGB
								HTMLColor htmlColor = HTMLColor.getByName(rgb);
								if (htmlColor != null) {
									rgb = Integer.toHexString(htmlColor.getRgb());
								}
							}
							// Integer.toHexString drops leading zeros, so the value is padded back
							// to six digits. For example 0x0000FF gives "ff", then "0000ff", then
							// "#0000ff". A three-digit value such as "#fff" becomes "#000fff". An
							// unknown colour name is kept as it stands.
							while (rgb.length() < 6) {
								rgb = "0".concat(rgb);
							}
							rgb = "#".concat(rgb);

							peekStyle(styles).setColor(rgb);
						}

						if (f != null) {
							peekStyle(styles).setFontName(f.getNodeValue());
						}

						if (s != null) {
							// The size must parse as an integer. A value such as "large" is
							// ignored and leaves the size unset.
							try {
								peekStyle(styles).setFontSize(Integer.parseInt(s.getNodeValue()));
							} catch (NumberFormatException e) {
								// keep the size unset
							}
						}

					} else if (nodeName.equalsIgnoreCase("b")) {
						peekStyle(styles).setBold(true);

					} else if (nodeName.equalsIgnoreCase("u")) {
						peekStyle(styles).setUnderlined(true);

					} else if (nodeName.equalsIgnoreCase("del")) {
						peekStyle(styles).setStrikeThrough(true);

					} else if (nodeName.equalsIgnoreCase("i")) {
						peekStyle(styles).setItalic(true);

					}
					break;

				case Node.TEXT_NODE:
					String txt = htmlNode.getTextContent();
					Matcher m = Pattern.compile("(?s)(?<![^\n\r]+)([\n\r]{1})").matcher(txt);

					// This handles text nodes made only of non-word characters that contain at
					// least one matching line break. The find() in the condition uses up the first
					// match, which closes the current paragraph. Each further match adds an empty
					// paragraph, so three matches give one closed paragraph and two empty ones.
					if (txt.matches("\\W+") && m.find()) {
						// Unlike the end of the document, the whole stack is taken here, including
						// the pending top style with no text. The stack is then cleared, and
						// peekStyle refills it when the next style or text arrives.
						paragraphs.add(new ArrayList<TextStyle>(styles.subList(0, styles.size())));
						styles.clear();

						while (m.find()) {
							paragraphs.add(Collections.singletonList(new TextStyle()));
						}

					} else {
						appendTextToStack(styles, paragraphs, txt);
					}
					break;

				default:
					break;

			}

			// Children are walked after the node itself, so attributes of an element land on the
			// pending style that its first text run uses. Nothing is popped when an element ends,
			// so the formatting reaches only the next text run, not text after it.
			walkHtmlNodes(htmlNode, styles, paragraphs);
		}

	}

	private static void appendTextToStack(Stack<TextStyle> styles, List<List<TextStyle>> paragraphs, String text) {
		// Carriage returns are dropped so "\r\n" and "\n" split alike; a lone "\r" simply
		// vanishes.
		String _text = text.replace("\r", "");
		if (_text.indexOf("\n") != -1) {
			StringTokenizer tokenizer = new StringTokenizer(_text, "\n", true);

			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				peekStyle(styles).setText(token);

				// For multi-line text the formatting is copied to the next token so it survives
				// the line break; only after the last token is a fresh, unstyled entry pushed. For
				// "a\nb" the paragraphs become [a, "\n"] and then [b], with the "\n" token kept as
				// the text of its own style.
				TextStyle nextStyle = tokenizer.hasMoreTokens() ? peekStyle(styles).copy() : new TextStyle();

				if (token.equals("\n")) {
					paragraphs.add(new ArrayList<TextStyle>(styles.subList(0, styles.size())));
					styles.clear();
				}

				styles.push(nextStyle);
			}

		} else {
			peekStyle(styles).setText(_text);
			styles.push(new TextStyle());
		}
	}

	/**
	 * This creates a style on demand, so the stack is never empty when formatting or text arrives,
	 * including right after a clear().
	 */
	private static TextStyle peekStyle(Stack<TextStyle> styles) {
		if (styles.isEmpty()) {
			styles.push(new TextStyle());
		}
		return styles.peek();
	}

	private static IResultStatus<MDFRichText> buildRichTextDocument(List<List<TextStyle>> paragraphs, String richTextName, String richTextType) {

		URL templateRes = MDFActivator.getDefault().getBundle().getEntry("/res/content.xml");

		DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
		parserFactory.setNamespaceAware(false);
		parserFactory.setValidating(false);

		try {
			Document document = parserFactory.newDocumentBuilder().parse(templateRes.openStream());

			// set paragraphs and text nodes
			NodeList paragraphNodes = document.getElementsByTagName("text:p");
			// The template must hold exactly one text:p. It serves only as the prototype for each
			// new paragraph and is removed once all clones are in place.
			if (paragraphNodes.getLength() != 1) {
				return ResultStatus.createError("Could not find Node to insert text");
			}

			// use first paragraph and clone for new paragraphs
			Node templatePara = paragraphNodes.item(0);
			for (List<TextStyle> paragraphContent : paragraphs) {
				Node newPara = templatePara.cloneNode(true);

				for (TextStyle style : paragraphContent) {
					if (!style.isPlain()) {

						// check if more than 1 textStyle is included in this paragraph
						// if yes automatic style is added for a span tag else automatic style
						// is used for the text
						if (paragraphContent.size() > 1) {
							// add automatic style
							String styleName = addAutomaticStyle(document, style, false);
							// create span around text
							Node span = document.createElement("text:span");
							setAttribute(span, "text:style-name", styleName);
							newPara.appendChild(span);
							// appendChild on a node already in the tree moves it, so repeated
							// appends of the same paragraph keep a single copy at the end of the
							// parent. A paragraph with no styles is never appended.
							templatePara.getParentNode().appendChild(newPara);
							// add text
							if (style.getText() != null) {
								span.appendChild(document.createTextNode(style.getText()));
							}
						} else {
							// add automatic style
							String autoStyle = addAutomaticStyle(document, style, true);
							setAttribute(newPara, "text:style-name", autoStyle);
							// add text only if set
							if (style.getText() != null) {
								newPara.appendChild(document.createTextNode(style.getText()));
							}
						}
					} else {
						// add text only if set
						if (style.getText() != null) {
							newPara.appendChild(document.createTextNode(style.getText()));
						}
					}

					templatePara.getParentNode().appendChild(newPara);
				}
			}

			templatePara.getParentNode().removeChild(templatePara);

			MDFRichText richText;
			// A name and a type are used only when both are non-empty; otherwise an unnamed rich
			// text is built.
			if (richTextName != null && !richTextName.isEmpty() && richTextType != null && !richTextType.isEmpty()) {
				richText = new MDFRichText(document, richTextName, richTextType);
			} else {
				richText = new MDFRichText(document);
			}

			return ResultStatus.createOK(richText);
		} catch (ParserConfigurationException e) {
			return ResultStatus.createError("could not create rich text", e);
		} catch (SAXException e) {
			return ResultStatus.createError("could not create rich text", e);
		} catch (IOException e) {
			return ResultStatus.createError("could not create rich text", e);
		}

	}

	private static IResultStatus<MDFRichText> buildDefaultRichText(List<List<TextStyle>> paragraphs) {

		return buildRichTextDocument(paragraphs, null, null);

	}

	/**
	 * An existing attribute is reused and its value overwritten.
	 */
	public static void setAttribute(Node node, String name, String value) {
		Document doc = node.getOwnerDocument();
		Node attNode = node.getAttributes().getNamedItem(name);
		if (attNode == null) {
			attNode = doc.createAttribute(name);
			node.getAttributes().setNamedItem(attNode);
		}
		attNode.setNodeValue(value);
	}

	private static String addAutomaticStyle(Document document, TextStyle style, boolean isParagraph) {
		NodeList defaultStylesNodeList = document.getElementsByTagName("office:automatic-styles");
		// The template must contain exactly one office:automatic-styles element, or the assertion
		// fails.
		Assert.isTrue(defaultStylesNodeList.getLength() == 1);
		// Every run gets its own style element under a fresh UUID, so style names never collide,
		// even for identical formatting.
		String uuid = UUIDFactory.createUUID();
		Node autoStyleNode = defaultStylesNodeList.item(0);
		Node paragraphStyle = document.createElement("style:style");
		setAttribute(paragraphStyle, "style:name", uuid);
		setAttribute(paragraphStyle, "style:family", (isParagraph ? "paragraph" : "text"));

		autoStyleNode.appendChild(paragraphStyle);
		Element text = document.createElement("style:text-properties");
		paragraphStyle.appendChild(text);

		if (style.isBold()) {
			setAttribute(text, "fo:font-weight", "bold");
			setAttribute(text, "style:font-weight-asian", "bold");
			setAttribute(text, "style:font-weight-complex", "bold");
		}
		if (style.isItalic()) {
			setAttribute(text, "fo:font-style", "italic");
			setAttribute(text, "style:font-style-asian", "italic");
			setAttribute(text, "style:font-style-complex", "italic");
		}
		if (style.isUnderlined()) {
			setAttribute(text, "style:text-underline-style", "solid");
			setAttribute(text, "style:text-underline-width", "auto");
			setAttribute(text, "style:text-underline-color", "font-color");
		}
		if (style.isStrikeThrough()) {
			setAttribute(text, "style:text-line-through-style", "solid");
		}
		if (style.getFontName() != null) {
			setAttribute(text, "style:font-name", style.getFontName());
		}
		if (style.getColor() != null) {
			setAttribute(text, "fo:color", style.getColor());
		}
		// A size of zero or less means no size was set. The number is written without a unit, for
		// example "12".
		if (style.getFontSize() > 0) {
			setAttribute(text, "fo:font-size", Integer.toString(style.getFontSize()));
			setAttribute(text, "style:font-size-asian", Integer.toString(style.getFontSize()));
			setAttribute(text, "style:font-size-complex", Integer.toString(style.getFontSize()));
		}

		return uuid;
	}

	private static boolean containsMarkup(String text) {
		// Any '<' followed by at least one character other than '#' and then a '>' counts as
		// markup. So "a < b > c" is parsed as markup, while "a<b" is not.
		return Pattern.compile("<(?!#)[^>]+>").matcher(text).find();
	}

	public static MDFRichText appendParagraph(MDFRichText sourceRichText, String paragraph) {
		try {
			byte[] contents = sourceRichText.getRichTextContent().get("content.xml");
			InputStream is = new ByteArrayInputStream(contents);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document d = db.parse(is);
			Node bodyNode = findOfficeBody(d);

			Node newNode = bodyNode.getOwnerDocument().createElement("text:p");
			// The paragraph is added as a text node, so markup characters in it are kept as
			// literal text.
			newNode.appendChild(bodyNode.getOwnerDocument().createTextNode(paragraph));
			// find office:text node

			NodeList l = bodyNode.getChildNodes();
			for (int i = 0, count = l.getLength(); i < count; ++i) {
				Node n = l.item(i);
				// The paragraph goes into the first office:text child of the body. If no such
				// child exists, nothing is added but a rich text is still returned.
				if (n.getNodeName().equals("office:text")) {
					n.appendChild(newNode);
					break;
				}
			}
			
			return new MDFRichText(d);
		} catch (ParserConfigurationException e) {
			Log.logException("Error while adding String to rich text ", e);
		} catch (FileNotFoundException e) {
			Log.logException("Error while adding String to rich text ", e);
		} catch (SAXException e) {
			Log.logException("Error while adding String to rich text ", e);
		} catch (IOException e) {
			Log.logException("Error while adding String to rich text ", e);
		}
		return null;
	}

	public static MDFRichText mergeRichTexts(MDFRichText source, MDFRichText toBeAppended) {
		try {
			byte[] sourceContent = source.getRichTextContent().get("content.xml");
			byte[] appendContent = toBeAppended.getRichTextContent().get("content.xml");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document sourceDoc = db.parse(new ByteArrayInputStream(sourceContent));
			Document appendDoc = db.parse(new ByteArrayInputStream(appendContent));
			
			Node sourceAutoStyles = sourceDoc.getElementsByTagName("office:automatic-styles").item(0);
			Node appendAutoStyles = appendDoc.getElementsByTagName("office:automatic-styles").item(0);
			mergeAutomaticStyles(sourceAutoStyles, appendAutoStyles);
			
			Node sourceBody = findOfficeBody(sourceDoc);
			Node appendBody = findOfficeBody(appendDoc);
			

			NodeList l = appendBody.getChildNodes();
			// copy all child nodes of the appended body into the source body
			
			for (int i = 0, count = l.getLength(); i < count; ++i) {
				Node n = l.item(i);
				if (! "".equals(n.getNodeName())) {
					// The node is cloned so the appended document stays intact, then adopted
					// because a node from another document cannot be appended directly.
					Node adoptedNode = n.cloneNode(true);
					sourceBody.appendChild(sourceDoc.adoptNode(adoptedNode));
				}
			}
			
			return new MDFRichText(sourceDoc);
		} catch (ParserConfigurationException e) {
			Log.logException("Error while adding String to rich text ", e);
		} catch (FileNotFoundException e) {
			Log.logException("Error while adding String to rich text ", e);
		} catch (SAXException e) {
			Log.logException("Error while adding String to rich text ", e);
		} catch (IOException e) {
			Log.logException("Error while adding String to rich text ", e);
		}
		return null;
	}

	private static void mergeAutomaticStyles(Node sourceAutoStyles, Node appendAutoStyles) {
		NodeList sourceNodes = sourceAutoStyles.getChildNodes();
		Document sourceDocument = sourceAutoStyles.getOwnerDocument();
		
		// only child nodes whose style name (or node name, if unnamed) does not occur
		// among the source auto styles are appended.
		Set<String> nodeNamesToBeIgnored = new HashSet<String>();
		List<Node> nodesToBeAppended = new ArrayList<Node>();
		
		for (int i = 0, count = sourceNodes.getLength(); i < count; ++i) {
			String nameOfNode = styleKeyOf(sourceNodes.item(i));
			nodeNamesToBeIgnored.add(nameOfNode);
		}
		
		NodeList appendNodes = appendAutoStyles.getChildNodes();
		for (int i = 0, count = appendNodes.getLength(); i < count; ++i) {
			Node node = appendNodes.item(i);
			if (!nodeNamesToBeIgnored.contains(styleKeyOf(node))) {
				nodesToBeAppended.add(node);
			}
		}
		
		
		for (Node node : nodesToBeAppended) {
			Node adoptedNode = node.cloneNode(true);
			sourceAutoStyles.appendChild(sourceDocument.adoptNode(adoptedNode));
		}
	}

	private static String styleKeyOf(Node node) {
		Node styleName = (node.getAttributes() != null) ? node.getAttributes().getNamedItem("style:name") : null;
		return (styleName != null) ? styleName.getNodeValue() : node.getNodeName();
	}

	/**
	 * The search is depth-first and returns the first office:body in document order, or null when
	 * there is none.
	 */
	private static Node findOfficeBody(Node d) {
		NodeList l = d.getChildNodes();
		int count = l.getLength();
		Node toReturn = null;
		for (int i = 0; i < count; ++i) {
			Node n = l.item(i);
			if ("office:body".equals(n.getNodeName())) {
				// found body node
				toReturn = n;
				break;
			} else {
				toReturn = findOfficeBody(n);
				if (toReturn != null) {
					break;
				}
			}
		}
		return toReturn;
	}

	/**
	 * import a rich text file into the local rich text data base.
	 * 
	 * @param richTextResource
	 *            the resource which must be a zipped OpenDocument file
	 * @param outermost
	 *            the outermost
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public static void importRichTextFile(IMDFResource richTextResource, MDFOutermostPackage outermost) throws SQLException, IOException {
		FileInputStream fis = new FileInputStream(richTextResource.getFile());

		String fileName = richTextResource.getFile().getName();

		// The ID is the file name up to the first dot, so "abc.def.odt" gives "abc".
		int i = fileName.indexOf(".");

		String richTextID = (i != -1) ? fileName.substring(0, i) : fileName;

		ZipInputStream zipStream = new ZipInputStream(fis);

		// delete the old entries from the database.
		try {
			MDFRichTextLocalDataBaseManager.removeRichText(outermost, richTextID);
		} catch (SQLException e) {
			zipStream.close();
			throw e;
		}

		importZipEntries(zipStream, outermost, richTextID, true);
	}

	/**
	 * Imports the given rich text from the given array of bytes.
	 * 
	 * @param compressedData
	 *            the data containing the compressed rich text
	 * @param richText
	 *            the rich text
	 * @param commit
	 *            if <code>false</code> the changes are not committed to the database manager
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public static void importRichTextBytes(byte[] compressedData, MDFRichText richText, boolean commit) throws SQLException, IOException {
		MDFRichTextLocalDataBaseManager.removeRichText(richText.getOutermostPackage(), richText.getUUID());
		importZipEntries(new ZipInputStream(new ByteArrayInputStream(compressedData)), richText.getOutermostPackage(), richText.getUUID(), commit);
	}

	/**
	 * imports the given rich text from the input stream. The input stream must be zipped. It is closed by this
	 * method.
	 * 
	 * @param richText
	 * @param inputStream
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public static void importRichTextStream(InputStream inputStream, MDFRichText richText) throws SQLException, IOException {
		// The stream is closed here if the removal fails, else by importZipEntries whether or not
		// the import succeeds.
		try {
			MDFRichTextLocalDataBaseManager.removeRichText(richText.getOutermostPackage(), richText.getUUID());
		} catch (SQLException e) {
			inputStream.close();
			throw e;
		}
		importZipEntries(new ZipInputStream(inputStream), richText.getOutermostPackage(), richText.getUUID(), true);
	}

	private static void importZipEntries(ZipInputStream zipStream, MDFOutermostPackage outermost, String richTextID, boolean commit)
			throws IOException, SQLException {
		Connection c = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(outermost);

		try {
			ZipEntry zipEntry = null;

			while ((zipEntry = zipStream.getNextEntry()) != null) {
				byte[] extra = zipEntry.getExtra();
				// Preview files are marked by a ZIP extra field whose bytes spell exactly
				// HTML_PREVIEW_FILE.
				boolean isPreview = (extra != null && HTML_PREVIEW_FILE.equals(new String(extra)));

				// The zip stream is passed positioned at the current entry, so only that entry's
				// data is read.
				MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(richTextID, zipEntry.getName(), zipStream, isPreview, c);
			}

			// With commit false the inserts stay in the open transaction until commitRichTextDb or
			// a later commit on the same connection.
			if (commit) {
				// use a transaction to write the rich text
				c.commit();
			}
		} catch (SQLException e) {
			// A database failure is rolled back and rethrown. An I/O failure is logged and
			// rethrown without a rollback. The zip stream is closed in every case.
			c.rollback();
			throw e;
		} catch (IOException e) {
			Log.logException("", e);
			throw e;
		} finally {
			zipStream.close();
		}
	}

	/**
	 * Stores all files of a directory to the RichText Database
	 * 
	 * @param richTextDirectory
	 *            the directory to import
	 * @param parentDir
	 *            the path, used to relatively import all sub-files and sub-dirs of richTextDirectory use only null as value!
	 * @param richTextID
	 *            the ID of associated MDFRichText
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public static void storeDirectoryFiles(File richTextDirectory, String preFix, String richTextID, String parentDir) throws IOException,
			SQLException {
		for (File richTextFile : richTextDirectory.listFiles()) {
			if (richTextFile.isDirectory()) {
				// Directories named "contentAsHTML" and "preeviewHTML" are skipped. The
				// subdirectory's path relative to the top directory is passed as parentDir, so a
				// file in sub/deeper is stored as "sub/deeper/x".
				if (richTextFile.isDirectory() && (!richTextFile.getName().equals("contentAsHTML") && !richTextFile.getName().equals("preeviewHTML"))) {
					storeDirectoryFiles(richTextFile, preFix, richTextID,
							(parentDir != null) ? parentDir + "/" + richTextFile.getName() : richTextFile.getName());
				}

				continue;
			}

			FileInputStream fis = null;

			try {
				fis = new FileInputStream(richTextFile);

				byte[] buffer = new byte[(int) richTextFile.length()];
				fis.read(buffer);

				MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(richTextID, preFix,
						(parentDir != null) ? parentDir + "/" + richTextFile.getName() : richTextFile.getName(), buffer, false);
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
		}

		// The directory is deleted after its files are stored, including any skipped
		// subdirectories.
		FileUtil.deleteDir(richTextDirectory);
	}

	/**
	 * 
	 * This method empties the rich text storage directory of the workspace. <b>Attention: This may cause data loss in your repository!</b>
	 * 
	 */
	public static void clearRichTextStorage() {
		try {
			// Connections are closed first so the database files are not held open when the folder
			// is deleted.
			MDFRichTextLocalDataBaseManager.closeAllOpenConnections();
		} catch (SQLException e) {
			Log.logException("Could not close connection to rich text database", e);
		}

		File richTextFolder = WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("richtexts", false);
		if (richTextFolder.exists()) {
			if (!FileUtil.deleteDir(richTextFolder)) {
				Log.warning("Could not delete rich text directory: {0}", richTextFolder.getAbsolutePath());
			}
		}
	}

	/**
	 * Write the {@link MDFRichText} md - only for DEBUG
	 * 
	 * @param md
	 */
	public static void writeRichTextToTemp(MDFRichText md) {
		File richText;
		try {
			// The temporary file is replaced by a directory of the same name to get a unique
			// directory.
			richText = File.createTempFile(md.getUUID(), "");
			richText.delete();
			richText.mkdir();

			for (Map.Entry<String, byte[]> rt : md.getRichTextContent().entrySet()) {
				FileOutputStream richTextOut = new FileOutputStream(new File(richText, rt.getKey()));
				richTextOut.write(rt.getValue());
				richTextOut.flush();
				richTextOut.close();
			}
			Log.trace("Write richtext {0} to {1}", md.getUUID(), richText.getAbsolutePath());
		} catch (IOException e) {
			Log.logException("", e);
		}
	}

	public static void commitRichTextDb(MDFOutermostPackage outermost) throws SQLException {
		MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(outermost).commit();
	}

	/**
	 * Returns the size of a {@link MDFRichText} object in byte
	 * 
	 * @param richText
	 *            a {@link MDFRichText} object
	 * @return the size in byte
	 */
	public static long getRichTextSize(MDFRichText richText) {
		long totalSize = 0L;

		if (richText == null) {
			return totalSize;
		}

		// The sizes of all parts, previews included, are summed, and null arrays are skipped.
		// Parts of 100 and 20 bytes give 120.
		final Map<String, Pair<byte[], Boolean>> richTextContentAndPreview = richText.getAllRichTextContent(false);

		if (!richTextContentAndPreview.isEmpty()) {

			for (Pair<byte[], Boolean> fileInfo : richTextContentAndPreview.values()) {
				final byte[] fileBytes = fileInfo.getValue1();

				if (fileBytes == null) {
					continue;
				}

				totalSize = totalSize + fileBytes.length;
			}

			return totalSize;
		}

		return totalSize;

	}

	/**
	 * Returns the size of a {@link MDFRichText} object in byte and its {@code byte[]}.
	 * 
	 * @param richText
	 *            a {@link MDFRichText} object
	 * @return a {@link Pair} with the size in Byte (first entry of pair) and a map with the content of the richtext (second entry of pair),
	 *         which is <code>null</code> if the rich text is <code>null</code>
	 */
	public static Pair<Long, Map<String, Pair<byte[], Boolean>>> getRichTextSizeAndContent(MDFRichText richText) {
		long totalSize = 0L;

		if (richText == null) {
			return new Pair<Long, Map<String, Pair<byte[], Boolean>>>(totalSize, null);
		}

		final Map<String, Pair<byte[], Boolean>> richTextContentAndPreview = richText.getAllRichTextContent(false);

		if (!richTextContentAndPreview.isEmpty()) {

			for (Pair<byte[], Boolean> fileInfo : richTextContentAndPreview.values()) {
				final byte[] fileBytes = fileInfo.getValue1();

				if (fileBytes == null) {
					continue;
				}

				totalSize = totalSize + fileBytes.length;
			}
		}

		return new Pair<Long, Map<String, Pair<byte[], Boolean>>>(totalSize, richTextContentAndPreview);
	}

	/**
	 * Checks whether the rich text object is the root file_id
	 * 
	 * @param richText
	 * @return true, if it is the root file_id
	 */
	public static boolean isRootFileId(MDFRichText richText) {
		// Either "_" or "." marks the root file id.
		if ("_".equals(richText.getFileId()) || ".".equals(richText.getFileId())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns whether this rich text is available in the offline database contained
	 * in <code>owner</code>.
	 * <p/>
	 * <p>If the offline mode is not active the method will always return true as
	 * the data will be loaded from the backend instead of the offline database.
	 *
	 * @param richText the rich text to check
	 * @return <code>true</code> if this rich text is available
	 */
	public static boolean isRichTextAvailable(MDFRichText richText, MDFObject owner) {
		if (richText == null)
			throw new IllegalArgumentException(Messages.getString("MDFObjectUtil.illegalArgumentException", "richText"));
		if (owner == null)
			throw new IllegalArgumentException(Messages.getString("MDFObjectUtil.illegalArgumentException", "owner"));
		return isRichTextAvailableIn(richText, owner.mdfGetOutermostPackage());
	}

	/**
	 * Returns whether this rich text is available in the offline database contained
	 * in <code>outermost</code>.
	 * <p/>
	 * <p>If the offline mode is not active the method will always return true as
	 * the data will be loaded from the backend instead of the offline database.
	 *
	 * @param richText  the rich text to check
	 * @param outermost the outermost searched for the rich text data
	 * @return <code>true</code> if this rich text is available
	 */
	public static boolean isRichTextAvailableIn(MDFRichText richText, MDFOutermostPackage outermost) {

		if (richText == null)
			throw new IllegalArgumentException(Messages.getString("MDFObjectUtil.illegalArgumentException", "richText"));
		if (outermost == null)
			throw new IllegalArgumentException(Messages.getString("MDFObjectUtil.illegalArgumentException", "outermost"));

		// Outside offline mode the content is never checked.
		if (!outermost.getDB().isInOfflineMode())
			return true;

		// Availability means the stored content includes a "content.xml" part.
		return getRichTextContentOrEmpty(richText).containsKey("content.xml");
	}

	private static Map<String, byte[]> getRichTextContentOrEmpty(MDFRichText richText) {
		if (richText == null) {
			return Collections.emptyMap();
		}
		return richText.getRichTextContent();
	}
	
	/**
	 * Compares the plain text of two {@link MDFRichText} objects.
	 * 
	 * @param first
	 *            {@link MDFRichText} object 1
	 * @param second
	 *            {@link MDFRichText} object 2
	 * @return a {@code boolean} whether the plain texts are equal or not
	 */
	public static boolean haveSamePlainText(MDFRichText first, MDFRichText second) {
		final String firstPlainText = RichTextUtil.plainTextOf(first);
		final String secondPlainText = RichTextUtil.plainTextOf(second);

		// Two null plain texts count as equal, while exactly one null counts as different.
		if (firstPlainText == null && secondPlainText == null) {
			return true;
		}

		if (firstPlainText != null) {
			return firstPlainText.equals(secondPlainText);
		}

		return false;
	}

}
