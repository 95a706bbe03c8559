/*
 * Generates Java sources from a MOF metamodel. It reads a properties config and a metamodel file
 * into an outermost package, walks the package tree once to sort model elements into per-kind sets
 * and container maps, and then builds one generator object per element to write interfaces and
 * implementation classes under the output directory. The generator objects get this instance and
 * the shared JMIUtil, and they call back here for the collected sets, container maps, config
 * properties, tag lookups, output paths and error reporting. The steps must run in the order
 * initialize fixes: config, model, JMIUtil setup, collection, package-name resolution, generation.
 * Errors recorded through addError are held until the end of generate and then thrown together as
 * one GGenException.
 */
package ru.jallezo.mdf.generator;

import vellavex.log.Log;
import vellavex.utilities.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.Import;
import javax.jmi.model.ModelElement;
import javax.jmi.model.ModelPackage;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.StructureType;
import javax.jmi.model.Tag;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefPackage;

import org.eclipse.core.runtime.Assert;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.impl.GenMMBehaviorHook;
import ru.jallezo.mdf.generator.impl.GenMMImplAssociation;
import ru.jallezo.mdf.generator.impl.GenMMImplClassProxy;
import ru.jallezo.mdf.generator.impl.GenMMImplHelper;
import ru.jallezo.mdf.generator.impl.GenMMImplObject;
import ru.jallezo.mdf.generator.impl.GenMMImplPackage;
import ru.jallezo.mdf.generator.impl.GenMMImplStruct;
import ru.jallezo.mdf.generator.impl.GenMMImplXMIReaderSAX2;
import ru.jallezo.mdf.generator.impl.GenMMImplXMIWriterSAX2;
import ru.jallezo.mdf.generator.jmi.GenMMAssociation;
import ru.jallezo.mdf.generator.jmi.GenMMClassProxy;
import ru.jallezo.mdf.generator.jmi.GenMMEnum;
import ru.jallezo.mdf.generator.jmi.GenMMImplEnum;
import ru.jallezo.mdf.generator.jmi.GenMMMofContainer;
import ru.jallezo.mdf.generator.jmi.GenMMObject;
import ru.jallezo.mdf.generator.jmi.GenMMPackage;
import ru.jallezo.mdf.generator.jmi.GenMMStruct;
import ru.jallezo.mdf.generator.jmi.GenTagInterface;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.XMI11MOF13ReaderDOM;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/**
 * Holds all state for one generation run; constructing an instance performs the complete run, from
 * reading the config to writing the files.
 */
public class GenMM {

	/**
	 * Import elements found anywhere in the package tree; filled by collectPackage and returned by
	 * getAllImports.
	 */
	private final Set<Import> m_imports_set = new HashSet<>();

	public Set<MDFObject> getRoots() {
		return m_outermostPackage.getRoots();
	}

	/**
	 * Generator settings loaded from the config file; initialize reads the flags from it,
	 * preventGeneration reads per-package switches, and generators read it through getProperty.
	 */
	private final Properties config = new Properties();

	private boolean m_JMI_generate; // generate the JMI interfaces also for the javax.jmi packages
	private boolean m_impl_generate; // generate the implementation classes

	/**
	 * Records per class whether an implementation helper is needed. It is filled only for
	 * non-first supertypes in processClassSupertypes, and a class absent from the map counts as
	 * not needing one unless generateAllHelpers is set.
	 */
	private final Map<MofClass, Boolean> helperNeededByClass = new HashMap<>();

	private Set<MofContainer> allMofContainers = new HashSet<>();

	private Set<MofClass> allClasses = new HashSet<>();
	private Set allDataTypes = new HashSet<>();
	private Set allPrimitiveTypes = new HashSet();
	private Set<EnumerationType> allEnumerationTypes = new HashSet<>();
	private Set allStructureTypes = new HashSet();
	private Set allCollectionTypes = new HashSet();
	private Set allAliasTypes = new HashSet();
	/**
	 * Cache for hasTagOld: per tag, each element already looked up maps to its parsed boolean
	 * value, or to null when the element has no such tag.
	 */
	private Map<MDFTag, Map<ModelElement, Boolean>> oldTagCache = new HashMap<>();

	private Set<MofPackage> allPackages = new HashSet<>();
	private Set allAssociations = new HashSet();

	private JMIUtil _jmi = null;

  private static final String MOF_MODEL_PACKAGE_CLASS_NAME = "ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl";

  private static boolean jmiLibOption = false;

	/**
	 * Stores the flag in the static field before delegating to the one-argument overload.
	 */
	public static void doJMILib(Map<String, String> parameters, boolean jmiLibOption) throws Exception {
		GenMM.jmiLibOption = jmiLibOption;
		doJMILib(parameters);
	}

