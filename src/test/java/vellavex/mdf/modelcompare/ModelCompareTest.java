/*
 * Tests identity matching between two models: the chain built by the factory, blocks chained by
 * hand, and the pairwise checks of ModelCompareUtil. The helpers model and labels build throwaway
 * repositories on a metamodel read once before all tests. They return the objects in a fixed
 * order, so tests can pick them by index. match and calculate wrap one object together with both
 * models in an IdentityFunctionModelInfo and return its counterpart, or null if there is none.
 */
package vellavex.mdf.modelcompare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import test.mm.impl.tracker.TrackerPackageImpl;
import test.mm.tracker.Attachment;
import test.mm.tracker.Category;
import test.mm.tracker.Item;
import test.mm.tracker.Label;
import test.mm.tracker.Project;
import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;
import vellavex.mdf.modelcompare.helper.ModelCompareUtil;
import vellavex.mdf.modelcompare.module.AbstractIdentityFunctionBlock;
import vellavex.mdf.modelcompare.module.nameidentity.AliasNameBlock;
import vellavex.mdf.modelcompare.module.nameidentity.AttributeBlock;
import vellavex.mdf.modelcompare.module.nameidentity.NameBlock;
import vellavex.mdf.modelcompare.module.nameidentity.ParametrizedMetaClassNameBlock;

class ModelCompareTest {

	/**
	 * Read once before all tests and shared by every repository the helpers create.
	 */
	private static MOFModelPackageImpl mof;

	@BeforeAll
	static void readMetaModel() throws Exception {
		mof = new MOFModelPackageImpl();
		((XMI11ReaderSAX2) mof.getXMIReader("1.1")).read(mof, "src/test/resources/metamodel/test14.xmi");
	}

	/**
	 * A model: a project "p" holding items with the given names (and counts 5, 6, ...), and a
	 * category "a".
	 */
	private static MDFObject[] model(String... itemNames) {
		TrackerPackageImpl repository = new TrackerPackageImpl(null);
		repository.setMetaModel(mof);
		// Layout: index 0 is the project, 1 to n are the items in argument order, and n+1 is the
		// category; model("a", "b") gives project, a with count 5, b with count 6, and category a.
		MDFObject[] objects = new MDFObject[itemNames.length + 2];
		Project project = repository.getProject().createProject("p");
		objects[0] = project;
		for (int i = 0; i < itemNames.length; i++) {
			Item item = repository.getItem().createItem();
			item.setName(itemNames[i]);
			item.setCount(5 + i);
			project.getItems().add(item);
			objects[i + 1] = item;
		}
		objects[itemNames.length + 1] = repository.getCategory().createCategory("a");
		return objects;
	}

	/** Labels with the given titles, their context names. */
	private static MDFObject[] labels(String... titles) {
		TrackerPackageImpl repository = new TrackerPackageImpl(null);
		repository.setMetaModel(mof);
		MDFObject[] objects = new MDFObject[titles.length];
		for (int i = 0; i < titles.length; i++) {
			objects[i] = repository.getLabel().createLabel(titles[i], List.of(), List.of());
		}
		return objects;
	}

	private static MDFObject match(ICompareEnvironment env, MDFObject object, MDFObject[] model1, MDFObject[] model2) {
		return IdentityMatchProviderFactory.buildIdentityMatchProvider(env, object).getMatch(
				new IdentityFunctionModelInfo(object, Arrays.asList(model1), Arrays.asList(model2)));
	}

	private static MDFObject calculate(AbstractIdentityFunctionBlock chain, MDFObject object, MDFObject[] model1, MDFObject[] model2) {
		Collection<IIdentityFunctionMatch> matches = chain.calculateBlock(new IdentityFunctionModelInfo(object, Arrays.asList(model1),
				Arrays.asList(model2)));
		// A null collection means the block found no unique counterpart; otherwise exactly one
		// match is required.
		if (matches == null) {
			return null;
		}
		assertEquals(1, matches.size());
		return matches.iterator().next().getMatch();
	}

	@Test
	void factoryChainFindsTheCounterpartByMetaClassAndName() {
		MDFObject[] m1 = model("a", "b", "z");
		MDFObject[] m2 = model("b", "a");
		ICompareEnvironment env = ModelCompareUtil.getDefaultCompareEnvironment();
		// With m1 = project, a, b, z, category and m2 = project, b, a, category, item a (m1[1]) is
		// found at m2[2] and the category (m1[4]) at m2[3]; z (m1[3]) has no counterpart.
		assertSame(m2[2], match(env, m1[1], m1, m2));
		assertSame(m2[3], match(env, m1[4], m1, m2));
		// no counterpart
		assertNull(match(env, m1[3], m1, m2));
		// without the meta class item "a" and category "a" both match: ambiguous
		env.setIgnoreMetaClass(true);
		assertNull(match(env, m1[1], m1, m2));
	}

