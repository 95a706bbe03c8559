/*
 * Checks that the vellavex.mdf bundle starts under Equinox and that a repository finds its helpers
 * through OSGi services: NLS texts, invisible-artefact detectors, structured sync checkers, name
 * providers, metamodel factories for bridges, and a factory used while reading a serialized cache.
 * The framework is started once and shared; each test registers its services through register(),
 * which tags them with metamodel name "Tracker" and version "", and unregister() removes them
 * after the test. newExtent() reads the metamodel anew for each repository it makes.
 */
package vellavex.mdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import almeRel.NameProviderLookup;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.SerializationEnvironment;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import test.mm.impl.tracker.TrackerPackageImpl;
import test.mm.tracker.Category;
import test.mm.tracker.Item;
import test.mm.tracker.Project;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.util.IInvisibleArtifactDetector;
import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;
import vellavex.mmregistry.IMetamodelFactory;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;

/**
 * The OSGi host inside Equinox on the generated test metamodel. The services registered here
 * are the caller's side, registered for the metamodel Tracker (version "").
 */
class OSGiJobsTest {

	/**
	 * Static because Equinox.start() starts the framework only once and returns the same context
	 * on later calls.
	 */
	private static BundleContext ctx;

	/**
	 * Filled by register() and emptied through unregister after each test.
	 */
	private final List<ServiceRegistration<?>> registrations = new ArrayList<>();

	@BeforeAll
	static void startFramework() throws Exception {
		ctx = Equinox.start();
	}

	@AfterEach
	void unregister() {
		// The framework outlives each test, so services left registered would be seen by later
		// tests.
		registrations.forEach(ServiceRegistration::unregister);
	}

	private <S> void register(Class<S> type, S service) {
		// A Hashtable because registerService takes a Dictionary of properties.
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put(MetamodelIdentifier.NAME, "Tracker");
		properties.put(MetamodelIdentifier.VERSION, "");
		registrations.add(ctx.registerService(type, service, properties));
	}

	/**
	 * A new Tracker repository whose metamodel is read from the test metamodel.
	 */
	private static TrackerPackageImpl newExtent() {
		MOFModelPackageImpl mof = new MOFModelPackageImpl();
		((XMI11ReaderSAX2) mof.getXMIReader("1.1")).read(mof, "src/test/resources/metamodel/test14.xmi");
		// Constructed with no outer package; the metamodel is set right after.
		TrackerPackageImpl extent = new TrackerPackageImpl(null);
		extent.setMetaModel(mof);
		return extent;
	}

	@Test
	void frameworkStartsActivator() {
		// The activator's bundle is reached via getDefault(), and its ACTIVE state shows
		// Equinox.start installed and started target/classes.
		Bundle bundle = MDFActivator.getDefault().getBundle();
		assertEquals("vellavex.mdf", bundle.getSymbolicName());
		assertEquals(Bundle.ACTIVE, bundle.getState());
	}

	@Test
	void nlsNamesFromMetamodelBundle() {
		register(ResourceBundle.class, new ListResourceBundle() {
			@Override
			protected Object[][] getContents() {
				return new Object[][] { { "Item", "Aufgabe" }, { "Project", "Projekt" } };
			}
		});
		// additional texts take precedence over the bundle
		register(Map.class, Map.of("Project", "Vorhaben"));
		// NLS names are answered by the extent's metamodel from the registered bundle and map.
		MDFOutermostPackage meta = newExtent().getMetaModel();
		assertEquals("Aufgabe", meta.refNLSName("Item", "Item"));
		assertEquals("Vorhaben", meta.refNLSName("Project", "Project"));
		// A name found in neither source comes back wrapped in brackets.
		assertEquals("[Unknown]", meta.refNLSName("Unknown", "Unknown"));
	}

	@Test
	void detectorDecidesInvisibleArtefact() {
		TrackerPackageImpl extent = newExtent();
		MDFObject hidden = extent.create(Item.class);
		// Two detectors: one always says no, the other only for hidden, and one yes is enough to
		// make hidden invisible.
		register(IInvisibleArtifactDetector.class, artifact -> false);
		register(IInvisibleArtifactDetector.class, artifact -> artifact == hidden);
		assertTrue(extent.isInvisibleArtefact(hidden));
		assertFalse(extent.isInvisibleArtefact(extent.create(Item.class)));
	}

