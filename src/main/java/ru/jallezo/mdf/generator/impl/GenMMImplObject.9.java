package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.ScopeKindEnum;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class GenMMImplObject extends GenMMInterfaceWriter {

    protected MofClass thisCls; // the whole class being based upon
    protected Set<AssociationEnd> instanceOtherEnds = new HashSet<AssociationEnd>(); // the "other" ends of the composite inverse relations that are instance level only

    /**
       * generate (de)serialization methods
       */
    protected void generateSerialization() throws GGenException {
        // Only attributes declared in the classes from notImpl() are serialized at this level, and
        // INTERNAL-tagged ones are skipped. Booleans are only counted because their values live in
        // the packed _flagBlock bytes, not in separate fields.
        Set<Attribute> attributes = new HashSet<Attribute>();
        int boolAttrCount = 0;
        for (final MofClass mc : notImpl()) {
            for (Object ce : mc.getContents()) {
                if (ce instanceof Attribute) {
                    if (!_generator.hasTag((ModelElement) ce, MDFTag.INTERNAL)) {
                        if (_jmi.isBoolean(((Attribute) ce).getType())) {
                            boolAttrCount++;
                        } else {
                            attributes.add((Attribute) ce);
                        }
                    }
                }
            }
        }
        // Both generators get the same set instance, unchanged in between, so they iterate it in
        // the same order. The read side must consume fields in exactly the order the write side
        // emits them.
        generateWriteArtifact(attributes, boolAttrCount);
        generateReadArtifact(attributes, boolAttrCount);
    }

    private void generateWriteArtifact(Set<Attribute> nonBoolAttrList, int boolAttrCount) throws GGenException {
        // write the values of the attributes
        override();
        line("protected void writeArtifact(" + ObjectOutputStream.class.getCanonicalName() + " outputStream," + MDFOutermostPackageImpl.SerializationEnvironment.class.getCanonicalName() + " saveEnvironment) throws " + IOException.class.getCanonicalName());
        sblock();
        if (boolAttrCount > 0) {
            // This is the position of this level's first boolean among all instance-level booleans
            // of thisCls. For example, with 11 in total and 5 here, the index is 6: block 0, bit
            // 6.
            final int boolAttrIndex = getAllBooleanAttributesCount(thisCls, ScopeKindEnum.INSTANCE_LEVEL) - boolAttrCount;
            int actBlockId = (int) Math.floor(boolAttrIndex / FLAG_BLOCK_SIZE);
            int _boolAttrCount = boolAttrCount;
            int actIndex = boolAttrIndex % FLAG_BLOCK_SIZE;
            assertTrue("error in calculating index of boolean attribute in flag block", actIndex >= 0);
            // Only blocks whose first bit belongs to this level are written. With the 6/5 example,
            // block 0 is skipped because it is already partly filled, 5 - (8 - 6) = 3 bits remain,
            // block 1 is written, and then 3 - 8 < 0 stops the loop.
            do {
                if ((actIndex % FLAG_BLOCK_SIZE) == 0) {
                    // writeByte holds exactly 8 bits, so any other block size would truncate or
                    // misalign the stream.
                    if (FLAG_BLOCK_SIZE != 8) { throw new GGenException("FlagBlock Size changed use other Method than writeByte"); }
                    line("outputStream.writeByte(_flagBlock" + actBlockId + ");");
                }
                _boolAttrCount -= (FLAG_BLOCK_SIZE - actIndex);
                actBlockId++;
                actIndex = 0;
            } while (_boolAttrCount > 0);
        }

        // Reference-typed values are preceded by a boolean presence marker through
        // writeNullableField. Primitives and the date bytes are written bare and always take a
        // fixed width.
        for (Attribute attribute : nonBoolAttrList) {
            final Classifier attrType = attribute.getType();
            //use outputStream.writeObject(Object obj) to write "complex' aggregates
            if (_jmi.isString(attrType)) {
                writeNullableField(attribute, "internalWriteString(" + vname(attribute) + ",outputStream);");
            } else if (_jmi.isBoolean(attrType)) {
                // Unreachable while generateSerialization keeps booleans out of this set.
                throw new GGenException("Error in algorithm, boolean attributes should be already written.");
            } else if (_jmi.isInteger(attrType)) {
                line("outputStream.writeInt(" + vname(attribute) + ");");

            } else if (_jmi.isLong(attrType)) {
                line("outputStream.writeLong(" + vname(attribute) + ");");

            } else if (_jmi.isFloat(attrType)) {
                line("outputStream.writeFloat(" + vname(attribute) + ");");

            } else if (_jmi.isDouble(attrType)) {
                line("outputStream.writeDouble(" + vname(attribute) + ");");

            } else if (_jmi.isEnum(attrType)) {
                writeNullableField(attribute, "outputStream.writeObject(" + vname(attribute) + ");");
            } else if (_jmi.isDate(attrType)) {
                // A date attribute is stored as five byte fields suffixed _0 to _4, and the read
                // side restores the same five in the same order.
                for (int j = 0; j < 5; j++) {
                    line("outputStream.writeByte(" + vname(attribute) + "_" + j + ");");
                }
            } else if (_jmi.isSimpleDate(attrType)) {
                writeNullableField(attribute, "outputStream.writeLong(" + vname(attribute) + ".getTime());");
            } else if (_jmi.isRichText(attrType)) {
                writeNullableField(attribute, "internalWriteMDFRichText(" + vname(attribute) + ",outputStream);");
            } else if (_jmi.isStruct(attrType)) {
                throw new GGenException("Struct as data type is not supported for attributes - attribute in error is " + attribute.getName());
            } else if (_jmi.isBigInteger(attrType) || _jmi.isBigDecimal(attrType) || _jmi.isBoxed(attrType)) {
                writeNullableField(attribute, "outputStream.writeObject(" + vname(attribute) + ");");
            } else { throw new GGenException("Unsupported attribute type of attribute " + attribute.getName()); }
        }
        // Subclass data precedes superclass data in the stream, and readArtifact delegates to
        // super at the same point to stay aligned.
        line("super.writeArtifact(outputStream,saveEnvironment);");
        eblock();

        override();
        line("protected void writeRelations(" + ObjectOutputStream.class.getCanonicalName() + " outputStream, " + MDFOutermostPackageImpl.SerializationEnvironment.class.getCanonicalName() + " saveEnvironment) throws " + IOException.class.getCanonicalName());
        sblock();

        //write the values of the instance-level composite inverse relations
        for (AssociationEnd end : instanceOtherEnds) {
            if (_jmi.isMulti(end)) {
                line("internalWriteMultiRelation(" + vname(end) + ", outputStream, saveEnvironment);");
            } else {
                line("internalWriteSingleRelation(" + vname(end) + ", outputStream, saveEnvironment);");
            }
        }
        line("super.writeRelations(outputStream, saveEnvironment);");
        eblock();
    }

    /**
     * Emits a true marker plus the value, or a lone false marker for null. On read, a false marker
     * leaves the field untouched.
     */
    private void writeNullableField(Attribute attribute, String line) {
        sif(vname(attribute) + " != null");
        line("outputStream.writeBoolean(true);");
        line(line);
        pelse();
        line("outputStream.writeBoolean(false);");
        eif();
    }

    private void generateReadArtifact(Set<Attribute> nonBoolAttrList, int boolAttrCount) throws GGenException {
        override();
        line("protected void readArtifact(" + MDFOutermostPackageImpl.SerializationEnvironment.class.getCanonicalName() + " serializationEnvironment, " + ObjectInputStream.class.getCanonicalName() + " inputStream) throws " + IOException.class.getCanonicalName() + "," + ClassNotFoundException.class.getCanonicalName());
        sblock();

        //first read the flag block
        if (boolAttrCount > 0) {
            final int boolAttrIndex = getAllBooleanAttributesCount(thisCls, ScopeKindEnum.INSTANCE_LEVEL) - boolAttrCount;
            int actBlockId = (int) Math.floor(boolAttrIndex / FLAG_BLOCK_SIZE);
            int _boolAttrCount = boolAttrCount;
            int actIndex = boolAttrIndex % FLAG_BLOCK_SIZE;
            assertTrue("error in calculating index of boolean attribute in flag block", actIndex >= 0);

            // Mirrors the write loop exactly, so the same blocks are read in the same order. Any
            // change must be applied to both loops.
            do {
                if ((actIndex % FLAG_BLOCK_SIZE) == 0) {
                    line("_flagBlock" + actBlockId + " = inputStream.readByte();");
                }
                _boolAttrCount -= (FLAG_BLOCK_SIZE - actIndex);
                actBlockId++;
                actIndex = 0;
            } while (_boolAttrCount > 0);
        }

        for (Attribute attribute : nonBoolAttrList) {
            final Classifier type = attribute.getType();
            if (_jmi.isString(type)) {
                sif("inputStream.readBoolean()");
                line(vname(attribute) + " = internalReadString(inputStream);");
                eif();
            } else if (_jmi.isBoolean(type)) {
                throw new GGenException("Error in algorithm, boolean attributes should be already written.");
            } else if (_jmi.isInteger(type)) {
                line(vname(attribute) + " = inputStream.readInt();");

            } else if (_jmi.isLong(type)) {
                line(vname(attribute) + " = inputStream.readLong();");

            } else if (_jmi.isFloat(type)) {
                line(vname(attribute) + " = inputStream.readFloat();");

            } else if (_jmi.isDouble(type)) {
                line(vname(attribute) + " = inputStream.readDouble();");

            } else if (_jmi.isEnum(type)) {
                sif("inputStream.readBoolean()");
                line(vname(attribute) + " = (" + _jmi.type(type) + ") inputStream.readObject();");
                eif();
            } else if (_jmi.isDate(type)) {
                for (int j = 0; j < 5; j++) {
                    line(vname(attribute) + "_" + j + " = inputStream.readByte();");
                }
            } else if (_jmi.isSimpleDate(type)) {
                sif("inputStream.readBoolean()");
                line(vname(attribute) + " = new " + SimpleDate.class.getCanonicalName() + "(inputStream.readLong());");
                eif();
            } else if (_jmi.isRichText(type)) {
                sif("inputStream.readBoolean()");
                line(vname(attribute) + " = internalReadMDFRichText(inputStream);");
                // A deserialized rich-text value is bound to the current repository before use.
                line(vname(attribute) + ".setOutermostPackage(repository);");
                eif();
            } else if (_jmi.isStruct(type)) {
                throw new GGenException("Struct as data type is not supported for attributes - attribute in error is " + attribute.getName());
            } else if (_jmi.isBigInteger(type) || _jmi.isBigDecimal(type) || _jmi.isBoxed(type)) {
                sif("inputStream.readBoolean()");
                line(vname(attribute) + " = (" + (_jmi.type(type) + ")inputStream.readObject();"));
                eif();
            } else { throw new GGenException("Unsupported attribute type of attribute " + attribute.getName()); }
        }
        line("super.readArtifact(serializationEnvironment, inputStream);");
        eblock();

        override();
        line("protected void readRelations(" + MDFOutermostPackageImpl.SerializationEnvironment.class.getCanonicalName() + " serializationEnvironment, " + ObjectInputStream.class.getCanonicalName() + " inputStream) throws " + IOException.class.getCanonicalName());
        sblock();
        for (AssociationEnd end : instanceOtherEnds) {
            line("//read " + getName(end));
            if (_jmi.isMulti(end)) {
                final AssociationEnd other = _jmi.oppositeEnd(end);
                final String otherCollId = _jmi.genCollectionId(other);
                // The multi-valued read needs the collection ids and the uniqueness and composite
                // flags of both ends to rebuild the collection. The single-valued read below needs
                // only the stream.
                line(vname(end) + " = internalReadMultiRelation(" + isTypeOf(other) + ", " + _jmi.genCollectionId(end) + ", " + NameUtil.getConstantName(_jmi.getName(end)) + ", " + otherCollId + ", " + _jmi.getConstantFullyQualified(end, other) + ", " + isUnique(end) + ", " + isComposite(other) + ",inputStream,serializationEnvironment);");
            } else {
                line(vname(end) + " = internalReadSingleRelation(inputStream,serializationEnvironment);");
            }
        }
        line("super.readRelations(serializationEnvironment, inputStream);");
        eblock();
    }

    @SuppressWarnings("unused")
    private void generateTypeChangeEvaluators() {
        for (AssociationEnd end : instanceOtherEnds) {
            if (_generator.hasTag(end, MDFTag.TYPE_OF)) {
                // One evaluator is emitted per instance-level end tagged TYPE_OF, and it delegates
                // to evaluateChangeOfType with that end's value.
                line("public void evaluateTypeChangeOn" + NameUtil.uname(_jmi.genName(end)) + "(" + MDF_OBJECT + " newType)");
                sblock();
                line("evaluateChangeOfType(newType, " + vname(end) + ");");
                eblock();
                line("");
            }
        }
    }

    /**
     * Accepts a class only if it has no containers. The map value is cast and sized without a null
     * check, so the class is expected to be a key.
     */
    class NoContainerTypesFilter implements ITypesFilter {
        @Override
        public boolean shouldAddType(MofClass mc) {
            if (((Collection<?>) _generator.getRootClassesToContainers().get(mc)).size() > 0) { return false; }
            return true;
        }
    }

    /**
     * Accepts a class whose container collection includes the given container.
     */
    class ContainedTypesFilter implements ITypesFilter {
        @Override
        public boolean shouldAddType(MofClass mc) {
            return ((Collection<?>) _generator.getRootClassesToContainers().get(mc)).contains(container);
        }

        private MofContainer container;

        ContainedTypesFilter(MofContainer container) {
            this.container = container;
        }
    }

    class ContainedClassFilter implements ITypesFilter {
        @Override
        public boolean shouldAddType(MofClass mc) {
            final Collection<?> cont = (Collection<?>) _generator.getRootClassesToContainers().get(mc);
            // A missing or empty container collection accepts the class. Otherwise only the first
            // container is checked, and the class is rejected if the given container directly
            // contains it.
            if ((cont != null) && (cont.size() > 0) && container.getContainedMofContainers().contains(cont.iterator().next())) { return false; }
            return true;
        }

        private MofContainer container;

        ContainedClassFilter(MofContainer container) {
            this.container = container;
        }
    }
}