	@Test
	void blocksChainedByTheCaller() {
		// m2 holds a with count 5, a with count 6, b with count 7 and the category, so the name
		// alone leaves two candidates for m1[1], and the count of 5 picks m2[1].
		MDFObject[] m1 = model("a", "b");
		MDFObject[] m2 = model("a", "a", "b");
		ICompareEnvironment env = ModelCompareUtil.getDefaultCompareEnvironment();
		// two candidates by name, the attribute decides
		NameBlock byName = new NameBlock(env);
		byName.setNext(new AttributeBlock(env, Item.COUNT));
		assertNull(calculate(new NameBlock(env), m1[1], m1, m2));
		assertSame(m2[1], calculate(byName, m1[1], m1, m2));
		// an attribute the class does not have matches nothing
		assertNull(calculate(new AttributeBlock(env, "nope"), m1[2], m1, m2));
		// the reverse check fails: "a" of model 2 has two counterparts in model 1
		assertNull(calculate(new NameBlock(env), m2[1], m2, new MDFObject[] { m1[1], m1[2] }));

		// the meta class block only filters; a block after it decides
		ParametrizedMetaClassNameBlock items = new ParametrizedMetaClassNameBlock(env, Item.class);
		// The Item filter on its own returns null even with the single candidate b (m2[3]); with a
		// NameBlock chained after it, b is found, and a Category filter rejects the item.
		assertNull(calculate(items, m1[2], m1, new MDFObject[] { m2[3] }));
		items.setNext(new NameBlock(env));
		assertSame(m2[3], calculate(items, m1[2], m1, m2));
		assertNull(calculate(new ParametrizedMetaClassNameBlock(env, Category.class), m1[2], m1, m2));
	}

	@Test
	void aliasNameBlockMatchesByContextName() {
		MDFObject[] m1 = labels("x", "y");
		MDFObject[] m2 = labels("y", "x", "z");
		ICompareEnvironment env = ModelCompareUtil.getDefaultCompareEnvironment();
		// The labels are m1 = x, y and m2 = y, x, z, so x (m1[0]) matches m2[1], and z (m2[2]) has
		// no counterpart in m1.
		assertSame(m2[1], calculate(new AliasNameBlock(env), m1[0], m1, m2));
		assertNull(calculate(new AliasNameBlock(env), m2[2], m2, m1));
	}

	@Test
	void compareUtilChecksDecideAPair() {
		MDFObject[] m1 = model("a", "b");
		MDFObject[] m2 = model("a", "b");
		// Item a of the second model gets an attachment, so the checks below can compare an item
		// with an object held in a different role.
		Item item = (Item) m2[1];
		Attachment attachment = ((TrackerPackageImpl) item.mdfGetOutermostPackage()).getAttachment().createAttachment();
		item.getAttachments().add(attachment);

		// m2[3] is the category, so its meta class differs; the attachment sits in a different
		// composite role than an item.
		assertTrue(ModelCompareUtil.isEqualMetaClass(m1[1], m2[1]));
		assertFalse(ModelCompareUtil.isEqualMetaClass(m1[1], m2[3]));
		assertTrue(ModelCompareUtil.isEqualCompositeRole(m1[1], m2[1]));
		assertFalse(ModelCompareUtil.isEqualCompositeRole(m1[1], attachment));
		// m1[1] and m2[2] are items of a project in the same role, so their cardinality matches;
		// the attachment's relation does not.
		assertTrue(ModelCompareUtil.isEqualRelationCardinality(m1[1], m2[2]));
		assertFalse(ModelCompareUtil.isEqualRelationCardinality(m1[1], attachment));
		Label label = ((TrackerPackageImpl) item.mdfGetOutermostPackage()).getLabel().createLabel("l", List.of(), List.of());
		label.setProject((Project) m2[0]);
		assertTrue(ModelCompareUtil.isEqualRelationCardinality(m1[1], label), "items and labels of a project: both 0..-1, ordered, unique");
		((Category) m2[3]).setProject((Project) m2[0]); // the project has no Reference to its categories
		assertTrue(ModelCompareUtil.isEqualRelationCardinality(m2[3], label));
		// An item belongs to a to-many composite relation, so this check is false.
		assertFalse(ModelCompareUtil.isTo1CompositeRelation(m1[1]));
		// m1[1] and m2[1] are both the first item of their project; m2[2] is the second, so the
		// order differs.
		assertTrue(ModelCompareUtil.isEqualOrderInSameCompositeRole(m1[1], m2[1]));
		assertFalse(ModelCompareUtil.isEqualOrderInSameCompositeRole(m1[1], m2[2]));
	}
}
