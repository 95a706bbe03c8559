/*
 * Checks the metamodel code generator end to end. Each test runs GenMM over a small XMI metamodel
 * from the test resources, then inspects either the Java sources it writes or the error it raises.
 * The generate helper writes into a per-version subdirectory of the JUnit temporary directory, so
 * two runs in one test do not overwrite each other. It returns the files below test/mm keyed by
 * their slash-separated relative path. The last test builds and compiles a variant through
 * GeneratedVariant and loads a generated class from it.
 */
package ru.jallezo.mdf.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenMMTest {

	/**
	 * The path is relative, so these tests expect the project root as working directory.
	 */
	private static final String MM = "src/test/resources/metamodel/";

	@TempDir
	Path tmp;

	/** Runs GenMM.main and returns the generated files of package test.mm by path below it, with their text. */
	private Map<String, String> generate(String model, String version) throws IOException {
		// One output directory per version name, e.g. tmp/mof14, which lets the MOF 1.3 test
		// generate twice side by side.
		Path out = tmp.resolve(version);
		GenMM.main(new String[] { "-model", MM + model, "-d", out.toString(), "-config", MM + "gen.properties", "-version", version });
		// Only files below test/mm are collected; Files.walk throws if nothing was written there.
		Path root = out.resolve("test/mm");
		// A TreeMap keeps the paths sorted, so key sets and failure output come out in a fixed
		// order.
		Map<String, String> files = new TreeMap<String, String>();
		try (Stream<Path> paths = Files.walk(root)) {
			// Casting the method reference to Iterable lets a plain for loop consume the stream,
			// so the IOException of Files.readString propagates without a lambda wrapper.
			for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
				// The separator is normalised so keys such as impl/tracker/ItemImpl.java match on
				// every platform.
				files.put(root.relativize(p).toString().replace(File.separatorChar, '/'), Files.readString(p));
			}
		}
		return files;
	}

	@Test
	void mof14ModelGivesInterfacesImplementationsAndXmiClasses() throws Exception {
		Map<String, String> files = generate("test14.xmi", "mof14");
		// Each pair is a path below test/mm and a fragment its text must contain; the fragments
		// pin declarations and key members rather than whole files.
		String[][] expected = {
				{ "tracker/Item.java", "public interface Item extends test.mm.tracker.NamedElement" },
				{ "tracker/ItemClass.java", "public test.mm.tracker.Item createItem();" },
				{ "tracker/LabelClass.java", "public final java.lang.Long MAX_TAGS = java.lang.Long.valueOf(\"8\");" },
				{ "tracker/TrackerPackage.java", "public test.mm.tracker.ItemClass getItem();" },
				{ "tracker/PriorityEnum.java", "public enum PriorityEnum implements Priority" },
				{ "tracker/Point.java", "public interface Point extends javax.jmi.reflect.RefStruct" },
				{ "impl/tracker/ItemImpl.java", "public class ItemImpl extends ru.jallezo.mdf.impl.MDFObjectImpl implements test.mm.tracker.Item" },
				{ "impl/tracker/AttachmentImpl.java", "public class AttachmentImpl extends ru.jallezo.mdf.impl.MDFFileImpl2" },
				{ "impl/tracker/ItemClassImpl.java", "implements test.mm.tracker.ItemClass" },
				{ "impl/tracker/PointImpl.java", "implements test.mm.tracker.Point" },
				{ "impl/tracker/TrackerPackageImpl.java", "mdfSetMDFContainerKnowledge(\"ProjectUnit\", new test.mm.impl.tracker.ProjectUnitVersionObject(this));" },
				{ "impl/tracker/ProjectUnitVersionObject.java", "public class ProjectUnitVersionObject extends ru.jallezo.mdf.ext.MDFContainerKnowledge" },
				{ "impl/tracker/TrackerXMIWriterSAX2Impl.java", "public class TrackerXMIWriterSAX2Impl extends ru.jallezo.mdf.impl.XMI11WriterSAX2" },
				{ "impl/tracker/TrackerXMIReaderSAX2Impl.java", "public class TrackerXMIReaderSAX2Impl extends ru.jallezo.mdf.impl.XMI11ReaderSAX2" } };
		for (String[] file : expected) {
			// The message names the file, so a missing file is identified in the failure.
			assertTrue(files.containsKey(file[0]), file[0]);
			assertTrue(files.get(file[0]).contains(file[1]), file[0] + ": " + file[1]);
		}

		// a constant of three lines stays one string literal
		Path lines = tmp.resolve("lines14.xmi");
		// The XML character reference puts real line breaks into the constant's value after
		// parsing, so the generator must turn them into \n escapes inside one literal.
		Files.writeString(lines, Files.readString(Path.of(MM, "test14.xmi")).replace("value='hint'", "value='a&#10;b&#10;c'"));
		// A separate output directory keeps this run apart from the first one.
		GenMM.main(new String[] { "-model", lines.toString(), "-d", tmp.resolve("lines").toString(), "-config", MM + "gen.properties", "-version", "mof14" });
		assertTrue(Files.readString(tmp.resolve("lines/test/mm/tracker/LabelClass.java")).contains("HINT = \"a\\nb\\nc\";"));
	}

	@Test
	void untypedAttributeIsReported() throws Exception {
		String out = tmp.toString();
		// Constructing GenMM is already enough to raise the error for the untyped attribute.
		GGenException e = assertThrows(GGenException.class, () -> new GenMM(MM + "untyped14.xmi", out, MM + "gen.properties", "mof14"));
		assertTrue(e.getMessage().contains("Untyped Attribute size"), e.getMessage());
	}

	@Test
	void mof13ModelGivesSameClassesAndModelInfoOfFile() throws Exception {
		Map<String, String> mof13 = generate("test13.xmi", "mof13");
		Map<String, String> mof14 = generate("test14.xmi", "mof14");
		assertTrue(mof13.get("tracker/Item.java").contains("public java.lang.Boolean reschedule(java.lang.Integer days);"));
		// Both versions must produce exactly the same set of files.
		assertEquals(mof14.keySet(), mof13.keySet());
		for (String file : mof14.keySet()) {
			// Interface files must match byte for byte; implementation files may differ, and of
			// them only the outermost package's model name and version are checked.
			if (!file.startsWith("impl/")) {
				assertEquals(mof14.get(file), mof13.get(file), file);
			}
		}
		// All whitespace is stripped, so the check does not depend on how the generated method
		// bodies are formatted.
		String outermost = mof13.get("impl/tracker/TrackerPackageImpl.java").replaceAll("\\s+", "");
		assertTrue(outermost.contains("mdfGetModelName(){return\"Tracker\";}"));
		assertTrue(outermost.contains("mdfGetModelVersion(){return\"1.0\";}"));
	}

	@Test
	void doJMILibMovesBuildDirectoryAsideAndVariantWithSwitchesCompiles() throws Exception {
		// The build directory is pre-filled with old/ to show it is moved aside rather than
		// deleted.
		File build = tmp.resolve("build").toFile();
		assertTrue(new File(build, "old").mkdirs());
		ClassLoader loader = GeneratedVariant.generateAndCompile(build);
		// The moved directory is expected beside build, named build_ followed by digits.
		File[] moved = build.getParentFile().listFiles((dir, name) -> name.matches("build_\\d+"));
		assertEquals(1, moved.length);
		assertTrue(new File(moved[0], "old").isDirectory());
		assertTrue(new File(build, "src/test/mmv/impl/tracker/ProjectUnitVersionObject.java").isFile());
		// The class is only reachable through the new loader, so it is built reflectively and read
		// through the library base class; the (Object) cast passes null as the single constructor
		// argument instead of as a null varargs array.
		assertEquals("Tracker", ((ru.jallezo.mdf.impl.MDFOutermostPackageImpl) loader.loadClass("test.mmv.impl.tracker.TrackerPackageImpl")
				.getConstructor(ru.jallezo.mdf.impl.MDFOutermostPackageImpl.class).newInstance((Object) null)).mdfGetModelName());
	}
}
