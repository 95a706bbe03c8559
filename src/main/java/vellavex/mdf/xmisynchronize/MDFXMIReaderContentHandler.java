package vellavex.mdf.xmisynchronize;

import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.utilities.Pair;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * Reads the model elements of an XMI file, creating one object per element and linking relations
 * through "gsid:" XMI IDs. Ordered multivalued relations are held back until contentFinished,
 * because their targets may appear later in the file.
 */
public class MDFXMIReaderContentHandler extends AbstractMDFXMIReaderHandler {
	/**
	 * Backward reference.
	 */
	private IMDFModelBridge<?, ?, ?> bridge;

	/**
	 * Caches the classes resolved for XML local names.
	 */
	private Map<String, Class<?>> classByLocalName = new HashMap<String, Class<?>>();

	/**
	 * XMI reader of the bridge.
	 */
	private XMI11ReaderSAX2 xmiReader;

	/**
	 * Caches the constructors for the artifact classes.
	 */
	private Map<Class<?>, Constructor<? extends MDFObject>> constructorCache = new HashMap<Class<?>, Constructor<? extends MDFObject>>();

	/**
	 * Stores the regular expression matchers for ordered relations for later
	 * processing.
	 */
	private Map<Pair<String, String>, Matcher> pendingOrderedRelations = new HashMap<Pair<String, String>, Matcher>();

	/**
	 * Matches XMI IDs of the form "gsid:..." and captures the ID part.
	 */
	private Pattern xmiIdPattern = Pattern.compile("gsid:([\\w]+)");
	
	private boolean fixRevisionBranch;

	/**
	 * Constructor.
	 * 
	 * @param bridge
	 *            Backward reference.
	 */
	public MDFXMIReaderContentHandler(IMDFModelBridge<?, ?, ?> bridge, boolean fixRevisionBranch) {
		this.fixRevisionBranch = fixRevisionBranch;
		this.bridge = bridge;
		this.xmiReader = (XMI11ReaderSAX2) this.bridge.getXMIReader();
	}