	/**
	 * Moves an existing build directory aside by appending an underscore and the current
	 * millisecond time, so "out" becomes "out_" plus the millis and generation starts in a fresh
	 * tree. If the rename fails, nothing is generated.
	 */
	public static void doJMILib(Map<String, String> parameters) throws Exception {
		String build_dir = "" + parameters.get("build.dir");

		// rename the build directory
		final File file = new File(build_dir);
		boolean success = true;
		if (file.exists()) {
			success = file.renameTo(new File(build_dir + "_" + System.currentTimeMillis()));
		}
		if (success) {
			new GenMM(parameters);
		} else {
			throw new GGenException("could not rename the build directory! " + build_dir);
		}
	}

	/**
	 * Maps build parameters onto initialize. The output directory is build.dir and gen.src.out.dir
	 * joined with no separator, so "build" plus "/src" gives "build/src". A missing string key
	 * becomes the text "null" through the "" + concatenation, and a missing boolean key reads as
	 * false.
	 */
	public GenMM(Map<String, String> parameters) throws GGenException {

		String build_dir = "" + parameters.get("build.dir");
		String model_file = "" + parameters.get("gen.metamodel.file");
		String output_dir = build_dir + parameters.get("gen.src.out.dir");
		String config_f = "" + parameters.get("gen.config.file");
		String mof_version = "" + parameters.get("gen.mof.version");
		boolean associationMetaAccess = Boolean.valueOf(parameters.get("gen.mof.associationMetaAccess"));
		boolean authorityCheckOptionFromBuild = Boolean.valueOf(parameters.get("gen.mof.authorityCheck"));
		boolean isAuthorityCheckEnabled = Boolean.valueOf(parameters.get("gen.mof.authorityCheckEnabled"));
		boolean containerSupport = Boolean.valueOf(parameters.get("gen.mof.containerSupport"));
		boolean isContainerSupportEnabled = Boolean.valueOf(parameters.get("gen.mof.containerSupportEnabled"));

		boolean implHierachieOption = Boolean.valueOf(parameters.get("gen.mof.implHierarchie"));

		initialize(model_file, output_dir, config_f, mof_version, containerSupport, implHierachieOption,
				associationMetaAccess, authorityCheckOptionFromBuild, isAuthorityCheckEnabled, isContainerSupportEnabled);
	}

	/**
	 * Runs a generation with every build-only option switched off.
	 */
	public GenMM(String m_file, String outp, String config_f, String mof_version) throws GGenException {
		initialize(m_file, outp, config_f, mof_version, false, false, false, false, false, false);
	}

	/**
	 * The order of steps matters. The config must load before its flags are read, and the model
	 * before JMIUtil is created over the outermost package. collectInformation must fill the
	 * element sets before the outermost package name is resolved and generate runs.
	 */
	private void initialize(String m_file, String outp, String config_f, String mof_version, boolean generateContainerSupport,
			boolean implHierachieOption, boolean associationMetaAccess, boolean authorityCheckOptionFromBuild,
			boolean isAuthorityCheckEnabled, boolean isContainerSupportEnabled) throws GGenException {

		Log.printInfoText("the output of the java files is at: {0}\n", outp);

		// initialize global variable in this class.
		m_modelFile = m_file;
		m_output_dir = outp;

		loadConfig(config_f);

		// Only the exact lowercase text "true" switches these on; any other value or a missing key
		// leaves them false.
		m_JMI_generate = "true".equals(config.getProperty("jmi_interfaces.generate")); // default -- false
		m_impl_generate = "true".equals(config.getProperty("impl.generate")); // default -- false

		m_business_hook_enabled = "true".equals(config.getProperty("generateBuisinessHook"));
		// The hook prefix is read only when business hooks are enabled, and a missing property
		// keeps "G".
		if (m_business_hook_enabled) {
			m_hook_prefix = config.getProperty("businessHookPrefix");
			if (m_hook_prefix == null) {
				m_hook_prefix = "G";
			}
		}
		m_simple_behavior_hook_enabled = "true".equals(config.getProperty("simpleBehaviorHook.generate"));
		m_generate_all_helpers = "true".equals(config.getProperty("generateAllHelpers"));

		readModel(mof_version);

		_jmi = new JMIUtil(m_outermostPackage, config, this);
		_jmi.setHookPrefix(m_hook_prefix);
		_jmi.setGenerateContainerSupport(generateContainerSupport);
		_jmi.setContainerSupportInOutermostEnabled(isContainerSupportEnabled);
		_jmi.setImplHierarchieEnabled(implHierachieOption);
		_jmi.setAssociationMetaAccess(associationMetaAccess);
		_jmi.setAuthorityCheck(authorityCheckOptionFromBuild);
		_jmi.setAuthorityCheckEnabled(isAuthorityCheckEnabled);

		collectInformation();

		_jmi.resolveOutermostPackageName();

		// Generated interfaces are placed under vellavex.mm when jmi.packagePrefix is not set.
		String javaPackages = config.getProperty("jmi.packagePrefix");
		if (javaPackages == null)
			javaPackages = "vellavex.mm";
		_jmi.setPackagePrefix(javaPackages);

		generate();
		if (_jmi.isAutoGeneratedPackagesUsed()) {
			Log.warning("some of the packagepaths were autogenerated!");
		}

		Log.printInfoText("generation of the JAVA files DONE.\n");
	}

