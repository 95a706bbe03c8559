/*
 * Tests that a reusable container type keeps its instances in step: value changes, new links,
 * unlinks and deletions in instance one are replayed on the matching elements of instance two.
 * Replay stops while sync is disabled and after two is removed from the type, and a refused write
 * in two makes the change in one fail. Setup runs in two stages: generate() builds and compiles
 * the variant and reads the metamodel once, then twoInstances() creates a fresh package, the
 * project with two items, and a clone of it filled into a second instance before each test. copy()
 * pairs each element of one with the element of two that has the same type UUID. Revision
 * branches, morphing and the container lookup helpers are also checked.
 */
package vellavex.core.mm.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import almeRel.ContainerLookup;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GeneratedVariant;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vellavex.mdf.util.UUIDFactory;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.MDFModelBridge;
import vellavex.utilities.concurrent.ICallable;

/**
 * A project unit of the container-support variant with the project p and the items first and second in its
 * instance one, and a second instance two of its type holding a copy of p.
 */
class ContainerTypeTest {

	/**
	 * Static, so one directory serves the whole class; the generated sources and classes are
	 * written here once.
	 */
	@TempDir
	static Path tmp;

	/**
	 * Loads the compiled generated classes, so the package class is only reached by name and
	 * reflection.
	 */
	private static ClassLoader loader;

	/**
	 * Read once and set on every fresh package, so all tests share one metamodel object.
	 */
	private static MOFModelPackageImpl mof;

	private MDFOutermostPackageImpl pkg;

	private MDFObject project, first, second;

	private MContainerType<MDFObject> type;

	private MContainerInstance<MDFObject> one, two;

	@BeforeAll
	static void generate() throws Exception {
		// Must run before any test's setup, which loads the package class through this loader.
		loader = GeneratedVariant.generateAndCompile(tmp.toFile());
		mof = new MOFModelPackageImpl();
		((XMI11ReaderSAX2) mof.getXMIReader("1.1")).read(mof, "src/test/resources/metamodel/test14.xmi");
	}

	@SuppressWarnings("unchecked")
	@BeforeEach
	void twoInstances() throws Exception {
		// The (Object) cast passes null as the single constructor argument; without it newInstance
		// would receive a null varargs array.
		pkg = (MDFOutermostPackageImpl) loader.loadClass("test.mmv.impl.tracker.TrackerPackageImpl").getConstructor(MDFOutermostPackageImpl.class)
				.newInstance((Object) null);
		pkg.setMetaModel(mof);
		// The bridge is not kept in a field; only its construction with pkg is used.
		new MDFModelBridge(new MetamodelIdentifier("Tracker", "1.0"), pkg);
		// Turned on before the project and items are created.
		pkg.setResuableContainerSupport(true);
		project = create("Project");
		first = create("Item");
		second = create("Item");
		// Order matters: the items of two's root are expected as copy(first), then copy(second).
		values(project, "items").add(first);
		values(project, "items").add(second);
		// Unchecked cast, which is why the method carries @SuppressWarnings.
		one = (MContainerInstance<MDFObject>) project.mdfGetMDFContainer();
		type = one.mdfGetContainerType();
		// a reuse of the project: a new instance of its type, filled the way the type clones into a container
		two = type.mdfNewInstance();
		// Set before the root is filled; element UUIDs in two start with this UUID, e.g.
		// copy(first) becomes two's UUID + "$0$" + first's type UUID.
		two.setUUID(UUIDFactory.createUUID());
		// The clone targets two and pkg, so its elements belong to two and copy() can find them by
		// type UUID.
		two.mdfSetRoot(((MDFObjectImpl) project).mdfClone(true, true, true, false, true, (String) null, null, two, pkg));
	}

	private MDFObject create(String metaClass) throws Exception {
		// Reflection because the package class is unknown at compile time: "Item" calls
		// pkg.getItem() for the class proxy, then createItem() on it.
		Object proxy = pkg.getClass().getMethod("get" + metaClass).invoke(pkg);
		return (MDFObject) proxy.getClass().getMethod("create" + metaClass).invoke(proxy);
	}

