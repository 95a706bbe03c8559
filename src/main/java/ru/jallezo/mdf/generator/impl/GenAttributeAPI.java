/*
 * Generates Java source text for the attribute fields, getters, setters and helper methods of one
 * MOF class at one scope (instance or classifier level). generate() collects the classes whose
 * attributes must be declared and walks their contents. It emits non-boolean attributes
 * immediately through generateAttribute and defers booleans to generateBooleanFlags, which packs
 * them into bits of byte fields. All output goes through the inherited writer calls (line,
 * sblock/eblock, sif/pelse/eif, smodifierAttribute/emodifier), so the order of calls is the order
 * of the generated code, and every opener must be matched by its closer. The generated setters
 * share one sequence: preamble guards, optional write-access check, saving the old value, a change
 * test, assignment, then undo, container-sync, change-log and event notifications.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.log.Log;
import vellavex.mdf.exception.InvisibleReuseException;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Namespace;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFRestrictedFeatureListWrapper;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;

public class GenAttributeAPI extends GenMMInterfaceWriter
{
    /**
     * the class, where the attributes are located
     */
    private MofClass    thisCls = null;
    /**
     * the scope of the attributes to generate
     */
    private ScopeKindEnum	scopeKind = null;

    public GenAttributeAPI (CommonState init, MofClass thisCls, ScopeKindEnum scopeKind)
            throws IOException
    {
        super (init);
        this.scopeKind = scopeKind;
        this.thisCls = thisCls;
    }


    public void generate() throws  GGenException
    {
        // Boolean attributes are collected here rather than emitted at once, so that after the
        // loop they can be given consecutive bits in shared byte fields.
        List booleanAttributes = new ArrayList();
        Set classes = new HashSet();

        // Instance level uses the class set from getExtendedClassSet, while classifier level uses
        // thisCls together with all of its supertypes. If scopeKind is neither value, the set
        // stays empty and generate emits nothing.
        if (ScopeKindEnum.INSTANCE_LEVEL == this.scopeKind)
            classes.addAll(getExtendedClassSet());
        else if (ScopeKindEnum.CLASSIFIER_LEVEL == this.scopeKind){
            GenMM.getAllSupertypes(thisCls, classes);
            classes.add(thisCls);
        }

        // The flag spans every class in the set, so at most one attribute in the whole hierarchy
        // may carry the context freezing point tag.
        boolean freezingPointAlreadySetGenerated = false;

        // classes contains all classes from which features needs to be declared
        for( Iterator classIterator = classes.iterator(); classIterator.hasNext(); )
        {
            MofClass cls = (MofClass)classIterator.next();

            // generate all feature declarations
            for (Iterator it = cls.getContents().iterator(); it.hasNext(); )
            {
                Object elem = it.next();
                // An attribute is processed only when its scope equals the scope being generated
                // and it lacks the INTERNAL tag. Any other content element, such as a reference or
                // operation, is ignored.
                if (elem instanceof  Attribute && scopeKind == ((Attribute)elem).getScope()
                        && !_generator.hasTag((ModelElement)elem, MDFTag.INTERNAL))
                {
                    if (_jmi.isBoolean(((Attribute)elem).getType()))	{
                        booleanAttributes.add((Attribute) elem);
                    } else {
                        generateAttribute ((Attribute)elem);
                    }

                    // The freezing-point methods are emitted for the first tagged attribute. A
                    // second tagged attribute aborts generation with GGenException after the
                    // output produced so far has already been written.
                    if (_generator.hasTag((ModelElement) elem, MDFTag.CONTEXT_FREEZING_POINT)) {
                        if (!freezingPointAlreadySetGenerated) {
                            generateContextFreezingPoint((Attribute) elem);
                            freezingPointAlreadySetGenerated = true;
                        } else {
                            throw new GGenException("There is more than one attribute tagged as context freezing point");
                        }
                    }
                }
            }
        }

        // This runs after all classes have been visited, so the bit-packed fields and accessors
        // follow all other attribute code.
        if (!booleanAttributes.isEmpty()) {
            generateBooleanFlags(booleanAttributes);
        }
    }



    /**
     * generate all attribute accessors, which are optimized using bitfield memory.<BR>
     *
     * @param attrs the list of attributes, for which the methods will be generated
     * @throws ru.jallezo.mdf.generator.GGenException
     */
    private void generateBooleanFlags(List /*<Attribute>*/ attrs) throws GGenException {
        // Flags continue after the bits already taken. The block index selects the _flagBlockN
        // field and the bit index selects the bit within it.
        int flagBlockIdx = 0;
        int flagBitIdx = 0;

        // This counts the boolean attributes reported by getAllBooleanAttributesCount for this
        // class and scope but not present in attrs, which is the number of bits already occupied
        // before these attributes.
        int flagsUsed = getAllBooleanAttributesCount (thisCls, scopeKind) - attrs.size();
		assertTrue("More attributes will be created than are available.", flagsUsed >= 0);
        // Worked example with a block size of 8: if 11 bits are used, the first new flag lands in
        // block 11/8 = 1 at bit 11%8 = 3, that is _flagBlock1, bit 3.
        flagBlockIdx = (int) Math.floor(flagsUsed/FLAG_BLOCK_SIZE);
		flagBitIdx = flagsUsed % FLAG_BLOCK_SIZE;

        // generate entire set of designated boolean accessors
        for (Iterator it = attrs.iterator(); it.hasNext(); )
        {
            Attribute attr = (Attribute)it.next();

            // generate a new field
            if (flagBitIdx == 0) {
                line("protected " + byte.class.getCanonicalName() + " " + "_flagBlock" + flagBlockIdx + "  = 0;");
            }

            generateUnitAccessor(attr);

            // init, if scalar; we need to examine the default value;
            String defValue = attr.getInitialValue();
            // comment implemented attr
            line("// " + attr.getName());
           // Only the exact text "true" sets the bit, inside an instance initializer block. Any
           // other initial value, including null, leaves the bit at 0, which reads as false.
           if (defValue != null && defValue.equals("true"))
			   {
				   sblock();
				   line("_flagBlock" + flagBlockIdx + " |= (" + byte.class.getCanonicalName() + ") (1 << " + flagBitIdx + ");");
				   eblock();
			   }

            // generate accessor
            generateDualGetter (attr, flagBlockIdx, flagBitIdx);

            // A setter exists only for attributes whose upper bound is 1.
            if (upper(attr) == 1) generateDualSetter (attr, flagBlockIdx, flagBitIdx);

            // The bit index advances after each flag. On reaching the block size it wraps to 0 and
            // the block index increments, so the next iteration declares a fresh byte field. With
            // a block size of 8, bit 7 of block 0 is followed by bit 0 of block 1.
            flagBitIdx++;
            if (flagBitIdx % FLAG_BLOCK_SIZE == 0) {
                flagBitIdx = 0;
                flagBlockIdx++;
            }

            // Booleans never pass through generateAttribute, so the name accessor and the
            // reflective _setMethod field used by undo logging are emitted here instead.
            generateNameAccessor(attr);
            generateSetMethodField(attr);
        }
    }



    /**
     * Emits setters only for single-valued attributes of a dual type. Volatile attributes get
     * setters that always throw; others get a bit-based primitive setter plus a boxed setter that
     * delegates to it.
     */
    private void generateDualSetter(Attribute attr, int flagBlockIdx, int flagBitIdx) {
        if (_jmi.isSingle(attr) && _jmi.isDualType(attr.getType()))
			{
				if( ((MOFAttributeImpl)attr).isVolatile() ){
					generateVolatileScalarMutator(attr);
					generateVolatileObjectMutator(attr);
				} else {
					generateFlagMutator (attr, flagBlockIdx, flagBitIdx);
					generateDualMutator (attr);
				}
			}
    }



    /**
     * Pool Generation Method
     *
     * called only from Boolean generator. do not make this object-method unsuitable
     */
    private void generateFlagMutator (Attribute attr, int flagBlockIdx, int flagBitIdx)
    {
        // The primitive setter takes the scalar form of the dereferenced data type as its
        // parameter type.
        DataType t = (DataType)_jmi.dereference(attr.getType());

        String mutPar = _jmi.scalarType(t)+" newValue";
        line("public void " + _jmi.mutator (attr, mutPar));
        sblock();
        generateMutatorPreamble(attr);

        if (_jmi.isAuthorityCheck())	{
            // When authority checks are generated, a caller without write access makes the setter
            // return silently without changing the bit.
            sif("!hasWriteAccess("+NameUtil.getConstantName(_jmi.getName(attr))+")");	{
                line("return;");
            }
            eif();
        }

        // The old value is read out of the byte block by masking with 1 shifted by the bit index,
        // and it is kept in __saved for the notifications below.
        String	oldValExp = _jmi.getBooleanValueFromByte("_flagBlock"+flagBlockIdx,  "(1<<"+flagBitIdx+")");
        line(boolean.class.getCanonicalName() +" __saved = " +oldValExp);
        smodifierAttribute(NameUtil.getConstantName(_jmi.getName(attr)),"__saved","newValue");

        // Everything from here until the matching eif runs only when the new value differs from
        // the saved one, so setting the same value fires no undo, change-log or event call.
        sif("__saved != newValue");
        // The block is rewritten with the single bit set or cleared according to newValue, leaving
        // the other bits of the block untouched.
        line("_flagBlock" + flagBlockIdx + " = " + _jmi.setFlags("_flagBlock"+flagBlockIdx, "(1<<"+flagBitIdx+")", "newValue"));

        // Only attributes carrying the AUTO_VALUE_ID tag report the change through
        // mdfAutoValueIdChanged.
        if (_generator.getTags(attr).get(MDFTag.AUTO_VALUE_ID) != null) {
            line("mdfAutoValueIdChanged("+NameUtil.getConstantName(_jmi.getName(attr))+", newValue);");
        }

        if (_jmi.isStruct(attr.getType())) {
            sif(oldValExp + " != newValue");
            line("// " + oldValExp + ".mdfFreeze();");
            eif();
        }


        sif("needUndo()");
        // The undo entry refers to the static _setMethod field emitted by generateSetMethodField,
        // so that field must exist for the generated code to compile.
        line("logPropertySet(" + vname(attr) + "_setMethod, __saved, newValue);");
        eif();

        // An attribute with no kind is reported to listeners as VERSION_ATTRIBUTE. The kind is
        // written as a fully qualified enum constant in each notification call.
        Enum attributeKind = (Enum)attr.getAttributeKind();
        if (attributeKind == null) {
            attributeKind = AttributeKindEnum.VERSION_ATTRIBUTE;

        }

        if (_jmi.isGenerateContainerSupport()) {
            sif(" needContainerSync() ");	{
                line("syncAttributeChange(this, \"" +
                        name(attr) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name()
                        + ", " + "__saved, newValue);");
            }
            eif();
        }
        sif( "mdfNeedChangeLog()");
        line( "mdfChangeLogAttributeChange(this, \"" +
                name(attr) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name()
                + ", " + "__saved, newValue);");
        eif();

        generateModificationDocumentation(thisCls);

        sif("needEvent()");
        line("firePropertySet(\"" + name(attr) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name() + ", " + "__saved, newValue);");
        eif();

        // This closes the change test opened with "__saved != newValue". emodifier then closes the
        // modifier section opened by smodifierAttribute.
        eif();

        emodifier();
        eblock();
    }


	/**
	 * Emits getters only for single-valued attributes of a dual feature type. Volatile attributes
	 * read from the repository volatile map instead of from the flag bits.
	 */
	private void generateDualGetter (Attribute attr, int flagBlockIdx, int flagBitIdx) throws GGenException
	{

		if (_jmi.isSingle(attr) && _jmi.isDualFeatureType (attr))
			{
				if( ((MOFAttributeImpl)attr).isVolatile() ){
					generateVolatileScalarGetter(attr);
					generateVolatileObjectGetter(attr, flagBlockIdx, flagBitIdx);
				} else {
					generateScalarGetter(attr, flagBlockIdx, flagBitIdx);
					generateObjectGetter(attr, flagBlockIdx, flagBitIdx);
				}
			}
	}



	private void generateObjectGetter (Attribute attr, int flagBlockIdx, int flagBitIdx)
	{
		StringBuffer buff = new StringBuffer();

		buff.append("public final ");
		buff.append (_jmi.type(attr.getType()));
		buff.append(" ");
		buff.append(_jmi.accessorObject(attr));

		line (buff);
		sblock();
		line("checkExists();");
		buff.append("return ").append("new ").append(_jmi.type(attr.getType())).append("(");
      // Under authority checks, the boxed getter wraps the primitive getter's result so that the
      // read-access check and its fallback apply. Otherwise it boxes the masked bit directly.
      if (_jmi.isAuthorityCheck())	{
         buff.append(_jmi.accessor(attr));
      } else	{
         buff.append(_jmi.getBooleanValueFromByte("_flagBlock"+flagBlockIdx,  "(1<<"+flagBitIdx+")", false));
      }
		buff.append(");");
		line (buff);
		eblock();
	}


	private void generateScalarGetter (Attribute attr, int flagBlockIdx, int flagBitIdx) throws GGenException
	{
		StringBuffer buff = new StringBuffer();

		buff.append       ("public final ");
		DataType t = (DataType)_jmi.dereference(attr.getType());
		buff.append       (_jmi.scalarType(t));
		buff.append       (" ");
		buff.append       (_jmi.accessor(attr));

		line     (buff);
		sblock      ();
		line     ("checkExists();");

		// A SET_ATTRIBUTE_RETURN_VALUE tag expression that matches a tag on thisCls replaces the
		// stored value entirely, even when authority checks are generated.
		String returnOverride = getSetReturnExpression(attr);
		if (returnOverride != null) {
			line("return " + returnOverride + ";");
		} else if (_jmi.isAuthorityCheck())	{
				sif("hasReadAccess("+NameUtil.getConstantName(_jmi.getName(attr))+")");	{
					line("return "+_jmi.getBooleanValueFromByte("_flagBlock"+flagBlockIdx,  "(1<<"+flagBitIdx+")"));
				}
				eif();

				// Without read access the generated getter returns the attribute's initial value.
				// The text after the first "=" of the field initializer already ends in a
				// semicolon, so for an empty boolean default " = false;" the emitted line is
				// "return  false;".
				String defValue = attr.getInitialValue();
				StringBuffer initializer = new StringBuffer();
				appendInitialValue(attr, defValue, initializer);
				line ("return " + initializer.substring(initializer.indexOf("=") + 1, initializer.length()));
		} else {
			line     ("return "+_jmi.getBooleanValueFromByte("_flagBlock"+flagBlockIdx,  "(1<<"+flagBitIdx+")"));
		}

		eblock      ();
	}


  private void generateVolatileObjectGetter(Attribute attr, int flagBlockIdx, int flagBitIdx) throws GGenException
  {
     StringBuffer buff = new StringBuffer();

     buff.append       ("public final ");
     buff.append	(_jmi.type(attr.getType()));
     buff.append		(" ");
     buff.append		(_jmi.accessorObject(attr));

     line     (buff);
     sblock      ();

     // The generated getter asks the repository for the volatile-attribute map keyed by the
     // attribute's constant name. If no map exists or it holds no entry for this object, the
     // result falls back to the expression from getDefaultValueExpression.
     line (_jmi.type(attr.getType()) + " res = null;");

     line(MDFVolatileMap.class.getCanonicalName()+" volatileMap = (" + MDFVolatileMap.class.getCanonicalName() + ")repository.checkVolatileAttributeMap("
                   +NameUtil.getConstantName(attr.getName())+");");
     sif("volatileMap != null");
     line("res = ("+_jmi.type(attr.getType())+") volatileMap.get(this);");
     eif();
     sif("res == null");
     line("res = "+getDefaultValueExpression(attr)+";");
     eif();

     line ("return res;");
     eblock      ();
  }


	  /**
	   * Binds the inherited context-freezing-point API to one boolean attribute. The query and
	   * setter route through that attribute's generated accessor and mutator, while the name check
	   * matches only this attribute's name and defers any other name to the superclass.
	   */
	  private void generateContextFreezingPoint(Attribute attr) {
		 override();
		 line("public boolean mdfCanBeContextFreezingPoint()");
		 sblock();
		 line("return true;");
		 eblock();

		 override();
		 line("public boolean mdfIsContextFreezingPoint()");
		 sblock();
		 line("return "+_jmi.accessor(attr)+";");
		 eblock();

		 override();
		 line("public void mdfSetContextFreezingPoint(boolean contextFreezingPoint)");
		 sblock();
		 line(_jmi.mutator(attr, "contextFreezingPoint")+";");
		 eblock();

		 override();
		 line("public boolean mdfIsContextFreezingPointAttribute(String attributeName)");
		 sblock();
		 sif("\"" + _jmi.getName(attr) + "\".equals(attributeName)");
			 line("return true;");
		 eif();
		 line("return super.mdfIsContextFreezingPointAttribute(attributeName);");
		 eblock();
	 }



	private Set/*<MofClass>*/ getExtendedClassSet()
	{
		// The result combines the inherited helpers utilNotImpl and extendedClass applied to
		// thisCls. generate uses it as the instance-level class set.
		return utilNotImpl (thisCls, extendedClass (thisCls));
	}



	/**
	 * The emission order is unit accessor, storage field, getter, setter (only for upper bound 1),
	 * then name accessor.
	 */
	@Override
	protected void generateAttribute (Attribute a) throws GGenException {
		  generateUnitAccessor(a);
			generateFieldDeclaration (a);
			generateAccessor (a);

			if (upper(a) == 1) {
					generateMutator (a);
			}

			generateNameAccessor (a);
	}

	 private void generateNameAccessor(Attribute a) {
		 // A multi-valued attribute cannot be the name attribute.
		 if (_jmi.isMultiple(a) && _generator.hasTag(a, MDFTag.IS_NAME_ATTRIBUTE)) {
			 Log.errorMessage("array-types cannot be used as of name-attribute {0}#{1}",
				 new Object[]{a.getContainer().getName(), a.getName() });
			 return;
		 }

		 if (_generator.hasTag(a, MDFTag.IS_NAME_ATTRIBUTE)) {
			// Configuration attributes supply the context name methods, while version attributes
			// supply the element name methods. Any other kind, including none, is only logged. In
			// both generated forms a null field value is returned as the empty string.
			if (a.getAttributeKind() == AttributeKindEnum.CONFIGURATION_ATTRIBUTE) {
				 override();
				 line("public String mdfGetFeatureOfContextNameAttribute()");
				 sblock();
				 line("return \"" + escapeToUnicode(a.getName())+"\";");
				 eblock();

				 override();
				 line("public String mdfGetContextName()");
				 sblock();
				 line("return " + vname(a)+" == null ? \"\" : "+vname(a)+";");
				 eblock();
			} else if (a.getAttributeKind() == AttributeKindEnum.VERSION_ATTRIBUTE) {
					 line("// generated by " + this.getClass().getSimpleName() + "#generateNameAccessor");
					 line("public String refGetElementName()");
					 sblock();
					 line("return " + vname(a) + " == null ? \"\" : " + vname(a) + ";");
					 eblock();

					 line("// generated by " + this.getClass().getSimpleName() + "#generateNameAccessor");
					 line("public String mdfGetFeatureOfNameAttribute()");
					 sblock();
					 line("return \"" + escapeToUnicode(a.getName()) + "\";");
					 eblock();
				 } else {
					 Log.errorMessage("Could not generate name accessor for attribute {0} because attributeKind is not supported!", new Object[] { a.getName() });
				 }
		}
	 }

   private void generateUnitAccessor(Attribute a) {
     Tag unitTag = null;
     Tag unitRelationTag = null;
     // The loop records the tags with ids "unit" and "unitRelation" and stops as soon as both have
     // been seen. A repeated tag id seen before the other overwrites the earlier one.
     for (Iterator tags = a.getTag().iterator(); tags.hasNext(); ) {
       Tag t = (Tag)tags.next();
       if ("unit".equals(t.getTagId())) {
         unitTag = t;
         if (unitRelationTag != null) break;
       } else if ("unitRelation".equals(t.getTagId())) {
         unitRelationTag = t;
         if (unitTag != null) break;
       }
     }
     if (unitTag != null) {
       line("// generated by " + this.getClass().getSimpleName() + "#generateUnitAccessor");
       line("public final String unitOf" + NameUtil.uname(a.getName()) + "()");
       sblock();

       // Only the first value of the unit tag is used. A unit tag with an empty value list makes
       // List.get throw IndexOutOfBoundsException during generation.
       String unitInTag = (String) unitTag.getValues().get(0);

       if (unitRelationTag != null) {
         String refName = (String) unitRelationTag.getValues().get(0);
         String refAccessor = _jmi.getter(refName);

         Namespace ns = a.getContainer();
         if(ns instanceof Classifier) {
           // When the named reference exists somewhere in the class or its supertypes, the
           // generated method prefers the referenced object's name and falls back to the tag's
           // unit text. When it is missing, an error is logged and only the tag text is returned.
           if (findReference((Classifier)ns, refName) != null) {
             line("String unitValueFromReference = null;");
             sif(refAccessor + " != null");
             line("unitValueFromReference = " + refAccessor + ".getName();");
             eif();
             line("return unitValueFromReference != null ? unitValueFromReference : \"" + escapeToUnicode(unitInTag) + "\";");
           } else {
             Log.errorMessage("reference to unit is not found. Class {0}, attribute {1}, tag value {2}", new Object[] { a.getContainer().getName(), a.getName(), refName });
             line("// reference to unit can''t be found, return value from unit tag");
             line("return \"" + escapeToUnicode(unitInTag) + "\";");
           }
         }
       } else {
         line("// relation to unit not defined, just return value from unit tag");
         line("return \"" + escapeToUnicode(unitInTag) + "\";");
       }

       eblock();
     }
   }

   /**
    * Breadth-first search from cls through its supertypes that returns the first Reference with
    * the given name. Every element taken from the worklist is cast to MofClass, and classes
    * reachable by several supertype paths may be scanned more than once.
    */
   private Reference findReference(Classifier cls, String refName) {
     List worklist = new LinkedList();
     worklist.add(cls);
     while (!worklist.isEmpty()) {
       MofClass mc = (MofClass)worklist.remove(0);
       worklist.addAll(mc.getSupertypes());
       for (Iterator features = mc.getContents().iterator(); features.hasNext(); ) {
         Object feature = features.next();
         if (feature instanceof Reference && refName.equals(((Reference)feature).getName())) {
           return (Reference)feature;
         }
       }
     }
     return null;
   }

	/**
	 * Letters and digits, as judged by Character.isLetterOrDigit and including non-ASCII letters,
	 * are copied unchanged. Every other char becomes a backslash-u escape of four hex digits,
	 * padded with leading zeros.
	 */
	private String escapeToUnicode(String value) {
		StringBuffer result = new StringBuffer(value.length() + 10);
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (Character.isLetterOrDigit(ch)) {
				result.append(ch);
			} else {
				// For a space (0x20) toHexString gives "20", "0000".substring(2) supplies "00",
				// and the output is the escape with 0020. A char with four hex digits gets no
				// padding.
				String hexValue = Integer.toHexString(ch);
				result.append("\\u");
				result.append("0000".substring(hexValue.length()));
				result.append(hexValue);
			}
		}
		return result.toString();
	}

   private void generateMutator (Attribute a)
   {
      // Optional attributes are checked first. An attribute that is neither optional nor single
      // gets no setter from this method.
      if (_jmi.isOptional(a))
          generateOptionalMutator(a);
      else if (_jmi.isSingle(a))
      {
          // Dual types get a primitive setter plus a boxed one, or the throwing pair when
          // volatile. Other single types get one object setter.
          if (_jmi.isDualType(a.getType()))
					{
						if( ((MOFAttributeImpl)a).isVolatile() ){
							generateVolatileScalarMutator(a);
							generateVolatileObjectMutator(a);
						} else {
							generateScalarMutator (a);
							generateDualMutator (a);
						}
					}
          else
              generateObjectMutator(a);
      }
   }


   private void generateAccessor (Attribute a) throws GGenException
   {
       // Multi-valued attributes are checked before the upper bound, so a collection getter is
       // chosen regardless of the other branches.
       if (_jmi.isMultiple(a))
       {
           generateCollectionAccessor(a);
       }
       else
       if (upper(a) == 1)
       {
           if (_jmi.isOptional(a))
               generateOptionalAccessor(a);
           else
           if (_jmi.isSingle(a))
           {
               if (_jmi.isDualFeatureType(a))
							 {
								 if( ((MOFAttributeImpl)a).isVolatile() ){
									 generateVolatileScalarGetter(a);
									 generateVolatileObjectAccessor(a);
								 } else {
									 generateScalarAccessor(a);
									 generateObjectAccessor(a);
								 }
							 }
               else
                   generateTypedAccessor(a);
           }
       }
   }


   private void generateFieldDeclaration(Attribute a)
                 throws GGenException
   {
       if (_jmi.isMultiple(a))
       {
           generateCollectionField(a);
           generateGetter(a);
       }
       else
       {
           if (upper(a) == 1)
           {
							 // MDFVolatileMap is responsible for volatile attributes
							 if( !((MOFAttributeImpl)a).isVolatile() ){
								 // Dates are stored as five byte fields rather than as one object
								 // field.
								 if (_jmi.isDate(a.getType()))
									 generateDateFields(a);
								 else
									 generateSimpleField(a);

								 generateSetMethodField(a);
							}

           }
           else
               throw new RuntimeException ("unrecognized upper bound: "+upper(a)+" xmi.id: "+a.getXMIID());
       }
   }





   /**
    * generate a field for collection, declare lazy, supply generator method.
    */
    private void generateCollectionField (Attribute a)
    {
			_jmi.genCollectionId(a);
			_jmi.genName(a);

			line ("// generateAssociationEnd check when here ??? Mx 20030807 (2)");
			// The collection field starts as null and is only read by the getter emitted in
			// generateGetter.
			sline ("protected "+colType(a)+ " "+vname(a)+" = null; // will be generated in "+("get" + _jmi.getter(_jmi.genName(a))) + " (4)");
    }

   /**
    * generates the lazily created collection getter
    */
   protected void generateGetter (Attribute a)
   {
		 line ("// colType getter changed by Mx 20030807");
		 line ("// generated in: GenAttributeAPI#generateGetter(Attribute)");
      line ("public "+colType(a)+" "+_jmi.getter(_jmi.genName(a)));
      sblock();

      // While the field is null, each call to the generated getter builds and returns a new
      // wrapper without storing it in the field. Under authority checks the restricted wrapper
      // also receives the attribute's constant for access control.
      sif(vname(a)+"== null");	{
				if (_jmi.isAuthorityCheck())	{
				   sline ("return new "+ MDFRestrictedFeatureListWrapper.class.getCanonicalName() + "( this, ");
				   // sline starts the statement and println finishes it, so the constructor call
				   // is emitted as one line. isUnique(a) is passed so the wrapper knows whether
				   // the collection is unique.
				   println (_jmi.genCollectionId(a)+", "+NameUtil.getConstantName(_jmi.getName(a))+", "+isUnique (a) +");");
				} else	{
				   sline ("return new "+ MDFFeatureListWrapper.class.getCanonicalName() +"( this, ");
				   println (_jmi.genCollectionId(a)+", "+isUnique (a) +");");
				}
      }
      pelse();
      {
				line ("return "+vname(a)+";");
      }
      eif();

      eblock();
   }


   /**
    * generate an accessor method wrapping relationship "n-m" to java
    */
   private void generateCollectionAccessor(Attribute a)
   {
      // The declared return type is the Java collection interface computed for the element type,
      // and the body delegates to the collection getter unless a return-override tag applies.
      String colType = _jmi.javaCollectionInterface(_jmi.type(a.getType()),a);

      line("public final "+colType+" "+_jmi.accessor(a));
      sblock();

     line ("checkExists();");
      String returnOverride = getSetReturnExpression(a);
      if (returnOverride != null) {
       line("return " + returnOverride + ";");
      } else {
			line ("return "+ (_jmi.getter(_jmi.genName(a))) +";");
	  }
      eblock();
   }

    private void generateOptionalAccessor(Attribute a)
        throws GGenException
    {
	Object initialValue = null;

	// datatype must be changed
	sline ("public final ");	{
	    // Plain data types are returned in scalar form, while structs, enums and non-DataType
	    // types are returned as their object type.
	    if (a.getType() instanceof DataType) {
		DataType t = (DataType)_jmi.dereference(a.getType());
		if (!_jmi.isStruct(t) && !_jmi.isEnum(t))
		    print (_jmi.scalarType(t));
		else
		    print (_jmi.type(t));
	    }
	    else
		print (_jmi.type(a.getType()));
	}
	println (" "+_jmi.accessor(a));
	sblock();

	{
	  line ("checkExists();");
	  String returnOverride = getSetReturnExpression(a);
	  if (returnOverride != null) {
	    line("return " + returnOverride + ";");
	  } else {
			// With authority checks, a caller lacking read access receives the initial-value
			// expression cut from the generated initializer text, as in the scalar getters.
			if (_jmi.isAuthorityCheck())	{
				sif ("hasReadAccess("+NameUtil.getConstantName(_jmi.getName(a))+")");	 {
							line ("return "+vname(a)+";");
				}
				eif();

				initialValue = a.getInitialValue();
				StringBuffer buff = new StringBuffer();
				appendInitialValue (a, (String)initialValue, buff);
				line ("return " + buff.substring(buff.indexOf("=") + 1, buff.length()));
		} else {
				line ("return "+vname(a)+";");
		}

	  }
	}
	eblock();
    }

	private void generateVolatileScalarGetter (Attribute attr)
	{
		StringBuffer buff = new StringBuffer();

		buff.append       ("public final ");
		DataType t = (DataType)_jmi.dereference(attr.getType());
		buff.append       (_jmi.scalarType(t));
		buff.append       (" ");
		buff.append       (_jmi.accessor(attr));

		line     (buff);
		sblock      ();
		String returnOverride = getSetReturnExpression(attr);
		if (returnOverride != null) {
			line("return " + returnOverride + ";");
		} else {
			// The primitive getter unboxes the boxed volatile getter by appending the primitive
			// type name and "Value()". Unlike the non-volatile getters, it emits no checkExists
			// call.
			line     ("return "+_jmi.accessorObject(attr)+"."+_jmi.primitiveType((DataType)attr.getType())+"Value();");
		}
		eblock      ();
	}


    /**
     *  generate Accessor for Volatile Attributes (MDFVolatileMap)
     */
 	private void generateVolatileObjectAccessor (Attribute a) throws GGenException
    {
	     StringBuffer buff = new StringBuffer();

	     buff.append       ("public final ");
	     buff.append	(_jmi.type(a.getType()));
	     buff.append		(" ");
	     buff.append		(_jmi.accessorObject(a));

	     line     (buff);
	     sblock      ();

	     line (_jmi.type(a.getType()) + " res = null;");

	     line(MDFVolatileMap.class.getCanonicalName()+" volatileMap = (" + MDFVolatileMap.class.getCanonicalName() + ")repository.checkVolatileAttributeMap("
	                    +NameUtil.getConstantName(a.getName())+");");
	     sif("volatileMap != null");
	     line("res = ("+_jmi.type(a.getType())+") volatileMap.get(this);");
	     eif();
		 sif("res == null");
		 line("res = " + getDefaultValueExpression(a)+";");
		 eif();

	 	 line ("return res;");
	     eblock      ();
     }

    /**
     * get Initial value expression for attribute
     *
     * @param a
     * @return string
     * @throws GGenException
     */
    private String getDefaultValueExpression(Attribute a) throws GGenException {
    	String initialValueExpression = null;

		String initialValue = a.getInitialValue();
		if (initialValue == null || initialValue.equals("")) {
			// make initial values for some data type (assign null if unknown datatype)
			// primitive types and other
			if (_jmi.isBoolean(a.getType())) {		// NB booleans should never be null in the repository!
				initialValueExpression = "Boolean.FALSE";
			} else if (_jmi.isFloat(a.getType())
					|| _jmi.isDouble(a.getType())
					|| _jmi.isLong(a.getType())
					|| _jmi.isInteger(a.getType())
				) {
					initialValueExpression = "new " + _jmi.type(a.getType())+"(0)";
			} else {
					initialValueExpression = "null";
			}
		} else {
			if (_jmi.isBoolean(a.getType())) {
				// For a boolean, the initial value text is emitted as is. For example, "true"
				// becomes "res = true;" in the volatile getter.
				initialValueExpression = initialValue;
			} else if (_jmi.isDualType(a.getType())) {
				// TODO doesn't work with TypeFactory yet (DoubleMetaData)
				initialValueExpression = "new " + _jmi.type(a.getType()) + "(" + initialValue + ")";
			} else if (_jmi.isString (a.getType())) {
				initialValueExpression = "new " + _jmi.type(a.getType()) + "(\"" + initialValue + "\")";
			} else {
				throw new GGenException("the default value coulnd not be assigned cause the type is not implemented here! " +
						"attributeName="+a.getName()+" type="+a.getType().getName());
			}
		}

    	return initialValueExpression;
    }

   private void generateScalarAccessor (Attribute a)
                      throws GGenException
   {
       StringBuffer buff = new StringBuffer();

       buff.append       ("public final ");
       DataType t = (DataType)_jmi.dereference(a.getType());
       buff.append       (_jmi.scalarType(t));
       buff.append       (" ");
       buff.append       (_jmi.accessor(a));

       line     (buff);
       sblock      ();
       line     ("checkExists();");
       String returnOverride = getSetReturnExpression(a);
       if (returnOverride != null) {
           line("return " + returnOverride + ";");
       }
       else if (_jmi.isAuthorityCheck())	{
    	   sif("hasReadAccess("+NameUtil.getConstantName(_jmi.getName(a))+")");	 {
           line("return "+vname(a)+";");
    		}
        eif();

    	String defValue = a.getInitialValue();
        StringBuffer initializer = new StringBuffer();
        appendInitialValue(a, defValue, initializer);
        line ("return " + initializer.substring(initializer.indexOf("=") + 1, initializer.length()));
       } else {
    	   line("return "+vname(a)+";");
       }

       eblock      ();
   }

   private void generateObjectAccessor (Attribute a)
   {
			StringBuffer buff = new StringBuffer();

			buff.append       ("public final ");
			buff.append	(_jmi.type(a.getType()));
			buff.append		(" ");
			buff.append		(_jmi.accessorObject(a));

			line     (buff);
			sblock      ();
			line	("checkExists();");
			buff.append       ("return ");
			buff.append       ("new ");
			buff.append       (_jmi.type(a.getType()));
			buff.append       ("(");
			// With authority checks the boxed value comes from the primitive getter, so the access
			// check applies; otherwise it boxes the field directly.
			if (_jmi.isAuthorityCheck())	 buff.append	(_jmi.accessor(a));
			else	 buff.append	(vname(a));
			buff.append       (");");
			line  (buff);
			eblock      ();
   }

   private void generateTypedAccessor (Attribute a)
                  throws GGenException
   {
       Classifier t = a.getType();

       StringBuffer buff = new StringBuffer();

       // Only the exact property value "false" drops the final modifier. A missing property or any
       // other value keeps getters final.
       if ("false".equals(getGenerator().getProperty("generate.getter.final"))) {
           buff.append("public ");
       } else {
           buff.append("public final ");
       }

       // Inner data types return the field cast to their inner type. Other types pass the field
       // through expandedConvertObjectToExpression to obtain the declared type.
       if (isInnerDataType(a))
       {
           String type = _jmi.typeInnerDataType((DataType)t);

           buff.append(type);
           buff.append (" "+_jmi.accessor(a));

           line (buff);
           sblock();
           line ("checkExists();");
           String returnOverride = getSetReturnExpression(a);
           if (returnOverride != null) {
             line("return " + returnOverride + ";");
           } else {
           if (_jmi.isAuthorityCheck())
           {
                 sif("hasReadAccess("+NameUtil.getConstantName(_jmi.getName(a))+")");	 {
                     line ("return ("+type+")"+vname(a)+";");
                 }
                 eif();

                    // the default may be used.
								String defValue = a.getInitialValue();
								StringBuffer initializer = new StringBuffer();
								appendInitialValue(a, defValue, initializer);
								line ("return " + initializer.substring(initializer.indexOf("=") + 1, initializer.length()));
           }
           else
           {
                   line ("return ("+type+")"+vname(a)+";");
           }
           }
           eblock();
       }
       else
       {
           buff.append       (_jmi.type(t));
           buff.append       (" ");
           buff.append       (_jmi.accessor(a));

           line     (buff);
           sblock      ();
           line     ("checkExists();");
           String returnOverride = getSetReturnExpression(a);
           if (returnOverride != null) {
               line("return " + returnOverride + ";");
           } else if (_jmi.isAuthorityCheck()) {
                 sif("hasReadAccess("+NameUtil.getConstantName(_jmi.getName(a))+")");	 {
                     line ("return "+expandedConvertObjectToExpression (t,vname(a))+";");
                 }
                 eif();

                    // the default may be used.
								String defValue = a.getInitialValue();
								StringBuffer initializer = new StringBuffer();
								appendInitialValue(a, defValue, initializer);
								line ("return " + initializer.substring(initializer.indexOf("=") + 1, initializer.length()));
					 } else {
                 line ("return " + expandedConvertObjectToExpression (t,vname(a)) + ";");
           }
           eblock();
       }
   }





    private void generateOptionalMutator (Attribute a)
    {
     Classifier t = a.getType();
     // The parameter is named value and immediately copied into newValue, so importRichText may
     // replace newValue without altering the caller's argument.
     String mutPar = (isInnerDataType(a)?_jmi.typeInnerDataType((DataType)t):_jmi.type(t))+" value";

     line ("public final void "+_jmi.mutator(a,mutPar));
     sblock();
     { String type = (isInnerDataType(a)?_jmi.typeInnerDataType((DataType)t):_jmi.type(t));
       line(type+" newValue = value;");
     }
     {
       generateMutatorPreamble(a);

       if (_jmi.isAuthorityCheck())	{
     	   sif("!hasWriteAccess("+NameUtil.getConstantName(_jmi.getName(a))+")"); {
    			 line("return;");
     		}
         eif();
        }
        // The old field value is captured before any change, so undo, change-log and event calls
        // can report old and new values.
        line (scalarOrDualType(a)+ " __saved = "+vname(a)+";");

        smodifierAttribute (NameUtil.getConstantName(_jmi.getName(a)),"__saved","value");
        // The change test compares the field with the converted new value using
        // buildChangeCondition, so strings and rich text are compared by equalsSafely rather than
        // by identity.
        sif(buildChangeCondition(vname(a), convertObjectToExpression(a, "newValue"), a.getType()));

        importRichText(a);
        line(vname(a)+" = "+convertObjectToExpression(a, "newValue")+";");

        // For rich text, the new value is attached to this object's outermost package and stored,
        // and the replaced value is marked for cleanup, each only when non-null.
        if (_jmi.isRichText(a.getType())) {
   		       sif(vname(a) + " != null");
   		           line(vname(a) + ".setOutermostPackage(this.mdfGetOutermostPackage());");
   		           line(vname(a) + ".storeMDFRichText();");
   		       eif();
   		       sif("__saved != null");
   		           line("__saved.markRichTextAsCandidateForCleanup();");
   		       eif();
    	 }
        if (_jmi.isStruct(a.getType())) {
            sif(vname(a)+" != newValue");
            line("// " + vname(a) + ".mdfFreeze();");
            eif();
        }

        // The old value is unregistered and the new one registered with this object as referrer,
        // with composite handling taken from isComposite.
        genUnrefThis (null, "(("+castedType(a)+")__saved)", isComposite(a), name(a), true);
        genRefThis (null, "((" +castedType(a)+")newValue)", isComposite(a), name(a), true, null);

        sif("needUndo()");	{
          line("logPropertySet("+(vname(a)+"_setMethod, __saved, "+convertObjectToExpression(a, "newValue") )+");");
        } eif();

        // A missing attribute kind is reported as VERSION_ATTRIBUTE to the sync, change-log and
        // event calls.
        Enum attributeKind = (Enum)a.getAttributeKind();
        if (attributeKind == null) {
            attributeKind = AttributeKindEnum.VERSION_ATTRIBUTE;
        }

        if (_jmi.isGenerateContainerSupport()) {
            sif(" needContainerSync() ");	{
                line("syncAttributeChange(this, \"" +
                        name(a) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name()
                        + ", " + "__saved, "+convertObjectToExpression(a, "newValue")+");");
            }
            eif();
        }
        sif( "mdfNeedChangeLog()");
        line( "mdfChangeLogAttributeChange(this, \"" +
                name(a) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name()
                + ", " + "__saved, "+convertObjectToExpression(a, "newValue")+");");
        eif();

        generateModificationDocumentation(thisCls);

        sif("needEvent()");
        line("firePropertySet(\"" + name(a) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name() + ", " + "__saved, "+convertObjectToExpression(a, "newValue") + ");");
        eif();

     }
     eif();

     emodifier();
     eblock();
    }





   /**
    * Pool Generation Method
    */
   private void generateScalarMutator (Attribute a)
   {
      DataType t = (DataType)_jmi.dereference(a.getType());

      String mutPar = _jmi.scalarType(t)+ " newValue";
      line ("public void "+_jmi.mutator(a,mutPar));
      sblock();
      {
          generateMutatorPreamble(a);

          if (_jmi.isAuthorityCheck())	{
					sif("!hasWriteAccess("+NameUtil.getConstantName(_jmi.getName(a))+")");	 {
					    line("return;");
					}
					eif();
				}

          // Here the modifier is opened with the current field as the old value, and __saved is
          // captured only inside the change block.
          smodifierAttribute (NameUtil.getConstantName(_jmi.getName(a)),vname(a),"newValue");
          // Nothing below runs unless the value actually differs, so repeated sets with the same
          // value produce no undo entry or events.
          sif(buildChangeCondition(vname(a), "newValue", a.getType()));

          {
                line (scalarOrDualType(a)+ " __saved = "+vname(a)+";");

                  line (vname(a)+" = newValue;");

                  // Only attributes tagged AUTO_VALUE_ID notify mdfAutoValueIdChanged after the
                  // assignment.
                  if (_generator.getTags(a).get(MDFTag.AUTO_VALUE_ID) != null) {
                      line("mdfAutoValueIdChanged("+NameUtil.getConstantName(_jmi.getName(a))+", newValue);");
                  }

                  if (_jmi.isStruct(a.getType())) {
                      sif(vname(a)+" != newValue");
                      line("// " + vname(a) + ".mdfFreeze();");
                      eif();
                  }

                  sif("needUndo()");  {
                      line("logPropertySet(" + vname(a) + "_setMethod, __saved, newValue);");
                  }
                  eif();

                  Enum attributeKind = (Enum)a.getAttributeKind();
                  if (attributeKind == null) {
                      attributeKind = AttributeKindEnum.VERSION_ATTRIBUTE;

                  }

                  if (_jmi.isGenerateContainerSupport()) {
                      sif(" needContainerSync() ");	{
                          line("syncAttributeChange(this, \"" +
                                  name(a) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name()
                                  + ", " + "__saved, newValue);");
                      }
                      eif();
                  }

                  sif( "mdfNeedChangeLog()");
                  line( "mdfChangeLogAttributeChange(this, \"" +
                          name(a) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name()
                          + ", " + "__saved, newValue);");
                  eif();

              generateModificationDocumentation(thisCls);

              sif("needEvent()");
              line("firePropertySet(\"" + name(a) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name() + ", " + "__saved, newValue);");
              eif();

          	}
          	eif();
        }
      emodifier();
      eblock();
    }

   /**
    * Emits guard statements that make a generated setter return before changing anything. The two
    * NON_FINALIZABLE kinds skip the first group of guards. Configuration attributes require
    * mdfContextAttributesChangable. All other kinds, including a null kind, require
    * mdfIsCheckedOut and throw InvisibleReuseException when the object has invisible reuse. Every
    * kind finally requires ownership to allow the change.
    */
   private void generateMutatorPreamble(Attribute a) {
     if (!EnumSet.of(AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE, AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE).contains(a.getAttributeKind())) {
       if (a.getAttributeKind() == AttributeKindEnum.CONFIGURATION_ATTRIBUTE) {
         sif("!mdfContextAttributesChangable("+NameUtil.getConstantName(_jmi.getName(a))+")");
         line("return;");
         eif();
       } else {
         sif("!mdfIsCheckedOut()");
         line("return;");
         eif();
         sif(MDFObjectUtil.class.getCanonicalName()+".hasInvisibleReuse(this)");
         line("throw new "+InvisibleReuseException.class.getCanonicalName()+"(this);");
         eif();
       }
     }

     sif("!mdfArtifactIsChangeableBecauseOfOwnership()");
     line("return;");
     eif();
   }

   /**
    * factory method for the mutator for volatile Attributes in the MDFVolatileMap
    */
   private void generateVolatileScalarMutator (Attribute a)
   {
	  DataType t = (DataType)_jmi.dereference(a.getType());

	  String mutPar = _jmi.scalarType(t)+ " newValue";
	  line ("public void "+_jmi.mutator(a,mutPar));
	  sblock();
	  // The generated setter always throws, because volatile values live only in the repository
	  // map and cannot be set through this object.
	  line("throw new RuntimeException(\"setter is not available for volatile Attributes!\");");

      eblock();
   }

   /**
    * factory method for the mutator for volatile Attributes in the MDFVolatileMap
    */
   private void generateVolatileObjectMutator (Attribute a)
   {
		 String type = _jmi.type(a.getType());
		 String mutPar = type+ " newValue";

		 line ("public final void "+_jmi.mutator(a,mutPar));
		 sblock();
		 line("throw new RuntimeException(\"setter is not available for volatile Attributes!\");");
		 eblock();
   }

   /**
    * factory method for the mutator
    */
   private void generateDualMutator (Attribute a)
   {
		 String type = _jmi.type(a.getType());
		 String mutPar = type+ " newValue";

		 String unboxCall = methodJavaTypeValue(a.getType());
		 String suffix = (null == unboxCall) ? "" : "." + unboxCall;
		 line ("public final void "+_jmi.mutator(a,mutPar));
		 sblock();
          // The boxed setter rejects null, then unboxes through the suffix (for example
          // ".doubleValue()") and delegates to the scalar setter. A null unboxCall means the value
          // is passed unchanged.
          nullPointerExceptionControl("newValue");
          {
              line (_jmi.mutator(a,"newValue" + suffix)+";");
          }
		 eblock();
   }

   private void generateObjectMutator (Attribute a)
   {
       line("//generateObjTypeUnDualAttrMutator");
       Classifier t = a.getType();
       // Inner data types use their inner type name for the parameter; other types use the regular
       // type name.
       String type = isInnerDataType(a) ? _jmi.typeInnerDataType((DataType)t) : _jmi.type(t);

       String mutPar = type+" value";
       line ("public final void "+_jmi.mutator(a,mutPar));
       sblock();
       {
           type = isInnerDataType(a) ? _jmi.typeInnerDataType((DataType)t) : _jmi.type(t);
           line(type+" newValue = value;");
       }
       {
           generateMutatorPreamble(a);

           if (_jmi.isAuthorityCheck())	{
        	   sif("!hasWriteAccess("+NameUtil.getConstantName(_jmi.getName(a))+")");	{
        		   line("return;");
        	   }
        	   eif();
           }
           // For dates, the old value is rebuilt from the five byte fields through
           // getDateFromByte.
           if (_jmi.isDate (a.getType()))
               line (scalarOrDualType(a)+" __saved = getDateFromByte("+vname(a)+"_0, "+vname(a)+"_1, "+vname(a)+"_2, "+vname(a)+"_3, "+vname(a)+"_4);");
           else
               line (scalarOrDualType(a)+ " __saved = "+vname(a)+";");

           // accepted
           smodifierAttribute (NameUtil.getConstantName(_jmi.getName(a)),"__saved","value");
           if (_jmi.isDate (a.getType())) {
               // The arguments are swapped so that the byte-field prefix comes second, which the
               // date form of buildChangeCondition needs. This yields
               // "!compareDateWithByteDate(newValue, f_0, f_1, f_2, f_3, f_4)" for a field prefix
               // f.
               sif(buildChangeCondition("newValue", vname(a), a.getType()));
               {
                   // The new date is split into five bytes and written to the five fields. The
                   // code assumes getByteFromDate returns at least five bytes.
                   line ("byte[] bytearr = getByteFromDate(newValue);");
                   line (vname(a)+"_0 = bytearr[0];");
                   line (vname(a)+"_1 = bytearr[1];");
                   line (vname(a)+"_2 = bytearr[2];");
                   line (vname(a)+"_3 = bytearr[3];");
                   line (vname(a)+"_4 = bytearr[4];");
               }
           }
           else {
               // Non-date values are converted to the stored form before both the comparison and
               // the assignment. Rich text from another outermost package is imported first.
               sif(buildChangeCondition(vname(a), convertExpressionToObject(a.getType(), "newValue"), a.getType()));

               importRichText(a);
               line(vname(a)+" = "+convertExpressionToObject(a.getType(), "newValue")+";");
           }

           if (_jmi.isRichText(a.getType())) {
                  sif(vname(a) + " != null");
                      line(vname(a) + ".setOutermostPackage(this.mdfGetOutermostPackage());");
                      line(vname(a) + ".storeMDFRichText();");
                  eif();
                  sif("__saved != null");
                      line("__saved.markRichTextAsCandidateForCleanup();");
                  eif();
              }

              if (_jmi.isStruct(a.getType())) {
                  sif(vname(a)+" != "+convertObjectToExpression(a, "newValue") );
                  line("// " + vname(a) + ".mdfFreeze();");
                  eif();
              }
        // The old value is unregistered and the new one registered as referring to this object, as
        // in the optional setter.
        genUnrefThis (null, "(("+castedType(a)+")__saved)", isComposite(a), name(a), true);
        genRefThis (null, "((" +castedType(a)+")newValue)", isComposite(a), name(a), true, null);

        sif("needUndo()");	{
          line("logPropertySet("+(vname(a)+"_setMethod, __saved, "+convertObjectToExpression(a, "newValue"))+");");
        } eif();

        Enum attributeKind = (Enum)a.getAttributeKind();
        if (attributeKind == null) {
            attributeKind = AttributeKindEnum.VERSION_ATTRIBUTE;
        }

        if (_jmi.isGenerateContainerSupport()) {
            sif(" needContainerSync() ");	{
                line("syncAttributeChange(this, \"" +
                        name(a) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name()
                        + ", " + "__saved, "+convertObjectToExpression(a, "newValue")+");");
            }
            eif();
        }
        sif( "mdfNeedChangeLog()");
        line( "mdfChangeLogAttributeChange(this, \"" +
                name(a) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name()
                + ", " + "__saved, "+convertObjectToExpression(a, "newValue")+");");
        eif();

        generateModificationDocumentation(thisCls);

        sif("needEvent()");
        line("firePropertySet(\"" + name(a) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name() + ", " + "__saved, "+convertObjectToExpression(a, "newValue") + ");");
        eif();

       }
       eif();

       emodifier();
       eblock();
   }

  /**
   * Returns the source text of a "value changed" test. Dates compare a value against five byte
   * fields named by suffixing the second argument with _0 to _4. Strings and rich text use
   * equalsSafely, and anything else uses !=. For example, ("x", "newValue", String) gives
   * "!equalsSafely(x,newValue)".
   */
  private String buildChangeCondition(String oldValue, String newValue, Classifier type) {
    Classifier dereferencedType = _jmi.dereference(type);

    String condition = null;
    if (_jmi.isDate(dereferencedType)) {
      condition = "!compareDateWithByteDate("+oldValue+", "+newValue+"_0, "+newValue+"_1, "+newValue+"_2, "+newValue+"_3, "+newValue+"_4)";
    } else if (_jmi.isString(dereferencedType) || _jmi.isRichText(dereferencedType)) {
      condition = "!equalsSafely("+oldValue+","+newValue+")";
    } else {
      condition = oldValue + "!= " + newValue;
    }

    return condition;
  }

  private void importRichText(Attribute a) {
	// TODO move to MDFImportUtil when finish
	if (_jmi.isRichText(a.getType())) {
	  // Rich text that belongs to a different outermost package is imported before assignment.
	  // Null values and values without a package are left as they are.
	  sif("newValue != null && newValue.getOutermostPackage() != null && !this.mdfGetOutermostPackage().equals(newValue.getOutermostPackage())");
		  line("newValue = importMDFRichText(newValue);");
	  eif();
	}
  }

   private void generateSimpleField (Attribute a)
                   throws GGenException
   {
       StringBuffer buff = new StringBuffer();

       buff.append ("protected ");
       // Inner data types declare the field with their JMI type, while other types use
       // attributeTypeCreationType.
       buff.append (isInnerDataType(a)?_jmi.type(a):attributeTypeCreationType(a));
       buff.append (" ");
       buff.append (vname(a));
       appendFieldInitializer (a, a.getInitialValue(), buff);

       line (buff);
   }


   /**
    * Generate a series of five fields holding the byte encoding of a date
    */
   private void generateDateFields (Attribute a)
                    throws GGenException
   {
       // Produces the fields name_0 to name_4. Each is initialized to 0 because
       // appendFieldInitializer ignores the initial value for dates.
       for (int i = 0; i < 5; ++i) {
           StringBuffer buff = new StringBuffer();

           buff.append ("protected ");
           buff.append (isInnerDataType(a)?_jmi.type(a):attributeTypeCreationType(a));
           buff.append (" ");
           buff.append (vname(a)+"_"+ i);
           appendFieldInitializer (a, a.getInitialValue(), buff);

           line (buff);
       }
   }

   private void appendFieldInitializer (Attribute a, String initialValue, StringBuffer buff)
                    throws GGenException
   {

       // Dates always get " = 0;" regardless of the attribute's initial value, since they are
       // stored as byte fields.
       if (_jmi.isDate (a.getType())) buff.append (" = 0;");
       else appendInitialValue(a, initialValue, buff);
   }


    /**
     * Appends an initializer beginning with " = " and ending with ";". Several getters rely on
     * that layout when they cut the text after the first "=". With no value, booleans get false,
     * numeric and byte types get 0, and others get null. With a value, the text is copied with a
     * type suffix or wrapper.
     */
    private void appendInitialValue(Attribute a, String initialValue, StringBuffer buff) throws GGenException {
        if (initialValue == null || initialValue.equals("")) {
	    // make initial values for some data type (assign null if unknown datatype)
	    // primitive types and other
	    if (_jmi.isBoolean(a.getType())) {
		// NB booleans should never be null in the repository!
		buff.append (" = false;");
	    } else if (_jmi.isFloat(a.getType())
		       || _jmi.isDouble(a.getType())
		       || _jmi.isLong(a.getType())
		       || _jmi.isInteger(a.getType())
		       || _jmi.isByte(a.getType())) {
		buff.append (" = 0;");
	    } else {
		buff.append (" = null;");
	    }
	} else {
	    // Byte is handled only in the empty-value branch, so a byte attribute with a non-empty
	    // initial value falls through to the GGenException below.
	    buff.append(" = ");
	    if (_jmi.isBoolean(a.getType())) {
		buff.append(initialValue);
	    } else if (_jmi.isDouble(a.getType())) {
		// Literal suffixes give the value its Java type. For example, the double "1.5" becomes
		// "1.5d" and the long "42" becomes "42l", while integers are copied unchanged.
		buff.append(initialValue);
		buff.append("d");	// attention small "d"
	    } else if (_jmi.isEnum(a.getType())) {
            // Enums are resolved at run time by repository.forName from the type name and the
            // initial value text, with the result cast to the attribute's type.
            buff.append("(");
            buff.append(isInnerDataType(a) ? _jmi.type(a) : scalarOrDualType(a));
            buff.append(")");
            buff.append("repository.forName /* fix: forNameOld( */ (\"");
		    buff.append(a.getType().getName());
		    buff.append("\", \"");
		    buff.append(initialValue.toString());
		    buff.append("\")");
	    } else if (_jmi.isFloat(a.getType())) {
		buff.append(initialValue);
		buff.append("f");	// attention small "f"
	    } else if (_jmi.isInteger(a.getType())) {
		buff.append(initialValue);
	    } else if (_jmi.isLong(a.getType())) {
		buff.append(initialValue);
		buff.append("l");	// attention small "l"
	    } else if (_jmi.isString(a.getType())) {
		// Strings and structs are quoted without escaping, so an initial value containing a quote
		// or backslash yields an invalid literal.
		buff.append("\"");
		buff.append(initialValue);
		buff.append("\"");
	    } else if (_jmi.isStruct(a.getType())) {
		buff.append("\"");
		buff.append(initialValue);
		buff.append("\"");
	    } else {
		throw new GGenException("the default value coulnd not be assigned cause the type is not implemented here! attributeName="+a.getName()+" type="+a.getType().getName());
	    }

	    buff.append("; // assign initial value from mof file attribute initialValue (Mx 20041120)");
	}
    }

    /**
     * Emits a static reflective Method constant, name_setMethod, resolved through mdfGetMethod1
     * from the owning class literal, the mutator name and the parameter class. The generated undo
     * logging passes this constant to logPropertySet.
     */
    private void generateSetMethodField(Attribute a) {
        StringBuffer buff = new StringBuffer();

        buff.append("private static final Method ").append(vname(a)).append("_setMethod");
        buff.append(" = mdfGetMethod1(").append(getMethodOwnerPrefix());
        buff.append(_jmi.nameOfMutator(a)).append("\", ");
        buff.append(isInnerDataType(a) ? _jmi.type(a) : scalarOrDualType(a));
        buff.append(".class);");

        line(buff);
    }

    private String getMethodOwnerPrefix() {
	String suffix = "";
	if(scopeKind == ScopeKindEnum.CLASSIFIER_LEVEL) {
	    suffix = "Class";
	}
	// The returned text ends with an opening quote, which generateSetMethodField closes after the
	// mutator name, giving "<package>.<Class>.class, \"<mutator>\", ". The class name gets the
	// "Class" suffix at classifier scope.
	return  _jmi.javaClassPackage(thisCls.getContainer()) + "." + _jmi.nameOfClass(getName(thisCls), suffix) + ".class, \"";
    }

	/**
	 * get Expression which should stand instead of the return value of set<Attribute>() method
	 * @param a
	 * @return expression or null if there is no tag for this expression
	 */
  private String getSetReturnExpression(Attribute a) {
  	Tag tag = _generator.getTag(a, MDFTag.SET_ATTRIBUTE_RETURN_VALUE);
  	if (tag != null) {
  		List values = tag.getValues();
  		if(values != null) {
  			for (Iterator it = values.iterator(); it.hasNext();) {
  				String v = (String) it.next();
  				String[] tokens = v.split(":");
  				// Values without exactly one colon are skipped, so an expression that itself
  				// contains ":" can never be selected.
  				if (tokens.length == 2) {
  					String tagName = tokens[0];
  					String expression = tokens[1];
  					MDFTag mdfTag = MDFTag.valueOfTagId(tagName);
					if (mdfTag != null && _generator.hasTag(thisCls, mdfTag, true)) {
						return expression;
					}
  				}
  			}
  		}
  	}
  	// Null means no override applies, and the caller emits its usual return statement.
  	return null;
  }

}
