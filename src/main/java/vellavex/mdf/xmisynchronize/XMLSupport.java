/*
 * Writes XML fragments to a Writer: opening, closing, empty and value elements, with an indent
 * level the instance keeps between calls. With indent true, a tag is preceded by a newline plus
 * the current indent; an indented open element raises the level and an indented close element
 * lowers it, so open and close calls must be paired with the same flag. Element text goes through
 * xmlEscape, while attribute values are written as given.
 */
package vellavex.mdf.xmisynchronize;

import vellavex.log.Log;
import vellavex.mdf.util.UUIDFactory;

import java.io.IOException;
import java.io.Writer;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class XMLSupport
{
	/**
	 * This buffer always starts with a newline, so getIndent puts every indented tag on its own
	 * line; each level appends one indentString.
	 */
	private StringBuffer indentBuffer;

	private String indentString;

	private static String EMPTY_STRING = new String();

	/**
	 * When true, each null attribute value replaced by a generated id is logged.
	 */
	private boolean logMissingValues;

	public XMLSupport(boolean logMissingValues)
	{
		// The buffer is created before anything reads it; with an empty indentString the levels
		// add nothing, leaving only the newline.
		this.resetIndent();
		this.setIndentString("");
		this.logMissingValues = logMissingValues;
	}

	public void appendOpenElement(Writer writer, String tag,
			Map<String, CharSequence> attributes, boolean indent)
			throws IOException
	{
		if (indent)
			writer.write(this.getIndent());
		writer.write('<');
		writer.write(tag);
		if (attributes != null)
		{
			Iterator<Entry<String, CharSequence>> it = attributes.entrySet()
					.iterator();
			while (it.hasNext())
			{
				Entry<String, CharSequence> entry = it.next();
				String key = entry.getKey();
				CharSequence value = entry.getValue();
				// A null value gets a fresh "GSUUID_" id from UUIDFactory, so the attribute is
				// still written instead of skipped.
				if (value == null)
				{
					value = new StringBuilder().append("GSUUID_").append(
							UUIDFactory.createUUID()).toString();
					if (logMissingValues)
					{
						Log.printInfoText(
								"the attribute {0} has no value (=null) on tag {1} set to {2}", //$NON-NLS-1$
								new Object[] { key, tag, value });
					}
				}
				writer.write(' ');
				writer.write(key);
				writer.write('=');
				writer.write('"');
				writer.write(value.toString());
				writer.write('\"');
			}

		}
		writer.write(">"); //$NON-NLS-1$
		if (indent)
			this.increaseIndent();
	}

	public void appendCloseElement(Writer writer, String tag, boolean indent)
			throws IOException
	{
		// Lowering the level first puts the close tag at the same indent as its matching open tag.
		if (indent)
			this.decreaseIndent();
		if (indent)
			writer.write(this.getIndent());
		writer.write("</"); //$NON-NLS-1$
		writer.write(tag);
		writer.write(">"); //$NON-NLS-1$
	}

	public void appendEmptyElement(Writer writer, String tag,
			Map attributes, boolean indent) throws IOException
	{
		// In this form, attributes with null values are skipped.
		appendEmptyElement(writer, tag, false, attributes, indent);
	}

	public void appendEmptyElement(Writer writer, String tag,
			boolean emptyNullValues, Map attributes, boolean indent)
			throws IOException
	{
		// A self-closing element does not change the indent level.
		if (indent)
			writer.write(this.getIndent());
		writer.write("<"); //$NON-NLS-1$
		writer.write(tag);
		if (attributes != null)
		{
			Iterator<String> it = attributes.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				String val = (String) attributes.get(key);
				// With emptyNullValues, a null value is written as an empty attribute, e.g.
				// name="". Otherwise an attribute with a null value is left out.
				if (val == null && emptyNullValues)
					val = EMPTY_STRING;
				if (val == null)
					continue;
				writer.write(" "); //$NON-NLS-1$
				writer.write(key);
				writer.write('=');
				writer.write('"');
				writer.write(val);
				writer.write('\"');
			}
		}
		writer.write("/>"); //$NON-NLS-1$
	}

	public void appendValueElement(Writer writer, String tag, Map attributes,
			String value, boolean indent) throws IOException
	{
		if (indent)
			writer.write(this.getIndent());
		writer.write('<');
		writer.write(tag);
		if (attributes != null)
		{
			Iterator<String> it = attributes.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				String val = (String) attributes.get(key);
				// Null attribute values are dropped here; only the text between the tags is
				// escaped.
				if (val == null)
					continue;
				writer.write(" "); //$NON-NLS-1$
				writer.write(key);
				writer.write('=');
				writer.write('"');
				writer.write(val);
				writer.write('\"');
			}
		}
		writer.write(">"); //$NON-NLS-1$
		writer.write(xmlEscape(value));
		writer.write("</"); //$NON-NLS-1$
		writer.write(tag);
		writer.write(">"); //$NON-NLS-1$
	}

	/**
	 * Converts a String to a XML - save String
	 * 
	 * @param inpStr
	 *            the string
	 * @return the corrected string
	 */
	public static String xmlEscape(final String inpStr)
	{
		// Walks the string one char at a time; markup characters become named entities, while tab,
		// LF and CR become hex references so a parser keeps them instead of normalizing them.
		StringCharacterIterator iter = new StringCharacterIterator(inpStr);
		StringBuffer buff = new StringBuffer();
		for (char c = iter.first(); c != CharacterIterator.DONE; c = iter
				.next())
		{
			switch (c)
			{
			case '&':
				buff.append("&amp;"); //$NON-NLS-1$
				break;

			case '<':
				buff.append("&lt;"); //$NON-NLS-1$
				break;

			case '>':
				buff.append("&gt;"); //$NON-NLS-1$
				break;

			case '\'':
				buff.append("&apos;"); //$NON-NLS-1$
				break;

			case '\"':
				buff.append("&quot;"); //$NON-NLS-1$
				break;

			case 0x9:
				buff.append("&#x9;"); //$NON-NLS-1$
				break;

			case 0xA:
				buff.append("&#xA;"); //$NON-NLS-1$
				break;

			case 0xD:
				buff.append("&#xD;"); //$NON-NLS-1$
				break;

			default:
				// Each character from 0x7F up becomes a decimal reference, e.g. 0xE9 gives "&#233;".
				// A surrogate pair becomes one reference to its code point.
				if (c >= 0x7F)
				{
					int cp = c;
					// A high surrogate not followed by a low one steps the iterator back and is
					// written as its own reference; for example, U+1F600 written as a pair gives
					// "&#128512;".
					if (Character.isHighSurrogate(c))
					{
						char low = iter.next();
						if (Character.isLowSurrogate(low))
							cp = Character.toCodePoint(c, low);
						else
							iter.previous();
					}
					buff.append("&#"); //$NON-NLS-1$
					buff.append(Integer.toString(cp));
					buff.append(';');
				} else if (c <= 0x1F)
				{
					// Other control characters below 0x20 are dropped, not written, with a warning
					// that gives their hex code.
					Log
							.warning(
									Messages
											.getString("XMLSupport.specialCharacterRemoved") + Integer.toHexString(c), new Object[0]); //$NON-NLS-1$
				} else
					buff.append(c);
				break;
			}
		}

		return buff.toString();
	}

	public void setIndentString(String indentString)
	{
		this.indentString = indentString;
	}

	public String getIndent()
	{
		return indentBuffer.toString();
	}

	public void increaseIndent()
	{
		indentBuffer.append(indentString);
	}

	public void decreaseIndent()
	{
		// This removes as many characters as indentString has, so indentString must not change
		// between an increase and its matching decrease.
		indentBuffer.delete(indentBuffer.length()
				- indentString.length(), indentBuffer.length());
	}

	public void resetIndent()
	{
		// Going back to just the newline sets the level to zero.
		this.indentBuffer = new StringBuffer("\n"); //$NON-NLS-1$
	}

}