	public Set<MofClass> getAllClasses() {
		return allClasses;
	}

	public Set<Tag> getAllTags() {
		return allTags;
	}

	public Set<MofPackage> getAllPackages() {
		return allPackages;
	}

	public Set getAllDataTypes() {
		return allDataTypes;
	}

	public Set getAllPrimitiveTypes() {
		return allPrimitiveTypes;
	}

	public Set getAllStructureTypes() {
		return allStructureTypes;
	}

	public Set<EnumerationType> getAllEnumerationTypes() {
		return allEnumerationTypes;
	}

	public Set getAllCollectionTypes() {
		return allCollectionTypes;
	}

	public Set getAllAliasTypes() {
		return allAliasTypes;
	}

	public Set getAllAssociations() {
		return allAssociations;
	}

	public Set<Import> getAllImports() {
		return m_imports_set;
	}

	/**
	 * Maps a dotted Java package onto nested directories under the output directory and creates
	 * them. For example, package "a.b" and name "X.java" give output/a/b/X.java. StringTokenizer
	 * skips empty tokens, so "a..b" yields the same path as "a.b".
	 */
	public File getFileName(String package_name, String name) {
		StringTokenizer st = new StringTokenizer(package_name, ".", false);
		File f = new File(m_output_dir);
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			f = new File(f, tok);
		}
		f.mkdirs();
		return new File(f, name);
	}

	public String getProperty(String property) {
		return config.getProperty(property);
	}

	/**
	 * Runs the generators in a fixed order: classes, MOF containers, packages, top-level
	 * enumerations, top-level structures, associations, enumerations and structures nested in
	 * classes, and finally the XMI writer and reader. Each generator is constructed only for its
	 * side effect of writing files.
	 */
	public void generate() throws GGenException {
		// Sets implementation generation on for this loop whatever impl.generate held;
		// processClassSupertypes has already run during collectInformation with the configured
		// value.
		m_impl_generate = true;

		try {
			for (MofClass mc : allClasses) {
				// Classes are filtered by their containing namespace, so a prevented package
				// suppresses every class in it.
				boolean preventGeneration = preventGeneration(mc.getContainer());
				if (!preventGeneration) {
					// Interfaces and class proxies for javax.jmi packages are skipped unless
					// jmi_interfaces.generate is set; the implementation classes below do not go
					// through this check.
					if (shouldGenerate(mc)) {
						new GenMMObject(this, mc, _jmi);
						if (VisibilityKindEnum.PUBLIC_VIS == mc.getVisibility()) {
							new GenMMClassProxy(this, mc, _jmi);
						}
					}
				}
				// The business hook takes precedence over the simple behavior hook when choosing
				// the implementation flags, so with both enabled the flags are true and false.
				// Both hook generators below still run.
				if (m_impl_generate && !preventGeneration) {
					if (m_business_hook_enabled) {
						new GenMMImplObject(this, mc, _jmi, true, false);
					} else if (m_simple_behavior_hook_enabled) {
						new GenMMImplObject(this, mc, _jmi, true, true);
					} else {
						new GenMMImplObject(this, mc, _jmi, false, false);
					}
					if (m_business_hook_enabled) {
						new GenMMBehaviorHook(this, mc, _jmi, false);
					}
					if (m_simple_behavior_hook_enabled) {
						new GenMMBehaviorHook(this, mc, _jmi, true);
					}
					if (needGenerateHelper(mc)) {
						new GenMMImplHelper(this, mc, _jmi);
					}
					if (VisibilityKindEnum.PUBLIC_VIS == mc.getVisibility()) {
						new GenMMImplClassProxy(this, mc, _jmi);
					}
				}
			}

			// Containers are generated without any prevention or package check.
			for (MofContainer container : allMofContainers) {
				new GenMMMofContainer(this, container, _jmi);
			}

			for (MofPackage mp : allPackages) {
				boolean preventGeneration = preventGeneration(mp);
				if (!preventGeneration) {
					if (shouldGenerate(mp)) {
						new GenMMPackage(this, mp, _jmi);
					}
				}
				if (!preventGeneration) {
					if (m_impl_generate) {
						new GenMMImplPackage(this, mp, _jmi);
					}
				}
				// The tag interface is written only for the outermost package, and only when its
				// resolved Java name differs from its model name.
				if (_jmi.isOutermostPackage(mp)) {
					if (!_jmi.getName(mp).equals(mp.getName())) {
						new GenTagInterface(this, allTags, mp, _jmi);
					}
				}
			}

			for (EnumerationType et : allEnumerationTypes) {
				boolean preventGeneration = preventGeneration(et.getContainer());
				if (!preventGeneration) {
					if (shouldGenerate(et)) {
						new GenMMEnum(this, et, _jmi);
					}
				}
				if (!preventGeneration) {
					if (m_impl_generate) {
						new GenMMImplEnum(this, et, _jmi);
					}
				}
			}

			for (StructureType st : (Set<StructureType>) allStructureTypes) {
				boolean preventGeneration = preventGeneration(st.getContainer());
				if (!preventGeneration) {
					if (shouldGenerate(st)) {
						new GenMMStruct(this, st, _jmi);
					}
				}
				if (!preventGeneration) {
					if (m_impl_generate) {
						new GenMMImplStruct(this, st, _jmi);
					}
				}
			}

			for (Association as : (Set<Association>) allAssociations) {
				boolean preventGeneration = preventGeneration(as.getContainer());
				// Association interfaces and implementations are written only when association
				// meta access was requested; otherwise the collected associations produce no
				// output.
				if (_jmi.isAssociationMetaAccess()) {
					if (!preventGeneration) {
						if (shouldGenerate(as)) {
							new GenMMAssociation(this, as, _jmi);
						}
					}
					if (!preventGeneration) {
						if (m_impl_generate) {
							new GenMMImplAssociation(this, as, _jmi);
						}
					}
				}
			}

			// Enumerations and structures declared inside a class are not in the top-level sets,
			// so they are found here. Their prevention check uses the class's container, and they
			// go to the same generators with an extra true argument.
			for (MofClass mc : allClasses) {
				for (Object c : mc.getContents()) {
					if (c instanceof EnumerationType) {
						EnumerationType et = (EnumerationType) c;
						boolean preventGeneration = preventGeneration(et.getContainer().getContainer());
						if (!preventGeneration) {
							if (shouldGenerate(et)) {
								new GenMMEnum(this, et, _jmi, true);
							}
						}
						if (!preventGeneration) {
							if (m_impl_generate) {
								new GenMMImplEnum(this, et, _jmi, true);
							}
						}
					} else if (c instanceof StructureType) {
						StructureType st = (StructureType) c;
						boolean preventGeneration = preventGeneration(st.getContainer().getContainer());
						if (!preventGeneration) {
							if (m_impl_generate) {
								new GenMMImplStruct(this, st, _jmi, true);
							}
						}
						if (!preventGeneration) {
							if (shouldGenerate(st)) {
								new GenMMStruct(this, st, _jmi, true);
							}
						}
					}
				}

			}

			// The XMI writer and reader run last, after every model element has been handled.
			if (m_impl_generate) {
				new GenMMImplXMIWriterSAX2(this, m_outermostPackage, _jmi);
				new GenMMImplXMIReaderSAX2(this, _jmi);
			}

		} catch (GGenException e1) {
			Log.logException("Error while generating MM", e1);
			throw e1;
		} catch (Exception e2) {
			e2.printStackTrace(System.out);
			throw new GGenException("can't generate:" + e2.toString(), e2);
		}

		// Errors recorded through addError do not stop the loops; they are reported together here
		// once everything else has run.
		if (_errors.size() > 0) {
			throw new GGenException("Multiples errors occured while generating MM:", _errors);
		}

	}

	/**
	 * Returns true when the config property "generate." plus the namespace's Java interface
	 * package is "false", for example generate.vellavex.mm.core=false. Otherwise the
	 * preventGeneration tag decides: Boolean.valueOf means only "true", in any letter case,
	 * prevents generation, and a missing tag allows it.
	 */
	public boolean preventGeneration(Namespace namespace) {

		final String prop = config.getProperty("generate." + _jmi.javaInterfacePackage(namespace));
		if ("false".equals(prop)) {
			return true;
		}

		final String prevent_generate = _jmi.tagValue(namespace, "preventGeneration");
		if (prevent_generate == null) {
			return false;
		} else {
			return Boolean.valueOf(prevent_generate);
		}
	}

	/**
	 * With jmi_interfaces.generate on, every element passes. Otherwise only elements whose Java
	 * package does not start with "javax.jmi." pass. Classes and associations use their
	 * container's package, packages use their own, and data types use the result of typeDataType.
	 */
	private boolean shouldGenerate(ModelElement element) {
		if (m_JMI_generate) {
			return true;
		}

		String package_name = null;
		if (element instanceof MofClass) {
			package_name = _jmi.javaInterfacePackage(element.getContainer());
		} else if (element instanceof MofPackage) {
			package_name = _jmi.javaInterfacePackage((MofPackage) element);
		} else if (element instanceof DataType) {
			package_name = _jmi.typeDataType((DataType) element);
		} else if (element instanceof Association) {
			package_name = _jmi.javaInterfacePackage(element.getContainer());
		}

		return !(package_name.startsWith("javax.jmi."));
	}

	/**
	 * Returns true for every class when generateAllHelpers is set; otherwise only a class whose
	 * recorded needsHelper result is true.
	 */
	public boolean needGenerateHelper(MofClass mc) {

		if (m_generate_all_helpers) {
			return true;
		}

		return Boolean.TRUE.equals(helperNeededByClass.get(mc));
	}

	/**
	 * Treats each outermost root as a package. A root that is not a MofPackage is logged with its
	 * XMI id and skipped; the others and everything below them are collected.
	 */
	public void collectInformation() {
		Set mp_set = m_outermostPackage.getRoots();
		for (Object o : mp_set) {
			try {
				MofPackage mp = (MofPackage) o;
				collectPackage(mp);
				allPackages.add(mp);
			} catch (ClassCastException e) {
				Log.errorMessage("ClassCastException for object with the XMI-Id " + ((MDFObject) o).getXMIID());
			}
		}
	}

	/**
	 * Sorts a package's contents into the per-kind sets and recurses into nested packages. The
	 * instanceof chain stops at the first matching kind, so an element matching several interfaces
	 * is recorded only once, under the earliest. An exception ends the walk of this package's
	 * remaining contents and is recorded with addError, which makes generate fail at its end.
	 */
	private void collectPackage(MofPackage mp) {
		try {
			for (Object o : mp.getContents()) {
				if (o instanceof Import) {
					m_imports_set.add((Import) o);
				} else if (o instanceof EnumerationType) {
					registerEnumerationType((EnumerationType) o);
					allEnumerationTypes.add((EnumerationType) o);
				} else if (o instanceof StructureType) {
					registerStructureType((StructureType) o);
					allStructureTypes.add(o);
				} else if (o instanceof MofClass) {
					MofClass mc = (MofClass) o;
					registerClass(mc);
					processClassSupertypes(mc);
					allClasses.add(mc);
				} else if (o instanceof Association) {
					registerAssociation((Association) o);
					allAssociations.add(o);
				} else if (o instanceof MofPackage) {
					processPackage((MofPackage) o);
					collectPackage((MofPackage) o);
					allPackages.add((MofPackage) o);
				} else if (o instanceof Tag) {
					allTags.add((Tag) o);
				} else if (o instanceof MofContainer) {
					allMofContainers.add((MofContainer) o);
				}
			}
		} catch (Exception e) {
			System.out.println("2 " + mp.getName());
			e.printStackTrace(System.out);
			addError("can't collect the package {0}: {1}", mp.getName(), e.toString());
		}
	}

	/**
	 * Fills four maps that mirror each other: class to the containers it can be root of, container
	 * to possible root classes, class to the containers it can live in, and container to possible
	 * classes. Classes flagged as attributes get no root containers.
	 */
	private void registerClass(MofClass mc) {
		final Collection mofContainers = mc.isAttribute() ? Collections.EMPTY_SET : findAllContainersForRoot(mc);
		rootClassesToContainers.put(mc, mofContainers);
		for (Iterator itr = mofContainers.iterator(); itr.hasNext();) {
			MofContainer container = (MofContainer) itr.next();
			Collection classes = containerToPossibleRootClasses.get(container);
			if (classes == null) {
				classes = new HashSet();
				containerToPossibleRootClasses.put(container, classes);
			}
			classes.add(mc);
		}

		final Collection containers = findPossibleMofContainer(mc);
		classToPossibleContainers.put(mc, containers);
		for (Iterator itr = containers.iterator(); itr.hasNext();) {
			MofContainer container = (MofContainer) itr.next();
			Collection classes = containerToPossibleClasses.get(container);
			if (classes == null) {
				classes = new HashSet();
				containerToPossibleClasses.put(container, classes);
			}
			classes.add(mc);
		}
	}

	/**
	 * Returns the class's own root container when it has one, and searches supertypes recursively
	 * only when it has none, so a class with its own root container does not inherit its
	 * supertypes'. For example, D with no root container that extends A (root of X) and B (root of
	 * Y) yields X and Y. The result is unmodifiable.
	 */
	public static final Collection<MofContainer> findAllContainersForRoot(MofClass mc) {
		Collection<MofContainer> all = new HashSet();
		MofContainer roc = mc.getMofContainerOfRoot();
		if (null == roc) { // if a class is not root of a mofcontainer look up among
							// superclasses
			Iterator<MofClass> itr = mc.getSupertypes().iterator();
			while (itr.hasNext()) {
				MofClass supM = itr.next();
				all.addAll(findAllContainersForRoot(supM));
			}
		} else {
			all.add(roc);
		}
		// if a class has been found in multiple mofcontainer-hierarchies (or there
		// are multiple
		// mofcontainers for a single class in the
		// definition, we return them all here.
		return Collections.unmodifiableCollection(all);
	}

	/**
	 * Unlike findAllContainersForRoot, always takes the union of the class's listed containers,
	 * its root container and those of all supertypes recursively. A null container list counts as
	 * empty.
	 */
	public static final Collection<MofContainer> findPossibleMofContainer(MofClass mc) {
		Collection<MofContainer> all = new HashSet();
		List l = mc.getMofContainer();
		if (null != l) {
			all.addAll(l);
		}

		MofContainer roc = mc.getMofContainerOfRoot();
		if (null != roc) {
			all.add(roc);
		}

		Iterator<MofClass> itr = mc.getSupertypes().iterator();

		while (itr.hasNext()) {
			MofClass supM = itr.next();
			all.addAll(findPossibleMofContainer(supM));
		}
		return Collections.unmodifiableCollection(all);
	}

	private void registerDataType(DataType dt) {

	}

	private void registerEnumerationType(EnumerationType et) {

	}

	private void registerStructureType(StructureType st) {

	}

	/**
	 * Runs the helper analysis only when implementation generation is configured and the class has
	 * more than one direct supertype. Take D extends A and B, where A and B both extend C. The
	 * first supertype's ancestors are C; the others are B and C; removing C leaves B, so B gets a
	 * helper entry.
	 */
	private void processClassSupertypes(MofClass mc) {
		if (m_impl_generate) {
			List supertypes = mc.getSupertypes();
			if (supertypes.size() > 1) {
				// Bu Mantik: eger class birden fazla supertype a sahip ise,
				// o supertype lardan bazlari, digerlerin altinda da olabilir.
				// ornegin:
				// A ve B nin ortak atasi C olsun. o zaman D de hem A ve hem de B'nin
				// altina dusuyor.
				// bu da demektir ki, D, java ya inarken bir class'a indirgenir, o da
				// A veya B dir.

				// ilk supertype'in tum supertypelari
				Set firstSupertypeAncestors = new HashSet();
				// diger supertypelar ve onlarin supertypelari
				final Set otherSupertypes = new HashSet();
				Iterator it = supertypes.iterator();
				getAllSupertypes((MofClass) it.next(), firstSupertypeAncestors);
				while (it.hasNext()) {
					final MofClass next_super = (MofClass) it.next();
					otherSupertypes.add(next_super);
					getAllSupertypes(next_super, otherSupertypes);
				}

				// simdi tum supertypes lari bulduk. Ama, istedigimiz, C seviyesindeki
				// typeleri degil.
				// iste burada, A ve B nin supertypeleri degil de, kendilerini ariyoruz
				otherSupertypes.removeAll(firstSupertypeAncestors);
				// Classes already in the helper map keep their first result and are not evaluated
				// again.
				otherSupertypes.removeAll(helperNeededByClass.keySet());

				for (Iterator itr = otherSupertypes.iterator(); itr.hasNext();) {
					MofClass supertype = (MofClass) itr.next();
					System.out.println("-- helper: " + _jmi.getName(supertype));
					helperNeededByClass.put(supertype, GenMMImplHelper.needsHelper(this, supertype));
				}
			}
		}

		// Tags nested in a class's contents are added to allTags, which otherwise receives only
		// package-level tags.
		for (Object c : mc.getContents()) {
			if (c instanceof Tag) {
				allTags.add((Tag) c);
			}
		}

	}

	private void registerAssociation(Association as) {

	}

	private void processPackage(MofPackage mp) {

	}

	/**
	 * Runtime exceptions pass through unchanged; any checked failure, such as a missing file,
	 * becomes a GGenException naming the file.
	 */
	private void loadConfig(String config_f) throws GGenException {
		try (FileInputStream in = new FileInputStream(config_f)) {
			config.load(in);
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			throw new GGenException("Map file for the names; config file not there. file:" + config_f, e);
		}
	}

	/**
	 * Creates the MOF model package by reflection from its class name, then fills it from the
	 * model file according to the version. "mof14" or "1.4" reads the file as XMI 1.1 into the
	 * ModelPackage extent. "mof13" or "1.3" goes through the DOM converter, which stays in a field
	 * for getConverter. Any other value, including null, throws.
	 */
	private void readModel(String mof_version) throws GGenException {
		try {
			m_outermostPackage = (MDFOutermostPackage) Class.forName(MOF_MODEL_PACKAGE_CLASS_NAME).newInstance();
			if ("mof14".equals(mof_version) || "1.4".equals(mof_version)) {

        try (FileInputStream fi = new FileInputStream(new File(m_modelFile))) {
				m_outermostPackage.getXMIReader("1.1").read(fi, (RefPackage) m_outermostPackage.getMetaObject(ModelPackage.class));
        }
			}
			else if ("mof13".equals(mof_version) || "1.3".equals(mof_version)) {
				converter = new XMI11MOF13ReaderDOM();
				System.out.println("modelFile is " + m_modelFile);
				converter.read((MOFModelPackageImpl) m_outermostPackage, m_modelFile);
				System.out.println("model " + '\"' + m_modelFile + '\"' + " is converted");
			} else {
				throw new GGenException("the XMI model version is not supported (should be: mof14, mof13). Version is:" + mof_version);
			}
		} catch (GGenException gE) {
			throw gE;
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			throw new GGenException("can't read the MOF model", e);
		}
	}

	/**
	 * Adds every transitive supertype but not the class itself, depth first; the set keeps a
	 * shared ancestor once, though it is visited on each path that reaches it.
	 */
	public static void getAllSupertypes(MofClass mclass, Set<MofClass> set) {
		Iterator i = mclass.getSupertypes().iterator();
		while (i.hasNext()) {
			MofClass super_class = (MofClass) i.next();
			set.add(super_class);
			getAllSupertypes(super_class, set);
		}
	}

	/**
	 * Parses -model, -d, -config and -version pairs. Each option is accepted once and needs a
	 * following value, otherwise usage throws. Options not given stay null and reach the
	 * constructor that way. A GGenException is printed; runtime exceptions are printed and
	 * rethrown.
	 */
	public static void main(String[] args) {
		try {
			String model_file = null;
			String output_dir = null;
			String config_f = null;
			String mof_version = null;
			int len = args.length;
			for (int i = 0; i < len; ++i) {
				if ("-model".equals(args[i])) {
					if (model_file == null && (i + 1) < len) model_file = args[++i];
					else
						usage();
				}
				if ("-d".equals(args[i])) {
					if (output_dir == null && (i + 1) < len) output_dir = args[++i];
					else
						usage();
				}
				if ("-config".equals(args[i])) {
					if (config_f == null && (i + 1) < len) config_f = args[++i];
					else
						usage();
				}
				if ("-version".equals(args[i])) {
					if (mof_version == null && (i + 1) < len) mof_version = args[++i];
					else
						usage();
				}
			}
			new GenMM(model_file, output_dir, config_f, mof_version);
		} catch (RuntimeException e2) {
			e2.printStackTrace(System.out);
			throw e2;
		} catch (GGenException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the help and always throws, so no caller continues after it.
	 */
	public static void usage() {
		System.out.println("GenMM: Jallezo Metadata Framework generator");
		System.out.println("usage:");
		System.out.println("GenMM -model <model file> -d <output directory> -config <config file>");
		System.out.println(" <model file> - file that contain metamodel which will be used for generation");
		System.out.println(" <output directory> - directory where files will be put");
		System.out.println(" <config file> - configuration file that tailorgeneration process");
		throw new RuntimeException("command line is incorrect");
	}

	private String m_modelFile;
	private String m_output_dir;
	private HashSet<Tag> allTags = new HashSet<>();

	private String m_hook_prefix = "G";
	private boolean m_business_hook_enabled = false;
	private boolean m_simple_behavior_hook_enabled = false;
	private boolean m_generate_all_helpers = false;

	private MDFOutermostPackage m_outermostPackage;
	private XMI11MOF13ReaderDOM converter;

	public XMI11MOF13ReaderDOM getConverter() {
		return converter;
	}

	// Business Roots
	// map of (root classes mapping to the mofcontainers.) - root classes have no
	// container.
	private Map<MofClass, Collection<MofContainer>> rootClassesToContainers = new HashMap<>();

	// for every mofcontainer a list of classes which are the roots of the
	// containers.
	private Map<MofContainer, Collection<MofClass>> containerToPossibleRootClasses = new HashMap<>();

	// map of class mapping to containers.
	private Map<MofClass, Collection<MofContainer>> classToPossibleContainers = new HashMap<>();

	// for every mofcontainer a list of objects which are contained by that
	// containers.
	private Map<MofContainer, Collection<MofClass>> containerToPossibleClasses = new HashMap<>();

	public Set<MofContainer> getAllMofContainers() {
		return allMofContainers;
	}

	public Map<MofClass, Collection<MofContainer>> getRootClassesToContainers() {
		return rootClassesToContainers;
	}

	public Map<MofContainer, Collection<MofClass>> getContainerToPossibleRootClasses() {
		return containerToPossibleRootClasses;
	}

	public Map<MofClass, Collection<MofContainer>> getClassToPossibleContainers() {
		return classToPossibleContainers;
	}

	public Map<MofContainer, Collection<MofClass>> getContainerToPossibleClasses() {
		return containerToPossibleClasses;
	}

	/**
	 * Returns the first direct supertype, in supertype order, that is a MofFile, or null when
	 * there is none; deeper ancestors are not searched.
	 */
	public static MofFile getAnyFileSuperType(MofFile c) {
		Collection<MofClass> superClasses = c.getSupertypes();
		if (superClasses.isEmpty())
			return null;
		else
			for (MofClass mofClass : superClasses) {
				if (mofClass instanceof MofFile) {
					return (MofFile) mofClass;
				}
			}
		return null;
	}

	/**
	 * Without a value, returns true when the element has the tag; with one value, returns true
	 * only when the parsed value equals it. The first lookup for an element scans only its own
	 * tags and takes the first with a matching id. That tag must have exactly one value, which is
	 * parsed with Boolean.valueOf and cached. A missing tag caches null, so later calls return
	 * false without scanning.
	 */
	public boolean hasTagOld(ModelElement me, MDFTag tag_id, boolean... boolValues) {
		boolean hasTag = false;
		Assert.isTrue(boolValues.length < 2, "There can be a maximum of one value, currently only boolean values are supported");

		Map<ModelElement, Boolean> classMap = oldTagCache.get(tag_id);
		if (classMap == null) {
			classMap = new HashMap<>();
			oldTagCache.put(tag_id, classMap);
		}

		if (classMap.containsKey(me)) {
			Boolean mapValue = classMap.get(me);
			if (mapValue != null) {
				if (boolValues.length > 0) { // compare the value
					if (boolValues[0] == mapValue.booleanValue()) {
						hasTag = true;
					}
				} else {
					hasTag = true;
				}
			}
		} else {
			boolean found = false;
			for (Object o : me.getTag()) {
				Tag t = (Tag) o;
				if (tag_id.getTagName().equals(t.getTagId())) {
					found = true;
					List values = t.getValues();
					Assert.isTrue(values.size() == 1);
					boolean mapValue = Boolean.valueOf((String) values.get(0)).booleanValue();
					classMap.put(me, mapValue);
					if (boolValues.length > 0) { // compare the value
						if (boolValues[0] == mapValue) {
							hasTag = true;
						}
					} else {
						hasTag = true;
					}
					break;
				}
			}
			if (!found) {
				classMap.put(me, null);
			}
		}

		return hasTag;
	}

	/**
	 * Cache for getTags, keyed by element; each entry holds the element's own tags plus the ones
	 * it inherits.
	 */
	Map<ModelElement, Map<MDFTag, Tag>> tagsByElement = new HashMap<>();

	/**
	 * Turns the boolean into the single expected value "true" or "false", so the tag matches only
	 * when its value list is exactly that one string.
	 */
	public boolean hasTag(ModelElement me, MDFTag tag_id, boolean booleanValue) {
		return hasTag(me, tag_id, booleanValue ? new String[] { "true" } : new String[] { "false" });
	}

	/**
	 * Without values, returns true when the element carries the tag directly or through a
	 * supertype. With values, the tag's whole value list must equal them in order: "a","b" matches
	 * a list of a and b, but not one of a alone or of b then a.
	 */
	public boolean hasTag(ModelElement me, MDFTag tag_id, String... stringValues) {

		// An association end named diRepresentation answers true for this tag before any lookup,
		// whatever values were asked for.
		if (MDFTag.IGNORE_LOCK_STATE_FOR_REMOVE.equals(tag_id)) {
			// lets the diRepresentation be always removable -- even if the
			// composite is locked.
			if (me instanceof AssociationEnd) {
				if (me.getName().equals("diRepresentation"))
					return true;
			}
		}

		final Tag tag = getTag(me, tag_id);
		if (tag != null) {
			if (stringValues == null || stringValues.length == 0) {
				return true;
			}
			final List tagValues = tag.getValues();
			if (tagValues != null) {
				return Arrays.equals(stringValues, tagValues.toArray());
			}
		}
		return false;
	}

	public Tag getTag(ModelElement me, MDFTag tag_id) {
		return getTags(me).get(tag_id);
	}

	/**
	 * Builds and caches a map from MDFTag to Tag. Among the element's own tags the first one per
	 * id wins, and ids unknown to MDFTag are logged and skipped. For classes, each supertype's map
	 * is computed recursively and its entries are added only for ids not yet present. So own tags
	 * override inherited ones, and earlier supertypes override later ones. The map is cached
	 * before it is filled.
	 */
	public Map<MDFTag, Tag> getTags(ModelElement me) {
		Map<MDFTag, Tag> tagsOnElement = tagsByElement.get(me);
		if (tagsOnElement == null) {
			tagsOnElement = new HashMap<>();
			tagsByElement.put(me, tagsOnElement);

			for (Object object : me.getTag()) {
				if (object instanceof Tag) {
					final Tag t = (Tag) object;
					try {
						final MDFTag tag = MDFTag.valueOfTagId(t.getTagId());
						if (!tagsOnElement.containsKey(tag)) {
							tagsOnElement.put(tag, t);
						}
					} catch (IllegalArgumentException iae) {
						Log.warning("MDFTag has no entry for this tag id: {0}", t.getTagId());
					}
				}
			}
			// check the supertypes
			if (me instanceof MofClass) {
				for (MofClass mof : (Collection<MofClass>) ((MofClass) me).getSupertypes()) {
					Map<MDFTag, Tag> supertags = getTags(mof);
					for (Map.Entry<MDFTag, Tag> entry : supertags.entrySet()) {
						if (!tagsOnElement.containsKey(entry.getKey())) {
							tagsOnElement.put(entry.getKey(), entry.getValue());
						}
					}
				}
			}
		}
		return tagsOnElement;
	}

	/**
	 * Message and arguments of every error reported through addError; a non-empty list makes
	 * generate throw once at its end.
	 */
	private List<Pair<String, Object[]>> _errors = new ArrayList<>();

	/**
	 * Logs at once and keeps the entry, so reporting an error never stops the current walk.
	 */
	public void addError(String message, Object... objects) {
		Log.errorMessage(message, objects);
		_errors.add(new Pair<>(message, objects));
	}
}
