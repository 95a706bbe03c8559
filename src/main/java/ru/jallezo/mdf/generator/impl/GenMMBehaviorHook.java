package ru.jallezo.mdf.generator.impl;

import java.io.IOException;

import javax.jmi.model.MofClass;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Writes the behavior hook of a class, the class the generated code instantiates when hooks are
 * generated: the business hook &lt;prefix&gt;&lt;Name&gt; or the simple hook &lt;Name&gt;BehaviorHook. It
 * extends the implementation class and repeats its constructors (internalClone creates the hook),
 * and it keeps the additional data that internalClone copies from the original to the clone.
 */
public class GenMMBehaviorHook extends GenMMImplWriter {

	public GenMMBehaviorHook(GenMM generator, MofClass mc, JMIUtil jmi, boolean simple) throws IOException {
		super(generator, jmi.getPackageOfBehaviorHookClass(mc, simple), jmi.getNameOfBehaviorHookClass(mc, simple) + ".java", jmi);
		try {
			String name = jmi.getNameOfBehaviorHookClass(mc, simple);
			String r = MDFOutermostPackageImpl.class.getCanonicalName() + " r";
			prolog();
			line("package " + jmi.getPackageOfBehaviorHookClass(mc, simple) + ";");
			println();
			line("public " + (mc.isAbstract() ? "abstract " : "") + "class " + name + " extends " + GenMMImplPackage.implClass(jmi, mc));
			sblock();
			line("private Object _businesshookAdditionalData;");
			generateConstructor("public", name, r, "r");
			generateConstructor("protected", name, r + ", String uuid, String xmiid", "r, uuid, xmiid");
			if (jmi.isGenerateContainerSupport()) {
				generateConstructor("public", name, r + ", " + MContainer.class.getCanonicalName() + " mdfContainer", "r, mdfContainer");
				generateConstructor("public", name, r + ", " + MContainerType.class.getCanonicalName()
						+ "<?> containerType, boolean createContainer, String contextUUID", "r, containerType, createContainer, contextUUID");
			}
			line("public Object businesshookMDFGetAdditionalData()");
			sblock();
			line("return _businesshookAdditionalData;");
			eblock();
			line("public void businesshookMDFSetAdditionalData(Object additionalData)");
			sblock();
			line("_businesshookAdditionalData = additionalData;");
			eblock();
			eblock();
		} finally {
			close();
		}
	}

	private void generateConstructor(String modifier, String name, String parameters, String arguments) {
		line(modifier + " " + name + "(" + parameters + ")");
		sblock();
		line("super(" + arguments + ");");
		eblock();
	}
}
