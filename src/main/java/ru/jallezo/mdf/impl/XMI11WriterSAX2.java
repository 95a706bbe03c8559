/*
 * Serializes a model to XMI 1.1 through a shared DataWriter, with abstract hooks that subclasses
 * fill in for namespaces, element names, per-object attributes, child content and associations. A
 * write call resets the mode, sets the indent step and output, then calls processModel.
 * processModel emits the header and walks root objects through processElement, which asks
 * collectAttributes and then processContentAsElements for each object before processAssociations
 * runs. Each property helper works in only one mode, selected by attrKey. In attribute mode the
 * processX methods add attributes and the ...AsElement methods do nothing. In element mode it is
 * the reverse, so subclasses can call both for every property.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFPackage;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.xmi.writers.DataWriter;

public abstract class XMI11WriterSAX2 extends XMIWriter {

	/**
	 * Output mode for property values. Both stream-based write methods reset it to ATTR_AS_ATTR,
	 * so a setAttrKey call made before write is overwritten for that write.
	 */
	protected int attrKey = ATTR_AS_ATTR;
	
	/**
	 * Set only by the RefPackage write path; the Collection and file-name paths leave it at
	 * whatever value it held before.
	 */
	protected MDFOutermostPackage repository;

	/**
	 * One writer per instance, holding the output and indent state for the whole document, so one
	 * instance should not run two writes at once.
	 */
	private DataWriter dataWriter = new DataWriter();

	public static final int ATTR_AS_ATTR = 0;

	public static final int ATTR_AS_ELEMENT = 1;
	
	public void setAttrKey(int key){
		attrKey = key;
	}
	
	/**
	 * Any failure, including a file that cannot be opened, is printed and rethrown as a
	 * RuntimeException.
	 */
	public void write(MDFOutermostPackage mdfop, String fileName) {
		// try-with-resources closes the file stream after the nested write returns or throws.
		try (OutputStream out = new FileOutputStream(new File(fileName))) {
			write(mdfop, out);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public void write(MDFOutermostPackage mdfop, OutputStream output) {
		// Goes through the Collection overload, so repository is not assigned on this path.
		write(output, mdfop.getRoots());
	}	
	
	/* (non-Javadoc)
	 * @see ru.jallezo.mdf.ext.xmi.XMIWriter#write(java.io.OutputStream, javax.jmi.reflect.RefPackage)
	 */
	public final void write(OutputStream output, RefPackage rep) {
		dataWriter.setIndentStep(IDENT_STEP);
		this.setAttrKey(ATTR_AS_ATTR);
		// The stream is wrapped with the platform default charset, because no encoding is passed.
		dataWriter.setOutput(new OutputStreamWriter(output));
		try {
			// Throws ClassCastException, which is caught below and wrapped, if rep is not an
			// MDFPackage. Roots are taken from its outermost package, not from rep itself.
			repository = ((MDFPackage)rep).mdfGetOutermostPackage();
			processModel(repository.getRoots());
		} catch (Exception e) {
			e.printStackTrace();
			// The wrapper carries only the message of the caught exception.
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see ru.jallezo.mdf.ext.xmi.XMIWriter#write(java.io.OutputStream, java.util.Collection)
	 */
	public final void write(OutputStream output, Collection rootObjects) {
		this.setAttrKey(ATTR_AS_ATTR);
		dataWriter.setIndentStep(IDENT_STEP);
		dataWriter.setOutput(new OutputStreamWriter(output));
		try {
			processModel(rootObjects);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	final public void processModel(Collection rootObjects) throws SAXException {
		dataWriter.startDocument();		
		AttributesImpl attrs = new AttributesImpl();
		// Namespace declarations are forced before the root XMI element is started, so they are in
		// place when that element is written.
		forceNS();
        attrs.addAttribute("", "xmi.version", "xmi.version","String", "1.1");
        dataWriter.startElement("", "XMI", "", attrs);
        dataWriter.startElement("", "XMI.header");
        fillXMIHeader();
        dataWriter.endElement("", "XMI.header");
        dataWriter.startElement("", "XMI.content");
        // Owned elements must come before processAssociations, because association links are
        // written after every object in XMI.content.
        processOwnedElements(rootObjects);
        processAssociations();
        dataWriter.endElement("", "XMI.content");
        dataWriter.endElement("", "XMI", "");
        dataWriter.endDocument();
	}

	public final static int IDENT_STEP = 2;

	/**
	 * Orders objects by their generated XMI id, giving stable output for unordered collections. In
	 * a TreeSet, two objects whose ids compare equal keep only the first one added.
	 */
	final public static Comparator xmiIdComparator = new Comparator() {
		public int compare(Object l, Object r) {
			return ((MDFObject) l).mdfGenXmiId().compareTo(((MDFObject) r).mdfGenXmiId());
		}
	};

	final protected String getXMIId(RefObject o) {
		return ((MDFObject) o).mdfGenXmiId();
	}

	/**
	 * Abstract and not called anywhere in this class.
	 */
	protected abstract String getValueForEnum(Object enumValue);

	/**
	 * Callers pass a two-slot array. The implementation must store the namespace URI in slot 0 and
	 * the local name in slot 1, as processElement reads them back that way.
	 */
	public abstract void getElementName(Class clazz, String[] elements);
	
	protected void forceNS() {
		// Each row is {prefix, uri}. Note that forceNSDecl takes them in the reverse order, uri
		// first.
		String[][] nsInfo = forceNSInfo();
		for (String[] ns : nsInfo) {
			String prefix = ns[0];
			String uri 	  = ns[1];
			dataWriter.forceNSDecl(uri, prefix);
		}
	}
	
	/**
	 * Used in element mode to keep only the four XMI identity attributes, looked up by empty
	 * namespace and local name. For example, attributes xmi.id=a1 and name=X yield only xmi.id=a1.
	 */
	protected AttributesImpl prepareAttributes(AttributesImpl attrs){
		AttributesImpl newAttrs = new AttributesImpl();
		
		String xmiId = attrs.getValue("", "xmi.id");
		if (xmiId != null) newAttrs.addAttribute("", "xmi.id", "", "String", xmiId);
		
		String xmiUuid = attrs.getValue("", "xmi.uuid");
		if (xmiUuid != null) newAttrs.addAttribute("", "xmi.uuid", "", "String", xmiUuid);
		
		String xmiLabel = attrs.getValue("", "xmi.label");
		if (xmiLabel != null) newAttrs.addAttribute("", "xmi.label", "", "String", xmiLabel);
		
		String xmiIdref = attrs.getValue("", "xmi.idref");
		if (xmiIdref != null) newAttrs.addAttribute("", "xmi.idref", "", "String", xmiIdref);
		
		return newAttrs;
	}

	protected abstract void processAssociations() throws SAXException;
	
	protected abstract String [][] forceNSInfo();

	final protected void processOwnedElements(Collection ownedElements) throws SAXException {
		Collection oeSet = ownedElements;
		// A List keeps its order. Any other collection is copied into a TreeSet sorted by XMI id.
		if (!(oeSet instanceof List)) {
			oeSet = new TreeSet(xmiIdComparator);
			oeSet.addAll(ownedElements);
		}
		for (Iterator i = oeSet.iterator(); i.hasNext();) {
			Object next = i.next();
			// Entries that are not MDFObject are skipped silently.
			if (next instanceof MDFObject)
				processElement((MDFObject) next);
		}
	}

	final protected void processEnum(AttributesImpl attrs, String name, Object value) throws SAXException {
		// A null value adds no attribute, and the value is written with toString.
		if (this.attrKey == ATTR_AS_ATTR && value != null)
            attrs.addAttribute("", name, name, "String", value.toString());
	}

	final protected void processBoolean(AttributesImpl attrs, String name, boolean value) throws SAXException {
		if (this.attrKey == ATTR_AS_ATTR)
            attrs.addAttribute("", name, name, "Boolean", String.valueOf(value));
	}

	final protected void processInt(AttributesImpl attrs, String name, int value) throws SAXException {
		if (this.attrKey == ATTR_AS_ATTR)
            attrs.addAttribute("", name, name, "Integer", String.valueOf(value));
	}

	final protected void processLong(AttributesImpl attrs, String name, long value) throws SAXException {
		if (this.attrKey == ATTR_AS_ATTR)
            attrs.addAttribute("", name, name, "Long", String.valueOf(value));
	}

	final protected void processFloat(AttributesImpl attrs, String name, float value) throws SAXException {
		if (this.attrKey == ATTR_AS_ATTR)
            attrs.addAttribute("", name, name, "Float", String.valueOf(value));
	}

	final protected void processDouble(AttributesImpl attrs, String name, double value) throws SAXException {
		if (this.attrKey == ATTR_AS_ATTR)
            attrs.addAttribute("", name, name, "Double", String.valueOf(value));
	}

	final protected void processDate(AttributesImpl attrs, String name, Date dateValue) throws SAXException {
		if (this.attrKey == ATTR_AS_ATTR)
			attrs.addAttribute("", name, name, "Date", MDFObjectUtil.convertToString(dateValue));
	}
	
	final protected void processSimpleDate(AttributesImpl attrs, String name, SimpleDate sDateValue) throws SAXException {
        if (this.attrKey == ATTR_AS_ATTR)
            attrs.addAttribute("", name, name, "SimpleDate", MDFObjectUtil.convertToString(sDateValue));
	 }
	final protected void processString(AttributesImpl attrs, String name, String value) throws SAXException {
		// A null value adds no attribute, but an empty string is still added; stringValueAsElement
		// skips both.
		if (this.attrKey == ATTR_AS_ATTR && value != null)
            attrs.addAttribute("", name, name, "String", value);
	}
	
	final protected void createStartFieldElement(String namespaceURI, String localName, String qName) throws SAXException{
		// Field wrapper elements always start with no attributes.
		dataWriter.startElement(namespaceURI, localName, qName, new AttributesImpl());
	}
	
	final protected void createEndFieldElement(String namespaceURI, String localName, String qName) throws SAXException{
		dataWriter.endElement(namespaceURI, localName, qName);		
	}

	protected void processStringCollection(String namespaceURI, String localName, String qName, Collection collection) throws SAXException {
		Collection sortedCollection = collection;
		// Unordered collections are sorted in natural order, so their elements must be Comparable,
		// and equal values collapse into one. Each value gets its own element.
		if (!(sortedCollection instanceof List)) {
			sortedCollection = new TreeSet(collection);
		}
		for (Iterator i = sortedCollection.iterator(); i.hasNext();) {
			String next = (String)i.next();
			createStartFieldElement(namespaceURI, localName, qName);
			dataWriter.characters(next);
			createEndFieldElement(namespaceURI, localName, qName);
		}
	}

	final protected void processFloatCollection(String namespaceURI, String localName, String qName, Collection collection) throws SAXException {
		Collection sortedCollection = collection;
		if (!(sortedCollection instanceof List)) {
			sortedCollection = new TreeSet(collection);
		}
		for (Iterator i = sortedCollection.iterator(); i.hasNext();) {
			Object next = i.next();
			createStartFieldElement(namespaceURI, localName, qName);
			// Concatenation with "" writes String.valueOf, so a null element appears as the text
			// null.
			dataWriter.characters(next + "");
			createEndFieldElement(namespaceURI, localName, qName);
		}
	}

	final protected void processDoubleCollection(String namespaceURI,
			String localName, String qName, Collection collection)
	throws SAXException {
		Collection sortedCollection = collection;
		if (!(sortedCollection instanceof List)) {
			sortedCollection = new TreeSet(collection);
		}
		for (Iterator i = sortedCollection.iterator(); i.hasNext();) {
			Object next = i.next();
			createStartFieldElement(namespaceURI, localName, qName);
			dataWriter.characters(next + "");
			createEndFieldElement(namespaceURI, localName, qName);
		}
		
	}

	final protected void processBooleanCollection(String namespaceURI,
			String localName, String qName, Collection collection)
	throws SAXException {
		Collection sortedCollection = collection;
		if (!(sortedCollection instanceof List)) {
			sortedCollection = new TreeSet(collection);
		}		
		for (Iterator i = sortedCollection.iterator(); i.hasNext();) {
			Object next = i.next();
			createStartFieldElement(namespaceURI, localName, qName);
			dataWriter.characters(next + "");
			createEndFieldElement(namespaceURI, localName, qName);
		}
	}
	
	final protected void processIntegerCollection(String namespaceURI,
			String localName, String qName, Collection collection)
	throws SAXException {
		Collection sortedCollection = collection;
		if (!(sortedCollection instanceof List)) {
			sortedCollection = new TreeSet(collection);
		}		
		for (Iterator i = sortedCollection.iterator(); i.hasNext();) {
			Object next = i.next();
			createStartFieldElement(namespaceURI, localName, qName);
			dataWriter.characters(next + "");
			createEndFieldElement(namespaceURI, localName, qName);
		}
	}

	final protected void processLongCollection(String namespaceURI,
			String localName, String qName, Collection collection)
	throws SAXException {
		Collection sortedCollection = collection;
		if (!(sortedCollection instanceof List)) {
			sortedCollection = new TreeSet(collection);
		}		
		for (Iterator i = sortedCollection.iterator(); i.hasNext();) {
			Object next = i.next();
			createStartFieldElement(namespaceURI, localName, qName);
			dataWriter.characters(next + "");
			createEndFieldElement(namespaceURI, localName, qName);
		}
	}
	
	final protected void processOwnedElements(String namespaceURI,
			String localName, String qName, Collection collection)
	throws SAXException {
		Collection sortedCollection = collection;
		if (!(sortedCollection instanceof List)) {
			sortedCollection = new TreeSet(xmiIdComparator);
			sortedCollection.addAll(collection);
		}
		// For an empty collection even the wrapper element is omitted.
		if (sortedCollection.size()>0) {
			createStartFieldElement(namespaceURI, localName, qName);
			processOwnedElements(sortedCollection);
			createEndFieldElement(namespaceURI, localName, qName);
		}		
	}
	
	final protected void processOwnedElement(String namespaceURI,
			String localName, String qName, RefObject value)
			throws SAXException {
		if (value != null) {
			createStartFieldElement(namespaceURI, localName, qName);
			processElement(value);
			createEndFieldElement(namespaceURI, localName, qName);
		}		
	}
	
	final protected void processReference(AttributesImpl attrs, String name, RefObject value) throws SAXException {
		if (this.attrKey == ATTR_AS_ATTR && value != null) {
			// The attribute value is the referenced object's XMI id, and its qName is empty.
			attrs.addAttribute("", name, "", "String", getXMIId(value));
		}
	}

	final protected void processReferenceList(AttributesImpl attrs, 
								String name, Collection rList) throws SAXException {
		// Does nothing outside attribute mode; refListValuesAsElements covers element mode.
		if (this.attrKey != ATTR_AS_ATTR) return;
		Collection rs = rList;
		if (!(rs instanceof List)) {
			rs = new TreeSet(xmiIdComparator);
			rs.addAll(rList);
		}
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		// Ids are joined with single spaces. For example, objects with ids a1 and b2 give "a1 b2".
		for (Iterator i = rs.iterator(); i.hasNext();) {
			if (first)
				first = false;
			else
				sb.append(' ');
			sb.append(getXMIId((MDFObject)i.next()));
		}
		// An empty collection produces no attribute at all, not an empty one.
		if (sb.length() != 0)
			attrs.addAttribute("", name, "", "String", sb.toString());
	}

	final protected void processField(int value) throws SAXException {
		// Each overload writes one XMI.field element whose text is the value's string form.
		dataWriter.startElement("", "XMI.field");
		dataWriter.characters(value+"");
		dataWriter.endElement("", "XMI.field");
	}

	final protected void processField(boolean value) throws SAXException {
		dataWriter.startElement("", "XMI.field");
		dataWriter.characters(value+"");
		dataWriter.endElement("", "XMI.field");
	}

	final protected void processField(String value) throws SAXException {
		dataWriter.startElement("", "XMI.field");
		dataWriter.characters(value);
		dataWriter.endElement("", "XMI.field");
	}

	final protected void processField(double value) throws SAXException {
		dataWriter.startElement("", "XMI.field");		
		dataWriter.characters(value+"");
		dataWriter.endElement("", "XMI.field");
	}
	
	protected void intValueAsElement(String ns, String name, int value) throws SAXException {
		// Does nothing in attribute mode; processInt covers that mode.
		if (this.attrKey == ATTR_AS_ATTR) return;
		dataWriter.dataElement(ns, name, value+"");
	}
	
	protected void booleanValueAsElement(String ns, String name, boolean value) throws SAXException {
		if (this.attrKey == ATTR_AS_ATTR) return;
		dataWriter.dataElement(ns, name, value+"");
	}
	
	protected void longValueAsElement(String ns, String name, long value) throws SAXException {
		if (this.attrKey == ATTR_AS_ATTR) return;
		dataWriter.dataElement(ns, name, value+"");
	}
	
	protected void floatValueAsElement(String ns, String name, double value) throws SAXException {
		if (this.attrKey == ATTR_AS_ATTR) return;
		dataWriter.dataElement(ns, name, value+"");
	}
	
	protected void doubleValueAsElement(String ns, String name, double value) throws SAXException {
		if (this.attrKey == ATTR_AS_ATTR) return;
		dataWriter.dataElement(ns, name, value+"");
	}
	
	protected void dateValueAsElement(String ns, String name,  Date value) throws SAXException {
		if (this.attrKey == ATTR_AS_ATTR) return;
		dataWriter.dataElement(ns, name, MDFObjectUtil.convertToString(value));
	}
	
    protected void stringValueAsElement(String ns, String name,  String value) throws SAXException {
        if (this.attrKey == ATTR_AS_ATTR) return;
        // Null and empty strings produce no element.
        if ((value != null)
        		&& !("".equals(value)))
        	dataWriter.dataElement(ns, name, value);
    }
    
	protected void enumValueAsElement(String ns, String name, Object value) throws SAXException {
		if (this.attrKey == ATTR_AS_ATTR) return;
		AttributesImpl attrs = new AttributesImpl();
		// A null enum value writes nothing. Otherwise it writes an empty element with the value in
		// xmi.value.
		if ( value != null)
			attrs.addAttribute("", "xmi.value", "", "String", value.toString());
		else return; 
		dataWriter.emptyElement(ns, name, "", attrs);
	}
	
	protected void refValueAsElement(String ns, String name, String refname, RefObject refValue) throws SAXException {
		if (this.attrKey == ATTR_AS_ATTR) return;
		if (refValue == null) return;
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "xmi.idref", "", "String", ((MDFObject)refValue).mdfGenXmiId());
		// Produces a wrapper element named name, holding an empty refname element whose xmi.idref
		// is the target's id.
		dataWriter.startElement(ns, name);
		dataWriter.emptyElement(ns, refname, "", attrs);
		dataWriter.endElement(ns, name);
	}
	
	protected void refListValuesAsElements(String ns, String name, String refname, Collection refs)throws SAXException {
		if (this.attrKey == ATTR_AS_ATTR) return;
		Collection sRefs = refs;
		if (!(sRefs instanceof List)) {
			sRefs = new TreeSet(xmiIdComparator);
			sRefs.addAll(refs);
		}
		// Each reference gets its own wrapper element rather than sharing one.
		for (Iterator i = sRefs.iterator(); i.hasNext();){
			MDFObject refObj = (MDFObject) i.next();
			refValueAsElement(ns, name, refname, refObj);
		}
	}
	
	/**
	 * Called with attrs already holding xmi.id. Implementations should add property attributes
	 * through the processX helpers so the current mode is respected.
	 */
	abstract protected void collectAttributes(MDFObject mo, AttributesImpl attrs) throws SAXException;

	/**
	 * Called between the start and end tags of the object's element, so anything it writes becomes
	 * the object's child content.
	 */
	abstract protected void processContentAsElements(MDFObject mo) throws SAXException;
	
	final protected void processElement(RefObject o) {
		try {
			AttributesImpl attrs = new AttributesImpl();
			// xmi.id is added first so it precedes subclass attributes and survives
			// prepareAttributes in element mode.
			attrs.addAttribute("", "xmi.id", "", "String", getXMIId(o));
			collectAttributes((MDFObject) o, attrs);
			if (this.attrKey == XMI11WriterSAX2.ATTR_AS_ELEMENT) {
				attrs = prepareAttributes(attrs);
			}
			String[] els = new String[2];
			// The element name comes from the object's interface class, not its implementation
			// class.
			this.getElementName(((MDFObject) o).mdfGetInterfaceClass(), els);
			String namespaceURI = els[0];
			String localName = els[1];
			dataWriter.startElement(namespaceURI, localName, "", attrs);
			processContentAsElements((MDFObject) o);
			dataWriter.endElement(namespaceURI, localName);
		} catch(RuntimeException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Link ends become attributes only in attribute mode. Errors are printed and rethrown as a
	 * RuntimeException.
	 */
	protected void startLink(String namespaceURI, String localName, 
								String refObj1name, RefObject refObj1, 
								String refObj2name, RefObject refObj2) {
		try {
			AttributesImpl attrs = new AttributesImpl();
			// In element mode both calls add nothing, so the link element starts with no
			// attributes.
			processReference(attrs, refObj1name, refObj1);
			processReference(attrs, refObj2name, refObj2);
			dataWriter.startElement(namespaceURI, localName, "", attrs);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * Must be paired with an earlier startLink using the same names. Unlike startLink, failures
	 * here are printed but not rethrown.
	 */
	protected void endLink(String namespaceURI, String localName) {
		try {
			dataWriter.endElement(namespaceURI, localName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void fillXMIHeader() throws SAXException {
		dataWriter.startElement("", "XMI.documentation");
		// The exporter value is the runtime subclass's class name, not this class's name.
		dataWriter.dataElement("XMI.exporter", getClass().getName());
		dataWriter.endElement("", "XMI.documentation");
	}
	
    /**
     * Keys are fully qualified property names and values are their string forms, which can be
     * null. A null obj fails both instanceof checks and yields an empty map.
     */
    public Map getAttributes(MDFObject obj) throws SAXException {
        Map<String, String> result = new HashMap<String, String>();
       	// File properties are added only for MDFFile2 objects; the MDFObject block below adds to
       	// the same map.
       	if (obj instanceof MDFFile2) {
    		result.put("vellavex.mm.commoncore.AbstractFile.fileID", getStringValue(((MDFFile2)obj).getFileID()));
    		result.put("vellavex.mm.commoncore.AbstractFile.origFileName", getStringValue(((MDFFile2)obj).getOrigFileName()));
    		result.put("vellavex.mm.commoncore.AbstractFile.fileSize", getStringValue(((MDFFile2)obj).getFileSize()));
    		result.put("vellavex.mm.commoncore.AbstractFile.checkSum", getStringValue(((MDFFile2)obj).getCheckSum()));
    		result.put("vellavex.mm.commoncore.AbstractFile.fileCreationTime", getStringValue(((MDFFile2)obj).getFileCreationTime()));
    		result.put("vellavex.mm.commoncore.AbstractFile.fileLastModificationTime", getStringValue(((MDFFile2)obj).getFileLastModificationTime()));
    	}
        if (obj instanceof MDFObject) {
        	result.put("ru.jallezo.mdf.ext.MDFObject.globalWorkingDirectory", getStringValue(obj.getGlobalWorkingDirectory()));
        	result.put("ru.jallezo.mdf.ext.MDFObject.nameUniquenessSuffix", getStringValue(obj.getNameUniquenessSuffix()));
           
        }

       	return result;
    }

    public DataWriter getDw() {
        return dataWriter;
    }
    
	protected String getStringValue(Object value) {
		// Dates are formatted by MDFObjectUtil; every other value uses toString.
		if (value == null) return null;
		if (value instanceof Date) {
			return MDFObjectUtil.convertToString((Date)value);
		} else {
			return value.toString();
		}
	}
    
    public Map<String,MDFRichText> getMDFRichTextAttributes(MDFObject obj, boolean checkShared) throws SAXException {
    	// Always throws here; overriding subclasses supply the behaviour.
    	throw new SAXException("not implemented here ... use sub class");
    }
    
    public Map<String,MDFObject> getLinkedWithAttributeValues(MDFObject obj, boolean checkShared) {
    	// Returns an immutable empty map, so callers must not add entries to it.
    	return Collections.emptyMap();
    }
}
