package vellavex.mdf;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts Equinox once per test run with target/classes installed and started as the bundle vellavex.mdf.
 * With boot delegation the bundle and the tests share the project's classes.
 */
public final class Equinox {

	private static Framework framework;

	private Equinox() {
	}

	public static synchronized BundleContext start() throws Exception {
		if (framework == null) {
			Map<String, String> config = new HashMap<>();
			config.put("org.osgi.framework.bootdelegation", "*");
			config.put("osgi.parentClassloader", "app");
			config.put("org.osgi.framework.storage", Files.createTempDirectory("equinox").toString());
			config.put("org.osgi.framework.storage.clean", "onFirstInit");
			Framework started = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
			started.start();
			Bundle bundle = started.getBundleContext().installBundle("reference:file:" + new File("target/classes").getAbsolutePath());
			bundle.start();
			framework = started;
		}
		return framework.getBundleContext();
	}
}