	@SuppressWarnings("unchecked")
	private static Collection<MDFObject> values(MDFObject object, String role) {
		return (Collection<MDFObject>) object.mdfGetValue(role);
	}

	private MDFObject copy(MDFObject object) {
		return two.mdfGetElementByTypeUUID(object.mdfGetTypeUUID());
	}

	@Test
	void changesInOneInstanceAreReplayedInTheOther() throws Exception {
		// Compared as sets, so the order in which the type lists its instances does not matter.
		assertEquals(Set.of(one, two), new HashSet<Object>(type.mdfGetInstances()));
		MDFObject secondCopy = copy(second);
		assertEquals(List.of(copy(first), secondCopy), values(two.mdfGetRoot(), "items"));

		first.mdfSetValue("count", 7);
		assertEquals(7, copy(first).mdfGetValue("count"));

		// A new attachment has no copy in two until it is linked below first.
		MDFObject attachment = create("Attachment");
		values(first, "attachments").add(attachment);
		MDFObject attachmentCopy = copy(attachment);
		assertEquals(List.of(attachmentCopy), List.copyOf(values(copy(first), "attachments")));
		// The replayed link creates the copy inside two, not inside one.
		assertSame(two, attachmentCopy.mdfGetMDFContainer());

		second.mdfDeleteInContext();
		assertTrue(secondCopy.refIsRemoved());
		assertEquals(List.of(copy(first)), values(two.mdfGetRoot(), "items"));
	}

	@Test
	void unlinkIsReplayedAndDisabledSyncOrARemovedInstanceStaysUntouched() throws Exception {
		MDFObject attachment = create("Attachment");
		values(first, "attachments").add(attachment);
		MDFObject attachmentCopy = copy(attachment);
		// Unlinking after the copy exists removes that copy and leaves copy(first) with no
		// attachments.
		values(first, "attachments").remove(attachment);
		assertTrue(attachmentCopy.refIsRemoved());
		assertTrue(values(copy(first), "attachments").isEmpty());

		MDFObject secondCopy = copy(second);
		// Inside this call neither the count nor the deletion reaches two.
		pkg.runDisabledSyncContainers(new ICallable<Void, RuntimeException>() {
			public Void call() {
				first.mdfSetValue("count", 3);
				second.mdfDeleteInContext();
				return null;
			}
		});
		// Still 0 because copy(first) received no count in this test.
		assertEquals(0, copy(first).mdfGetValue("count"));
		assertFalse(secondCopy.refIsRemoved());

		// True only the first time; the second call finds two already removed.
		assertTrue(((MContainerTypeImpl<MDFObject>) type).mdfRemoveInstance(two));
		assertFalse(((MContainerTypeImpl<MDFObject>) type).mdfRemoveInstance(two));
		// With two detached from the type, this change is no longer replayed.
		first.mdfSetValue("count", 4);
		assertEquals(0, copy(first).mdfGetValue("count"));
	}

	@Test
	void refusedChangeInAnotherInstanceFailsTheSync() {
		((MDFObjectImpl) two.mdfGetRoot()).setCheckoutStatus(false);
		pkg.setCheckAccess(true);
		assertThrows(GIllegalModelAccessException.class, () -> first.mdfSetValue("count", 5));
		assertEquals(0, copy(first).mdfGetValue("count"));
	}

