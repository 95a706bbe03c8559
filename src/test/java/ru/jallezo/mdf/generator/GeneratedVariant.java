/*
 * Builds the variant of the test metamodel used by the generator tests. It sets parameters for
 * GenMM.doJMILib, lets it write the sources, then compiles every .java file below buildDir/src
 * with the system Java compiler. It returns a class loader over the compiled classes. Compilation
 * uses the test's own class path, so the generated code links against the library classes under
 * test, and any error diagnostic fails the calling test through assertEquals.
 */
package ru.jallezo.mdf.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * The test metamodel generated with gen.mof.containerSupport, gen.mof.implHierarchie,
 * gen.mof.associationMetaAccess and gen.mof.authorityCheck on, under the package prefix test.mmv
 * (gen-variant.properties: the outermost package is test.mmv.impl.tracker.TrackerPackageImpl).
 */
public class GeneratedVariant {

	/**
	 * Generates through GenMM.doJMILib into buildDir/src (an existing buildDir is moved aside), compiles
	 * the sources into buildDir/classes, fails on any compile error and returns a loader of the classes.
	 */
	public static ClassLoader generateAndCompile(File buildDir) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("build.dir", buildDir.getPath());
		// Given with a leading slash; the sources are then looked for below buildDir/src.
		parameters.put("gen.src.out.dir", "/src");
		parameters.put("gen.metamodel.file", "src/test/resources/metamodel/test14.xmi");
		parameters.put("gen.config.file", "src/test/resources/metamodel/gen-variant.properties");
		parameters.put("gen.mof.version", "mof14");
		// All four switches are on in one run, so their generated code must compile together.
		for (String option : new String[] { "containerSupport", "implHierarchie", "associationMetaAccess", "authorityCheck" }) {
			parameters.put("gen.mof." + option, "true");
		}
		GenMM.doJMILib(parameters);

		List<File> sources;
		try (Stream<Path> files = Files.walk(new File(buildDir, "src").toPath())) {
			sources = files.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
		}
		File classes = new File(buildDir, "classes");
		classes.mkdirs();
		// The system compiler is only present on a JDK; on a bare runtime this returns null and
		// the test fails below.
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		StandardJavaFileManager files = javac.getStandardFileManager(diagnostics, null, null);
		// -proc:none skips annotation processing; warnings are suppressed, and errors are filtered
		// from the diagnostics anyway.
		List<String> options = List.of("-d", classes.getPath(), "-cp", System.getProperty("java.class.path"), "-proc:none", "-nowarn");
		// The boolean result of call() is ignored; the diagnostics carry the error messages into
		// the failure instead.
		javac.getTask(null, files, diagnostics, options, null, files.getJavaFileObjectsFromFiles(sources)).call();
		files.close();
		List<String> errors = new ArrayList<String>();
		for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
			if (d.getKind() == Diagnostic.Kind.ERROR) {
				errors.add(d.toString());
			}
		}
		// Comparing against an empty list prints every compile error in the failure message.
		assertEquals(List.of(), errors);
		// The parent is this class's loader, so generated classes see the library types and
		// callers can cast to them, e.g. MDFOutermostPackageImpl.
		return new URLClassLoader(new URL[] { classes.toURI().toURL() }, GeneratedVariant.class.getClassLoader());
	}
}