	@Test
	void structuredSyncCheckerGetsChangesWhenOperationFinishes() {
		List<Object> changes = new ArrayList<>();
		List<IMDFStructuredSyncCheckerArtifactSet> checked = new ArrayList<>();
		// Its identifier "sync" matches the last argument given to
		// registerStructuredSyncChangedArtifact below.
		register(IMDFStructuredSyncChecker.class, new IMDFStructuredSyncChecker() {
			@Override
			public String getStructuredSyncIdentifier() {
				return "sync";
			}

			@Override
			public IMDFStructuredSyncCheckerArtifactSet createArtifactSet() {
				// Each artifact set records its four arguments as one list in changes.
				return (artifact, property, value, basisName) -> changes.add(List.of(artifact, property, value, basisName));
			}

			@Override
			public void checkArtifactSet(IMDFStructuredSyncCheckerArtifactSet artifactSet) {
				checked.add(artifactSet);
			}
		});
		TrackerPackageImpl extent = newExtent();
		Item item = (Item) extent.create(Item.class);
		Category category = (Category) extent.create(Category.class);
		// Two nested starts; the change is registered inside the inner operation.
		extent.operationStarted();
		extent.operationStarted();
		extent.registerStructuredSyncChangedArtifact(item, Item.CATEGORIES, category, Category.CLASSIFIED_ITEMS, "sync");
		extent.operationFinished();
		// only the outermost operation's end checks
		assertTrue(checked.isEmpty());
		extent.operationFinished();
		// Exactly one artifact set is checked, holding the single recorded change.
		assertEquals(1, checked.size());
		assertEquals(List.of(List.of(item, Item.CATEGORIES, category, Category.CLASSIFIED_ITEMS)), changes);
	}

	@Test
	void nameProviderLookupFindsProviderForElement() {
		// Anonymous elements, so providers can match by identity.
		IM2MModelElement element = new IM2MModelElement() {
		};
		IMDFNameProvider other = candidate -> false;
		IMDFNameProvider provider = candidate -> candidate == element;
		register(IMDFNameProvider.class, other);
		register(IMDFNameProvider.class, provider);
		// The accepting provider wins even with a rejecting one registered; when none accepts, the
		// result is null.
		assertSame(provider, NameProviderLookup.findNameProvider(element));
		assertNull(NameProviderLookup.findNameProvider(new IM2MModelElement() {
		}));
		// The extent lists every registered provider, whatever they accept.
		assertEquals(Set.of(other, provider), newExtent().getMDFNameProviders());
	}

	@Test
	void bridgeForRegisteredMetamodelHasNewEmptyRepository() {
		List<TrackerPackageImpl> created = new ArrayList<>();
		// Records each extent the factory creates, to compare with the bridge's.
		register(IMetamodelFactory.class, () -> {
			TrackerPackageImpl extent = newExtent();
			created.add(extent);
			return extent;
		});
		// The lowercase name still matches the "Tracker" service; version "2.0" does not match ""
		// and gives null.
		IMDFModelBridge<?, ?, ?> bridge = BridgeFactoryHelper.createBridge(ctx, new MetamodelIdentifier("tracker", ""), false);
		assertSame(created.get(0), bridge.getGenericExtend());
		assertTrue(bridge.getGenericExtend().getRoots().isEmpty());
		assertNull(BridgeFactoryHelper.createBridge(ctx, new MetamodelIdentifier("Tracker", "2.0"), false));
	}

	@Test
	void serializedCacheRebuildsRepository(@TempDir Path dir) throws Exception {
		// A factory is registered before the cache is written and read back.
		register(IMetamodelFactory.class, OSGiJobsTest::newExtent);
		TrackerPackageImpl extent = newExtent();
		Project project = (Project) extent.create(Project.class);
		project.setName("tracker");
		Item item = (Item) extent.create(Item.class);
		item.setProject(project);
		File cache = dir.resolve("cache").toFile();
		extent.writeModel(cache, new SerializationEnvironment("model", false));
		MDFOutermostPackage read;
		// try-with-resources closes the stream once the repository is read.
		try (ObjectInputStream stream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(cache)))) {
			read = MDFOutermostPackageImpl.readFromSerializedCache(stream);
		}
		// Objects are matched by UUID; the name, the items link and the root count survive the
		// round trip.
		Project readProject = (Project) read.getElementByUUID(project.getUUID());
		assertEquals("tracker", readProject.getName());
		assertEquals(List.of(read.getElementByUUID(item.getUUID())), readProject.getItems());
		assertEquals(extent.getRoots().size(), read.getRoots().size());
	}
}