	@Test
	void newRevisionBranchAndMorphRenameTheElementsOfAllInstances() {
		String objectUUID = type.mdfGetObjectUUID();
		// The branch UUID is the object UUID + "@" + revision + "#" + branch, e.g. "T" gives
		// "T@2#b"; the new type starts with no instances.
		MContainerType<MDFObject> next = type.mdfCreateNewRevisionBranch("2", "b");
		assertEquals(objectUUID + "@2#b", next.getUUID());
		assertTrue(next.mdfGetInstances().isEmpty());

		// True once; morphing again to the same revision and branch returns false.
		assertTrue(type.mdfMorphToRevisionBranch("2", "b", true));
		assertFalse(type.mdfMorphToRevisionBranch("2", "b", true));
		// The morphed type's UUID carries a trailing "!" and the package still finds it under that
		// new UUID.
		assertEquals(objectUUID + "@2#b!", type.getUUID());
		assertSame(type, pkg.getReusableContainerByUUID(type.getUUID()));
		// Element UUIDs in two are renamed too: two's UUID, "$0$", the type UUID, then "@2#b".
		String firstUUID = two.getUUID() + "$0$" + first.mdfGetTypeUUID() + "@2#b";
		assertEquals(firstUUID, copy(first).mdfGetUUID());
		assertSame(copy(first), pkg.getElementByUUID(firstUUID));
		first.mdfSetValue("count", 8);
		assertEquals(8, copy(first).mdfGetValue("count"));

		// With false the type keeps none of its instances; one and two move to a separate type
		// object that stays at revision "2", and the element UUIDs stay as before.
		assertTrue(type.mdfMorphToRevisionBranch("3", "b", false));
		assertTrue(type.mdfGetInstances().isEmpty());
		MContainerType<MDFObject> old = one.mdfGetContainerType();
		assertEquals(Set.of(one, two), new HashSet<Object>(old.mdfGetInstances()));
		assertEquals("2", old.mdfGetRevision());
		assertEquals(firstUUID, copy(first).mdfGetUUID());
	}

	@Test
	void containerLookups() throws Exception {
		// a reuse of the project below instance one: a container of its own, whose parent is one
		MDFObject sub = ((MDFObjectImpl) project).mdfCloneForReusage(one, null);
		MContainer<?> subContainer = sub.mdfGetMDFContainer();
		MDFObject onlyInSub = create("Item");
		values(sub, "items").add(onlyInSub);
		// Lookup is symmetric: sub's container lies below one, so one is found from either side,
		// while two shares no container with it and a null argument gives null.
		assertSame(one, ContainerLookup.findCommonContainer(subContainer, one));
		assertSame(one, ContainerLookup.findCommonContainer(one, subContainer));
		assertNull(ContainerLookup.findCommonContainer(subContainer, two));
		assertNull(ContainerLookup.findCommonContainer(one, null));
		Set<MDFObject> elements = new HashSet<MDFObject>();
		// Collects first and its copy in sub, but not the copy in two, which is not below one.
		ContainerLookup.collectTypeUUIDElements(one, first.mdfGetTypeUUID(), elements);
		assertEquals(Set.of(first, subContainer.mdfGetElementByTypeUUID(first.mdfGetTypeUUID())), elements);
		assertSame(first, MDFObjectUtil.findReuseInContainer(one, first));
		// onlyInSub is found from one through sub, but not from two.
		assertSame(onlyInSub, MDFObjectUtil.findReuseInContainer(one, onlyInSub));
		assertNull(MDFObjectUtil.findReuseInContainer(two, onlyInSub));

		MDFObject attachment = create("Attachment");
		values(first, "attachments").add(attachment);
		// The attachment sits under first, under project, so project is the nearest parent it
		// shares with second; first counts as its own parent against the attachment.
		assertSame(project, MDFObjectUtil.findNearestCommonParent(attachment, second));
		assertSame(first, MDFObjectUtil.findNearestCommonParent(first, attachment));
		// first and onlyInSub live in different containers, and no common parent is found.
		assertNull(MDFObjectUtil.findNearestCommonParent(first, onlyInSub));

		// Repeated calls with the same key return the same container object.
		assertSame(pkg.getOrCreateMDFContainer("C-9"), pkg.getOrCreateMDFContainer("C-9"));

		// Without the type flag the result is two's UUID + "$0$" + "x".
		assertEquals(two.getUUID() + "$0$x", MDFObjectUtil.composeUUID(two, false, "x"));
		type.mdfSetRevision("1");
		// With the flag and revision "1", "x" becomes "x@1!", matching the "!" suffix of a morphed
		// type UUID.
		assertEquals("x@1!", MDFObjectUtil.composeUUID(type, true, "x"));
	}
}
