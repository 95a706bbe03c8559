/*
 * Reads an XMI 1.1 document with a SAX2 parser into a model repository, acting as its own content
 * handler and error handler. Parse events go to the current State. Each create method makes a new
 * state, pushes it onto the previous one and makes it current, while subclasses supply the
 * metamodel lookups through the abstract methods. Id references found in attributes are parked in
 * links, keyed by object and attribute name, and resolved through id2obj in linking() when
 * endDocument fires, after every object has been created. read(InputStream, RefPackage) then
 * returns the repository roots whose immediate package is the one passed in.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.jmi.model.ModelPackage;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.xmi.XmiReader;
import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFStruct;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.impl.xmi.State;
import ru.jallezo.mdf.impl.xmi.TopLevelState;
import ru.jallezo.mdf.impl.xmi.XMIAttrAsElemState;
import ru.jallezo.mdf.impl.xmi.XMIAttrEnumAsElemState;
import ru.jallezo.mdf.impl.xmi.XMICompositionState;
import ru.jallezo.mdf.impl.xmi.XMIElementState;
import ru.jallezo.mdf.impl.xmi.XMIRefAsElemState;
import ru.jallezo.mdf.impl.xmi.XMISimpleAttrBooleanState;
import ru.jallezo.mdf.impl.xmi.XMISimpleAttrEnumState;
import ru.jallezo.mdf.impl.xmi.XMISimpleAttrFloatState;
import ru.jallezo.mdf.impl.xmi.XMISimpleAttrLongState;
import ru.jallezo.mdf.impl.xmi.XMISimpleAttrStringState;
import ru.jallezo.mdf.impl.xmi.XMISimpleAttrULongState;
import ru.jallezo.mdf.impl.xmi.XMIStructAttrState;

public
abstract class XMI11ReaderSAX2 extends XMIReader
	implements XmiReader, ContentHandler, ErrorHandler
{
    /**
     * Read by linking and toObjList to turn XMI ids into objects, so every referenced id must be
     * registered here before endDocument.
     */
    final public Map id2obj = new HashMap(); // xmi id to impl object hash map
	/**
	 * Maps each MDFObject to a HashMap from attribute name to a List of ids, a Set of ids or one
	 * trimmed id String, as built by the deferLinking methods.
	 */
	final public HashMap links = new HashMap(); // XMI idrefs, to be substituted to inner objects ids
    /**
     * Set at the start of each read from the package's outermost package, then read after parsing
     * to collect the roots.
     */
    protected MDFOutermostPackage repository;

    /**
     * Starts as a TopLevelState bound to this reader and is replaced by setState and by every
     * create method.
     */
    private State state = new TopLevelState(this);

    // reusable element states

    private List elementStates = new ArrayList();

    /**
     * Returns a state to the pool that createElementState draws from; it takes from the end of the
     * list, so pooled states are reused last in, first out.
     */
    public void insertElementState(XMIElementState state) {
        this.elementStates.add(state);
    }

    /**
     * Replaces the current state directly; unlike the create methods it pushes nothing onto the
     * previous state.
     */
    public void setState(State state) {
        this.state = state;
    }

    /**
     * The locator is dropped, so no line or column information is kept for later messages.
     */
    public void setDocumentLocator(Locator locator) {
    }

    final public State getState(){
        return state;
    };

    /**
     * Metamodel-specific hooks that concrete readers implement for the generic states and create
     * methods.
     */
    abstract public Class getAssociationClass(String packageName, String className);
    abstract public int getCollectionKind(Class eltypeClass, String attributeName);
    abstract public MDFStruct getStructObject(Class eltypeClass, List values);
    abstract public void referenceSetting(MDFObject object, Attributes attributes);
    abstract public void createStateByName(String packageName, String className, Attributes attributes);
    abstract public boolean processAssociationAttributes(Attributes attributes, Class eltypeClass);

    /**
     * For each object, resolves each deferred attribute and writes it with mdfSetValue. A List
     * gives a list of objects in the same order, a Set gives a HashSet, a String gives one object,
     * and any other value type is skipped.
     */
    public void linking()
    {
		for (Iterator o = links.keySet().iterator(); o.hasNext();) {
			MDFObject object = (MDFObject) o.next();
			HashMap m = (HashMap)links.get(object);
			for (Iterator j = m.keySet().iterator(); j.hasNext();){
				String attributeName = (String) j.next();
				Object val = m.get(attributeName);
				if (val instanceof List) { // list of ids
					object.mdfSetValue(attributeName, toObjList((List)val));
				} else if (val instanceof Set) { // set of ids
					// toObjList takes a List, so the id set is copied first; objects reached
					// through two different ids collapse into one entry of the new HashSet.
					List l = toObjList(new ArrayList((Set)val));
					object.mdfSetValue(attributeName, new HashSet(l));
				} else if (val instanceof String) { // reference
					// An id missing from id2obj sets the reference to null.
					object.mdfSetValue(attributeName, (MDFObject)id2obj.get(val));
				}
			}
		}
    }

    /**
     * Read model from specified file into given package
     * @param mdfop outermost package
     * @param xmiFileName XMI file name
     */
    public void read(MDFOutermostPackage mdfop, String xmiFileName) {
        // Try-with-resources closes the file once parsing ends; any failure is printed and not
        // rethrown.
        try (InputStream is = new FileInputStream(new File(xmiFileName))) {
            read(mdfop, is);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read model from specified input stream into given package
     * @param mdfop outermost package
     * @param is XMI input stream
     */
    public void read(MDFOutermostPackage mdfop, InputStream is) {
        try {
            // Passes the model package found for ModelPackage.class as the outermost package; the
            // returned root collection is discarded.
            read(is, (RefPackage)mdfop.getMetaObject(ModelPackage.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public Collection read(InputStream is, RefPackage outermostPackage) {
        Collection res = new ArrayList();
        try {
            // Requires an MDFPackageImpl; any other package type throws ClassCastException, which
            // none of the catch clauses below handles, so it reaches the caller.
            this.repository = ((MDFPackageImpl)outermostPackage).mdfGetOutermostPackage();
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // Validation is on, but error() below is empty, so only fatal errors stop the parse.
            spf.setValidating(true);
            spf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // External general and parameter entities are switched off and the external DTD is not
            // loaded for non-validating use.
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Answers every entity request with empty input, so no DTD or entity is fetched from
            // its system id.
            xr.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            xr.setContentHandler(this);
            xr.setErrorHandler(this);
            // Drives the callbacks below; endDocument runs linking before parse returns, so the
            // roots gathered next already hold resolved references.
            xr.parse(new InputSource(is));
            for (Iterator iter = repository.getRoots().iterator(); iter.hasNext();) {
                MDFObject object = (MDFObject) iter.next();
                // Compares package identity, not equality, so only roots created directly in the
                // given package are returned.
                if (object.refImmediatePackage() == outermostPackage)
                    res.add(object);
            }
       } catch (SAXException e){
             System.out.println(e.getMessage());
             // Prints the wrapped cause when the SAXException carries one, since that trace shows
             // where the failure began.
             if (e.getException() != null)
                 e.getException().printStackTrace();
             else
                 e.printStackTrace();
        } catch (ParserConfigurationException e) {
             e.printStackTrace();
        } catch (IOException e) {
             e.printStackTrace();
        }
        return res;
    }

    // ContentHandler impl
    public void startDocument() throws
      SAXException
    {
    }

    public void endDocument() throws
      SAXException
    {
        // Resolution has to wait until here because an XMI reference may point to an element that
        // appears later in the document.
        linking();
    }

    public void startPrefixMapping(String prefix, String uri) throws
      SAXException
    {
    }

    public void endPrefixMapping(String prefix) throws
      SAXException
    {
    }

    public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws
      SAXException
    {
		// A RuntimeException from a state is printed and swallowed, so parsing continues with the
		// next event while the current state may be left where the failure happened.
		try {
			state.startElement(uri, localName, qName, attributes);
	    } catch (RuntimeException e) {
			e.printStackTrace();
        }
    }

    public void endElement(String uri, String localName, String qName) throws
      SAXException
    {
        try {
            state.endElement(uri, localName, qName);
	    } catch (RuntimeException e) {
			e.printStackTrace();
        }
	}


    public void warning(SAXParseException exception)
    {
    }

    public void error(SAXParseException exception)
    {
    }

    public void fatalError(SAXParseException exception) throws org.xml.sax.SAXException
    {
	// Rethrowing stops the parser; read catches it as a SAXException.
	throw exception;
    }


    public void characters(char[] ch, int start, int length) throws
      SAXException
    {
        // SAX may split one text node into several calls, so the current state gets each chunk in
        // turn.
        state.characters(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws
      SAXException
    {
    }

    public void skippedEntity(String name) throws
      SAXException
    {
    }

    public void processingInstruction(String target, String data) throws
      SAXException
    {
    }

    abstract public void processElementAttributes(MDFObject object, Attributes attributes);
    abstract public MDFObject createMDFObject(String packageName, String className);

	/**
	 * Reads the attribute with an empty namespace URI. A missing or empty value adds no entry, and
	 * repeated calls for the same object and attribute append: "a1 a2" then "a3" gives [a1, a2,
	 * a3].
	 */
	protected void deferLinkingList(MDFObject object, Attributes attributes, String attributeName){
		String xmiIds = attributes.getValue("", attributeName);
		if (xmiIds == null || "".equals(xmiIds))
			return;
		// Reuses the object's existing attribute map so that deferred values for other attributes
		// are kept.
		HashMap attr2val = links.get(object) == null ? new HashMap() : (HashMap)links.get(object);
		Object val = attr2val.get(attributeName);
		if (val == null) val = new ArrayList();
		parseXMIIDs(xmiIds, (List)val);
		attr2val.put(attributeName, val);
		links.put(object, attr2val);
	}

	/**
	 * Same as the list form but collects ids into a HashSet, so "a1 a1 a2" becomes {a1, a2} and
	 * order is lost.
	 */
	protected void deferLinkingSet(MDFObject object, Attributes attributes, String attributeName){
		String xmiIds = attributes.getValue("", attributeName);
		if (xmiIds == null || "".equals(xmiIds))
			return;
		HashMap attr2val = links.get(object) == null ? new HashMap() : (HashMap)links.get(object);
		Object val = attr2val.get(attributeName);
		if (val == null) val = new HashSet();
		parseXMIIDs(xmiIds, (Set)val);
		attr2val.put(attributeName, val);
		links.put(object, attr2val);
	}

	/**
	 * Stores one trimmed id, and a later call for the same attribute overwrites it: " a7 " is
	 * stored as "a7".
	 */
	protected void deferLinkingRef(MDFObject object, Attributes attributes, String attributeName){
		String xmiId = attributes.getValue("", attributeName);
		if (xmiId == null || "".equals(xmiId))
			return;
		HashMap attr2val = links.get(object) == null ? new HashMap() : (HashMap)links.get(object);
		attr2val.put(attributeName, xmiId.trim());
		links.put(object, attr2val);
	}

	/**
	 * Splits on the space character only, and runs of spaces yield no empty tokens: " a1  a2 "
	 * adds a1 and a2. Tabs or newlines stay inside a token.
	 */
	protected void parseXMIIDs(String str, Collection col){
		StringTokenizer tokens = new StringTokenizer(str, " ");
		while (tokens.hasMoreElements())
			col.add(tokens.nextToken());
	}

    /**
     * Looks up by qualified name, unlike the deferLinking methods; a missing attribute gives 0 and
     * a malformed one throws NumberFormatException.
     */
    protected final int processInt(Attributes attributes, String attributeName){
		int res = 0;
		String s = attributes.getValue(attributeName);
		if (s != null)
			res = Integer.parseInt(s);
        return res;
	}

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" read as
     * false.
     */
    protected final boolean processBoolean(Attributes attributes, String attributeName){
		boolean res = false;
		String s = attributes.getValue(attributeName);
		if (s != null)
			res = Boolean.valueOf(s).booleanValue();
		return res;
	}

    /**
     * A missing attribute gives 0, and unparsable text throws NumberFormatException to the caller;
     * processDouble and processLong below work the same way.
     */
    protected final float processFloat(Attributes attributes, String attributeName){
		float res = 0.0f;
		String s = attributes.getValue(attributeName);
		if (s != null)
			res = Float.parseFloat(s);
        return res;
	}

    protected final double processDouble(Attributes attributes, String attributeName){
		double res = 0;
		String s = attributes.getValue(attributeName);
		if (s != null)
			res = Double.parseDouble(s);
        return res;
	}

    protected final long processLong(Attributes attributes, String attributeName){
		long res = 0l;
		String s = attributes.getValue(attributeName);
		if (s != null){
			res = Long.parseLong(s);
        }
		return res;
	}

    /**
     * Returns the raw text, or null when the attribute is missing.
     */
    protected final String processEnum(Attributes attributes, String attributeName){
        return attributes.getValue(attributeName);
    }

    /**
     * A missing attribute gives Date(0), the epoch; otherwise MDFObjectUtil does the conversion.
     */
    protected final java.util.Date processDate(Attributes attributes, String attributeName){
        java.util.Date date = new Date(0);
        String dateStr = attributes.getValue(attributeName);
        if (dateStr != null){
            date = com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil.convertToDate(dateStr);
        }

        return date;
    }

    protected final SimpleDate processSimpleDate(Attributes attributes, String attributeName){
        SimpleDate date = new SimpleDate(0);
        String dateStr = attributes.getValue(attributeName);
        if (dateStr != null){
            // Builds the SimpleDate from the millisecond value of the converted Date.
            date = new SimpleDate(com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil.convertToDate(dateStr).getTime());
        }

        return date;
    }


    /**
     * The default applies only when the attribute is missing, so an empty string value is returned
     * as it is.
     */
    protected final String processString(Attributes attributes, String attributeName, String defaultValue){
		String str = defaultValue;
		String s = attributes.getValue(attributeName);
		if (s != null)
			str = s;
        return str;
	}

    /**
     * Kind codes passed as colKind to createAttrAsElemState and createCompositionState and
     * returned by getCollectionKind.
     */
    public final static int OTHER_KIND = -1;
    public final static int LIST_KIND = 0;
    public final static int SET_KIND = 1;
    public final static int REF_KIND = 2; // by ref
    public final static int COLLECTION_KIND = 3; // by ref elem

    // methods for creating states

    protected final XMIAttrAsElemState createAttrAsElemState(String attributeName, int kind){
		// Each create method keeps this order: capture the current state as parent, make the new
		// state current, configure it, then push it onto the parent; reading the parent after the
		// assignment would push the state onto itself.
		State parent = getState();
		this.state = new XMIAttrAsElemState(this);
		((XMIAttrAsElemState)state).setColKind(kind);
		((XMIAttrAsElemState)state).setPropName(attributeName);
		parent.push(state);
        return (XMIAttrAsElemState)state;
	}

    /**
     * xmi.value is read with an empty namespace URI and is null when the value is given as element
     * content instead of an attribute.
     */
    protected final void createSimpleAttrStringState(boolean isSingle, String attributeName, Attributes attributes){
		State parent = getState();
		this.state = new XMISimpleAttrStringState(this);
		((XMISimpleAttrStringState)state).setIsSingle(isSingle);
		((XMISimpleAttrStringState)state).setAttrName(attributeName);
		((XMISimpleAttrStringState)state).setXmiValue(attributes.getValue("", "xmi.value"));
		parent.push(state);
	}

    protected final void createSimpleAttrBooleanState(boolean isSingle, String attributeName, Attributes attributes){
		State parent = getState();
		this.state = new XMISimpleAttrBooleanState(this);
		((XMISimpleAttrBooleanState)state).setIsSingle(isSingle);
		((XMISimpleAttrBooleanState)state).setAttrName(attributeName);
		((XMISimpleAttrBooleanState)state).setXmiValue(attributes.getValue("", "xmi.value"));
		parent.push(state);
	}

    protected final void createSimpleAttrLongState(boolean isSingle, String attributeName, Attributes attributes){
		State parent = getState();
		this.state = new XMISimpleAttrLongState(this);
		((XMISimpleAttrLongState)state).setIsSingle(isSingle);
		((XMISimpleAttrLongState)state).setAttrName(attributeName);
		((XMISimpleAttrLongState)state).setXmiValue(attributes.getValue("", "xmi.value"));
		parent.push(state);
	}

    protected final void createSimpleAttrULongState(boolean isSingle, String attributeName, Attributes attributes){
		State parent = getState();
		this.state = new XMISimpleAttrULongState(this);
		((XMISimpleAttrULongState)state).setIsSingle(isSingle);
		((XMISimpleAttrULongState)state).setAttrName(attributeName);
		((XMISimpleAttrULongState)state).setXmiValue(attributes.getValue("", "xmi.value"));
		parent.push(state);
	}

    protected final void createSimpleAttrFloatState(boolean isSingle, String attributeName, Attributes attributes){
		State parent = getState();
		this.state = new XMISimpleAttrFloatState(this);
		((XMISimpleAttrFloatState)state).setIsSingle(isSingle);
		((XMISimpleAttrFloatState)state).setAttrName(attributeName);
		((XMISimpleAttrFloatState)state).setXmiValue(attributes.getValue("", "xmi.value"));
		parent.push(state);
	}

    protected final void createSimpleAttrDoubleState(boolean isSingle, String attributeName, Attributes attributes){
		State parent = getState();
		this.state = new XMISimpleAttrFloatState(this);
		((XMISimpleAttrFloatState)state).setIsSingle(isSingle);
		((XMISimpleAttrFloatState)state).setAttrName(attributeName);
		((XMISimpleAttrFloatState)state).setXmiValue(attributes.getValue("", "xmi.value"));
		parent.push(state);
	}

    /**
     * Takes an enum value that is already resolved, unlike createEnumState, which starts from the
     * xmi.value text.
     */
    protected final void createSimpleAttrEnumState(String attributeName, Object enumValue){
		State parent = getState();
		this.state = new XMISimpleAttrEnumState(this);
		((XMISimpleAttrEnumState)state).setAttrName(attributeName);
		((XMISimpleAttrEnumState)state).setEnumValue(enumValue);
		parent.push(state);
	}

    /**
     * With xmi.value present, the literal is resolved at once through getEnumValue. Without it,
     * the element-form state receives the enum class so that it can resolve the literal from
     * nested content.
     */
    protected final void createEnumState(String attributeName, Attributes attributes, Class attributeClass){
        String xmiValue = attributes.getValue("", "xmi.value");
        if (xmiValue != null){
            createSimpleAttrEnumState(attributeName, getEnumValue(attributeClass, xmiValue));
        } else {
            State parent = getState();
            this.state = new XMIAttrEnumAsElemState(this);
            ((XMIAttrEnumAsElemState)state).setAttrName(attributeName);
            ((XMIAttrEnumAsElemState)state).setEnumClass(attributeClass);
            parent.push(state);
        }
    };

    abstract public Object getEnumValue(Class enumClass, String enumName);

    /**
     * The struct class is kept on the state so that its collected values can be turned into an
     * MDFStruct.
     */
    protected final void createStructAttrState(String attributeName, Class eltypeClass){
		State parent = getState();
		this.state = new XMIStructAttrState(this);
		((XMIStructAttrState)state).setPropName(attributeName);
		((XMIStructAttrState)state).setStructClass(eltypeClass);
		parent.push(state);
	}

    /**
     * kind is one of the kind codes above and tells the composition state how to store its
     * contained objects.
     */
    protected final void createCompositionState(String attributeName, int kind){
		State parent = getState();
		this.state = new XMICompositionState(this);
		((XMICompositionState)state).setColKind(kind);
		((XMICompositionState)state).setPropName(attributeName);
		parent.push(state);
	}

    /**
     * The state keeps only the reference name.
     */
    protected final void createRefAsElemState(String attributeName){
		State parent = getState();
		this.state = new XMIRefAsElemState(this);
		((XMIRefAsElemState)state).setRefName(attributeName);
		parent.push(state);
	}

    public final void createElementState(MDFObject object)
    {
        // Takes a pooled state when one is free and otherwise allocates one. The state is pushed
        // onto its parent before bindObject attaches the object.
        State parent = getState();
        int count = elementStates.size();
        if (count != 0) {
            state = (XMIElementState) elementStates.remove(count - 1);
        } else {
            state = new XMIElementState(this);
        }
        parent.push(state);
        ((XMIElementState)state).bindObject(object);
	}

    /**
     * Keeps the order and size of the id list; an id with no entry in id2obj becomes a null
     * element.
     */
    private List toObjList(List ids) {
        List res = new ArrayList();
        for (Iterator i = ids.iterator(); i.hasNext();) {
            res.add(id2obj.get(i.next()));
        }
        return res;
    }

    /**
     * @deprecated
     */
    @Deprecated
    public Map getLocalName2Class() {
        // With this base method returning null, getClass4LocalName falls through to
        // internalGetClass4LocalName unless a subclass overrides this one.
        return null;
    }

    /**
     * When a map is supplied, asSubclass throws ClassCastException for a class that is not a
     * RefObject, and an unknown local name gives null.
     */
    public Class<? extends RefObject> getClass4LocalName(String localName) {
        if (getLocalName2Class() == null) return internalGetClass4LocalName(localName);
        return getLocalName2Class().get(localName) != null ? ((Class)getLocalName2Class().get(localName)).asSubclass(RefObject.class) : null;
    }

    /**
     * Returns null here, so lookups by local name find nothing unless a subclass overrides this
     * method.
     */
    protected Class<? extends MDFObject> internalGetClass4LocalName(String localName) {
        // no operations
        return null;
    }
}