	/**
	 * Elements whose local name contains a dot are skipped. Every other element becomes one
	 * object, created inside the loading states of the outermost package.
	 */
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
			throws SAXException {
		/* skip metamodel components (local names containing a dot) */
		if (localName.contains(".")) {
			return;
		}

		final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) bridge.getGenericExtend();
		outermost.runWithNecessaryStatesForModelLoading(new ICallable<Void, RuntimeException>() {
			@Override
			public Void call() {
				// The flag chooses whether creation also runs within
				// runWithFixingRevisionBranch4NonVersionObjects.
				if (fixRevisionBranch) {
					outermost.runWithFixingRevisionBranch4NonVersionObjects(new ICallable<Void, RuntimeException>() {
	
						@Override
						public Void call() {
							createAndPopulateObject(localName, attributes);
							return null;
						}
					});
				} else {
					createAndPopulateObject(localName, attributes);					
				}
				return null;
			}
		});
	}

	/**
	 * Class lookups are cached per local name. A null result is stored but reads back as a miss,
	 * so unknown names are looked up again each time and log one error per element.
	 */
	private void createAndPopulateObject(String localName, Attributes attributes) {
		/**
		 * determine class
		 */
		Class<?> clazz = classByLocalName.get(localName);
		if (clazz == null) {
			clazz = xmiReader.getClass4LocalName(localName);
			classByLocalName.put(localName, clazz);
		}
		if (clazz != null) {
			/**
			 * create depending on the class
			 */
			MDFObject object = createMDFObject(clazz);

			/**
			 * get the attributes and set them
			 */
			populateAttributes(object, attributes);
		} else {
			_errors.add(ResultStatus.createError(MessageFormat.format("Could not find class for {0}", localName)));
		}
	}

	/**
	 * Populates the given artifact with attributes from the XML file.
	 * 
	 * @param object
	 *            Artifact to populate
	 * @param attributes
	 *            Attributes from XML file
	 */
	private void populateAttributes(MDFObject object, Attributes attributes) {
		int length = attributes.getLength();
		
		/**
		 * add attributes
		 */
		Map<String, String> attributeMap = new HashMap<String, String>();
		for (int i = 0; i < length; i++) {
			// If qualified names repeat, the later value wins.
			attributeMap.put(attributes.getQName(i), attributes.getValue(i));
		}
		// The ID attributes are removed first so the loop below does not treat them as features.
		// xmi.id must contain "gsid:", e.g. "gsid:ab12" gives "ab12"; otherwise parseXmiId throws.
		object.mdfSetXmiId(parseXmiId(attributeMap.remove("xmi.id")));
		object.mdfSetUUID(attributeMap.remove("xmi.uuid"));
		for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
			String attribute = entry.getKey();
			String value = entry.getValue();
			Object oValue = null;
			Class<?> featureType = null;
			try {
				featureType = object.mdfGetFeatureType(attribute);
			} catch (IllegalArgumentException ex) {
				_errors.add(ResultStatus.createError(MessageFormat.format("Illegal argument - Could not read"
						+ " feature {0} for object with UUID {1}", attribute, object.getUUID())));
				continue;
			}
			if (Collection.class.isAssignableFrom(featureType)) {
				/**
				 * we have a multivalued relation
				 */
				Matcher matcher = xmiIdPattern.matcher(value);
				boolean isOrdered = bridge.isOrdered(object, attribute);
				MDFListImpl list = (MDFListImpl) object.mdfGetValue(attribute);
				
				/*
				 *  composite relations do not need to be set on
				 *  the model, is has already happened and would
				 *  yield in double relations.
				 */
				if (bridge.isComposite(list.getOppositeRoleName())) {
					continue;
				}
				
				if (isOrdered) {
					/*
					 * If elements are ordered, then we have a problem because,
					 * maybe not all elements are read yet. So we keep the
					 * matcher instance and process it later in
					 * contentFinished.
					 */
					pendingOrderedRelations.put(new Pair<String, String>(object.getXMIID(), attribute), matcher);
				} else {
					/*
					 * unordered: add the referenced elements directly
					 */
					while (matcher.find()) {
						String myXmiId = matcher.group(1);
						MDFObject tempObject = bridge.getGenericExtend().getElementByXmiId(myXmiId);
						boolean addBackRelation = true;
						if (tempObject != null) {
							// A self reference is added only if the list lacks it. Other targets
							// are added on every match. IDs that resolve to nothing are dropped
							// without an error.
							if (tempObject == object) {
								addBackRelation = !list.contains(tempObject);
							}
							if (addBackRelation) {
								list.add(tempObject);
							}
						}
					}
				}
				continue;
			} else if (MDFObject.class.isAssignableFrom(featureType)) {
				/*
				 * Here we have a null-safe to-one relation field to set.
				 */
				MDFObject tempObject = bridge.getGenericExtend().getElementByXmiId(parseXmiId(value));
				if (tempObject != null) {
					object.mdfSetValue(attribute, tempObject);
				}
				continue;
			}
			/**
			 * we have a single attribute
			 */
			bridge.writeAttributeOnObject(attribute, value, object, featureType);
		}
	}

	/**
	 * This method creates a GSUML-XMI-Model-Object of the given type.
	 * 
	 * @param clazz
	 *            Artifact type
	 * @return the new MDFObject
	 */
	private MDFObject createMDFObject(Class<?> clazz) {
		// The first request for a class goes through create(), then caches the declared
		// constructor that takes the outermost package. Later requests call that constructor
		// reflectively. On any failure an error is recorded and null is returned.
		MDFObject object = null;
		try {
			Constructor<? extends MDFObject> constructor = constructorCache.get(clazz);
			if (constructor == null) {
				object = bridge.getGenericExtend().create(clazz);
				constructor = object.getClass().getDeclaredConstructor(MDFOutermostPackageImpl.class);
				constructorCache.put(clazz, constructor);
			} else {
				object = constructor.newInstance(bridge.getGenericExtend());
			}
		} catch (Exception ex) {
			_errors.add(ResultStatus.createError(MessageFormat.format("Could not create artifact of type {0}",
					clazz.getName()), ex));
		}
		return object;
	}

	/**
	 * Parses an XMI-ID from the given string.
	 * 
	 * @param text
	 *            String to parse
	 * @return XMI ID
	 */
	private String parseXmiId(String text) {
		// find() accepts surrounding text and captures only word characters: "x gsid:a1-b" gives
		// "a1".
		Matcher matcher = xmiIdPattern.matcher(text);
		if (matcher.find()) {
			return matcher.group(1);
		} else {
			throw new MDFRuntimeException("Could not parse xmiid: " + text);
		}
	}

	@Override
	public IMDFModelBridge<?, ?, ?> getBridge() {
		return bridge;
	}

	@Override
	public void contentFinished() {
		final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) bridge.getGenericExtend();
		outermost.runWithNecessaryStatesForModelLoading(new ICallable<Void, RuntimeException>() {
			@Override
			public Void call() {
				for (Map.Entry<Pair<String, String>, Matcher> entry : pendingOrderedRelations.entrySet()) {
					String xmiId = entry.getKey().getValue1();
					String roleName = entry.getKey().getValue2();
					Matcher matcher = entry.getValue();
					List<MDFObject> listToFill = (List<MDFObject>) bridge.getGenericExtend()
							.getElementByXmiId(xmiId).mdfGetValue(roleName);
					// Cleared first, so the list's contents and order follow the resolved XMI
					// value. Each unresolved ID records an error and is left out.
					listToFill.clear();
					while (matcher.find()) {
						MDFObject tempObject = bridge.getGenericExtend().getElementByXmiId(matcher.group(1));
						if (tempObject != null) {
							listToFill.add(tempObject);
						} else {
							_errors.add(ResultStatus.createError(MessageFormat.format("Could not find artifact with XMIID"
											+ " {0}, relation {1} from artifact with XMIID {2} not set", matcher.group(1), roleName, xmiId)));
						}
					}
				}
				return null;
			}
		});
	}
}
