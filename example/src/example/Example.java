/*
 * Runs one round trip in main: it starts an OSGi framework, registers a factory for the Library
 * metamodel as a service, gets a repository through a bridge, fills it, writes it to an archive
 * file and reads that file back. The order of the steps matters. The bundle must be installed and
 * the factory registered before createBridge runs, and createBridge is given the same name and
 * version the factory was registered under. The framework is stopped only after the read result
 * has been printed.
 */
package example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.ServiceLoader;

import javax.jmi.model.ModelPackage;
import javax.jmi.reflect.RefPackage;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import example.mm.impl.library.LibraryPackageImpl;
import example.mm.library.Book;
import example.mm.library.Catalog;
import example.mm.library.LibraryPackage;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vellavex.mdf.xmisynchronize.MDFXMIFileReader;
import vellavex.mdf.xmisynchronize.MDFXMIWriter;
import vellavex.mmregistry.IMetamodelFactory;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;
import vellavex.utilities.status.IResultStatus;

/**
 * Starts Equinox with the bundle vellavex.mdf (target/classes), registers the example metamodel
 * Library that GenMM generated, creates a small catalog, writes it to an XMI archive, reads the
 * archive into a new repository and prints what it read. Run from the project folder.
 */
public final class Example {

	public static void main(String[] args) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// Delegating every package to the parent class loader, here the application loader, lets
		// the bundle and this class share the model types used in the casts below.
		config.put("org.osgi.framework.bootdelegation", "*");
		config.put("osgi.parentClassloader", "app");
		// Each run gets a new temporary storage folder, so no bundle state from an earlier run is
		// reused.
		config.put("org.osgi.framework.storage", Files.createTempDirectory("equinox").toString());
		// Takes the first FrameworkFactory found on the class path; next() throws
		// NoSuchElementException if there is none.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		// A reference: URL installs the folder where it lies; the relative path only resolves when
		// run from the project folder.
		context.installBundle("reference:file:" + new File("target/classes").getAbsolutePath()).start();

		// the metamodel: its repository is generated, its MOF model is read from example.xmi
		final MOFModelPackageImpl mof = new MOFModelPackageImpl();
		try (InputStream in = new FileInputStream("example/example.xmi")) {
			// Fills mof from the XMI 1.1 file; the factory below hands this same instance to every
			// extent it makes.
			mof.getXMIReader("1.1").read(in, (RefPackage) mof.getMetaObject(ModelPackage.class));
		}
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(MetamodelIdentifier.NAME, "Library");
		properties.put(MetamodelIdentifier.VERSION, "");
		// The lambda runs each time a repository is created, building a new LibraryPackageImpl
		// bound to the shared MOF model.
		context.registerService(IMetamodelFactory.class, () -> {
			LibraryPackageImpl extent = new LibraryPackageImpl(null);
			extent.setMetaModel(mof);
			return extent;
		}, properties);

		// a new repository with its model root, a catalog, and two books in it
		MDFOutermostPackage extent = BridgeFactoryHelper.createBridge(context, new MetamodelIdentifier("Library", ""), true).getGenericExtend();
		// The first root of the new extent is cast to Catalog.
		Catalog catalog = (Catalog) extent.getRoots().iterator().next();
		catalog.setName("City library");
		String[] titles = { "Dune", "Emma" };
		for (int i = 0; i < titles.length; i++) {
			Book book = ((LibraryPackage) extent).getBook().createBook();
			book.setTitle(titles[i]);
			// Year is 1965 for i = 0 and 1965 - 150 = 1815 for i = 1.
			book.setYear(1965 - 150 * i);
			catalog.getBooks().add(book);
		}

		File archive = new File("target/example/library.zip");
		new MDFXMIWriter().writeModel(archive, (MDFObject) catalog, false, false);
		System.out.println("written: " + archive);

		IResultStatus<MDFObject> status = new MDFXMIFileReader().read(archive, new NullProgressMonitor());
		// " (errors)" is appended when the status is not OK, but the result is still used below.
		System.out.println("read: " + status.getMessage() + (status.isOK() ? "" : " (errors)"));
		Catalog read = (Catalog) status.getResult();
		System.out.println("catalog " + read.getName() + " (" + ((MDFObject) read).getUUID() + ")");
		for (Book book : read.getBooks()) {
			System.out.println("  book " + book.getTitle() + ", " + book.getYear());
		}
		framework.stop();
	}
}
