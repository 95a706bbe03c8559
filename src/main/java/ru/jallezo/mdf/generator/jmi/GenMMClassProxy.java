/*
 * The constructor does all the work. It opens `<Interface>Class.java` in the class's interface
 * package, writes the interface header, and then writes the factories, the structure and
 * enumeration factories, the classifier-level templates and the operations, in that order.
 * `collectAttributes` must run before the attribute factory, because that factory's parameter list
 * is read from `attributes`. `close()` runs in `finally`, so the output is released even when
 * generation throws.
 */
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.jmi.model.Attribute;
import javax.jmi.model.Constant;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.Operation;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.VisibilityKindEnum;

import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.CommonState;

/**
 * Generates the &lt;class&gt;Class interface for each JMI Class.
 * The interface contains factory methods for creating objects of the class
 * and of any nested JMI Structure or Enumeration.
 * It extends javax.jmi.reflect.RefClass.
 */
public final
class GenMMClassProxy
	extends GenMMInterfaceWriter
{
	private JMIUtil jmi;

	/** non-derived instance-level attributes, used as factory parameters */
	private List attributes = new ArrayList();

	/**
	 * These sets record classifier-level features and constants that have already been emitted.
	 * `generateTemplates` also walks every supertype, so a class reached through two inheritance
	 * paths would otherwise be written twice.
	 */
	private HashSet generatedReferences = new HashSet();
	private HashSet generatedAttributes = new HashSet();
	private HashSet generatedConstants  = new HashSet();


	/** Creates new GenMMClassProxy */
	public
	GenMMClassProxy(GenMM p, MofClass pClass, JMIUtil pAdapter)
		throws IOException, GGenException
	{
		super(p, pAdapter.javaInterfacePackage(pClass.getContainer()), pAdapter.nameOfInterface(pClass) + "Class.java", pAdapter);
		try
		{
			jmi = pAdapter;

			prolog();

			line("package " + pAdapter.javaInterfacePackage(pClass.getContainer()) + ";");
			println();
			sline("public interface " + pAdapter.nameOfInterface(pClass) + "Class ");
			println("extends javax.jmi.reflect.RefClass");
			sblock();

			collectAttributes(pClass);

			if(!pClass.isAbstract())
			{
				generateDefaultFactory(pClass);

				// Zero attributes would repeat the default factory's signature. A count of 255 or
				// more would exceed Java's limit on method parameters, so in both cases only the
				// default factory is written.
				if((attributes.size() > 0) && (attributes.size() < 255))
				{
					generateFactoryWithAttributes(pClass);
				}
			}

			generateStructureFactories(pClass);

			generateTemplates(pClass);
			generateClassOperations(pClass);

			eblock();
		}
		finally
		{
			close();
		}
	}

	/**
	 * Only public, classifier-level operations are kept. They are handed to `GenTemplateOperation`
	 * with a `CommonState` built from this writer's generator, `_charArray`, `_iterNum` and
	 * `_indentLevel`.
	 */
	private
	void generateClassOperations(MofClass pClass)
		throws IOException
	{
		Collection templates = new ArrayList();
		for(Iterator i = pClass.getContents().iterator(); i.hasNext();)
		{
			Object elem = i.next();
			if(elem instanceof Operation)
			{
				Operation mop = (Operation) elem;
				if(
						(mop.getVisibility() == VisibilityKindEnum.PUBLIC_VIS) &&
								(mop.getScope() == ScopeKindEnum.CLASSIFIER_LEVEL)
					)
				{
					templates.add(mop);
				}
			}
		}

		CommonState state = new CommonState(getGenerator(), jmi, _charArray, _iterNum, _indentLevel);
		new GenTemplateOperation(state, templates).generate();
	}

	/** this method creates a default factory method for the JMI class */
	private
	void generateDefaultFactory(MofClass pClass)
	{
		line("public " + jmi.type(pClass) + " create" + jmi.nameOfInterface(pClass) + "();");
	}

	/** this method creates a factory method for the JMI class with the attributes in the constructor declaration */
	private
	void generateFactoryWithAttributes(MofClass pClass)
	{
		// Parameters follow the order of `attributes`, so inherited attributes come first. Each
		// parameter type is chosen in this order: a nested data type is named through its
		// container's container package, an optional attribute uses its plain type, a
		// single-valued one uses `scalarOrDualType`, and anything else gets a collection
		// interface. Each parameter is named "__" plus the attribute name, with commas between all
		// but the last.
		String className = jmi.type(pClass);
		sline("public " + className + " create" + jmi.nameOfInterface(pClass) + "(");
		for(int i = 0; i < attributes.size(); i++)
		{
			Attribute attr = (Attribute) attributes.get(i);

			if(isInnerDataType(attr))
			{
				DataType structType = (DataType) jmi.dereference(attr.getType());
				print(jmi.javaInterfacePackage(structType.getContainer().getContainer()) + ".");
				print(getName(attr.getType()));
			}
			else if(jmi.isOptional(attr))
			{
				print(jmi.type(attr.getType()));
			}
			else if(jmi.isSingle(attr))
			{
				print(scalarOrDualType(attr));
			}
			else
			{
				print(jmi.javaCollectionInterface(jmi.type(attr.getType()), attr));
			}
			print(" __" + getName(attr));
			if(i != (attributes.size() - 1))
			{
				print(", ");
			}
		}
		println(");");
	}


	/** collect attributes recursively from the type hierarchy */
	public
	void collectAttributes(MofClass cls)
	{
		// Supertypes are visited depth-first before the class itself, so inherited attributes come
		// before its own. The `contains` check keeps an attribute reached through two paths to one
		// entry; for example, if C extends A and B and both extend R, R's attributes are added
		// once, via A. Derived and classifier-level attributes are skipped.
		Collection c = cls.getSupertypes();
		for(Iterator i = c.iterator(); i.hasNext();)
		{
			MofClass e = (MofClass) i.next();
			collectAttributes(e);
		}

		c = cls.getContents();
		for(Iterator i = c.iterator(); i.hasNext();)
		{
			Object e = i.next();
			if((e instanceof Attribute) && !(attributes.contains(e)))
			{
				Attribute attr = (Attribute) e;

				if(attr.isDerived() || (ScopeKindEnum.CLASSIFIER_LEVEL == attr.getScope()))
				{
					continue;
				}

				attributes.add(e);
			}
		}
	}

	/** generate factory methods to create each constructured type */
	private
	void generateStructureFactories(MofClass pClass)
	{
		// Each nested structure gets a factory with one parameter per field, in `getFields` order.
		// Each nested enumeration gets a factory that takes its value as a `String`.
		for(Iterator i = pClass.getContents().iterator(); i.hasNext();)
		{
			Object elem = i.next();
			if(elem instanceof StructureType)
			{
				StructureType st = (StructureType) elem;

				List fields = getFields(st);

				sline("public " + jmi.javaInterfacePackage(st.getContainer().getContainer()));
				print("." + jmi.nameOfInterface(st));
				print(" create" + jmi.nameOfInterface(st) + "(");
				for(int j = 0; j < fields.size(); j++)
				{
					StructureField f = (StructureField) fields.get(j);
					print(jmi.scalarOrObjectType(f.getType()) + " " + getName(f));
					if(j != (fields.size() - 1))
					{
						print(", ");
					}
				}
				println(");");
			}
			else if(elem instanceof EnumerationType)
			{
				EnumerationType et = (EnumerationType) elem;

				sline("public " + jmi.javaInterfacePackage(et.getContainer().getContainer()));
				print("." + jmi.nameOfInterface(et));
				println(" create" + jmi.nameOfInterface(et) + "(String value);");
			}
		}
	}

	/**
	 * Uses the same supertype-first recursion as `collectAttributes`. Classifier-level attributes
	 * and references, and every constant regardless of scope, are emitted once, guarded by the
	 * three `generated*` sets.
	 */
	public
	void generateTemplates(MofClass cls)
		throws GGenException
	{
		Collection c = cls.getSupertypes();
		for(Iterator i = c.iterator(); i.hasNext();)
		{
			MofClass supercls = (MofClass) i.next();
			generateTemplates(supercls);
		}

		c = cls.getContents();
		for(Iterator i = c.iterator(); i.hasNext();)
		{
			Object elem = i.next();
			if((elem instanceof Attribute) && !generatedAttributes.contains(elem))
			{
				Attribute attr = (Attribute) elem;
				if(ScopeKindEnum.CLASSIFIER_LEVEL == attr.getScope())
				{
					generatedAttributes.add(attr);
					generateAttribute(attr);
				}
			}
			else if((elem instanceof Reference) && !generatedReferences.contains(elem))
			{
				Reference ref = (Reference) elem;
				if(ScopeKindEnum.CLASSIFIER_LEVEL == ref.getScope())
				{
					generatedReferences.add(ref);
					generateReference(ref);
				}
			}
			else if((elem instanceof Constant) && !generatedConstants.contains(elem))
			{
				Constant constant = (Constant) elem;

				generatedConstants.add(elem);
				String value = constant.getValue();
				// Each newline becomes the two-character escape, so "line1⏎line2⏎line3" is written
				// as line1\nline2\nline3.
				String val = value.replace("\n", "\\n");
				// Interface fields are implicitly static, so this is one shared constant. Only a
				// string is a literal; any other value is parsed by its type, e.g. Integer.valueOf("7").
				sline("public final " + jmi.type(constant.getType()) + " ");
				print(NameUtil.getId3(getName(constant)) + " = ");
				println(jmi.isString(constant.getType()) ? "\"" + val + "\";" : jmi.type(constant.getType()) + ".valueOf(\"" + val + "\");");
			}
		}
	}
}
