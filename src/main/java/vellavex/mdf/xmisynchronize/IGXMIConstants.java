package vellavex.mdf.xmisynchronize;

/**
 * An interface defining XMI Constants.
 */
public interface IGXMIConstants
{
  /**
   * MOF type definition EMPTY
   */
  public static final int CONT_EMPTY = 0;
  /**
   * MOF type definition ANY
   */
  public static final int CONT_ANY = 1;
  /**
   * MOF type definition MIXED
   */
  public static final int CONT_MIXED = 2;
   /**
    * MOF type definition CHILDREN
    */
  public static final int CONT_CHILDREN = 3;

  /**
   * undefined element type
   */
  public static final int XMI_UNKNOWN = 0;
  /**
   * a MOF Class element type
   */
  public static final int XMI_CLASS = 1;
  /**
   * a MOF Association element type
   */
  public static final int XMI_ASSOCIATION = 2;
  /**
   * a MOF Attribute element type
   */
  public static final int XMI_ATTRIBUTE = 3;
  /**
   * a MOF Reference element type
   */
  public static final int XMI_META = 4;

  /**
   * String representation of the xxx_TYPE element definitions
   */
  public static final String[] XMI_TYPE = new String[]
  { "XMI_UNKNOWN", "XMI_CLASS", "XMI_ASSOCIATION", "XMI_ATTRIBUTE", "XMI_META" };

  /**
   * XMI element attribute set/get 'xmi.id'
   */
  public static final String XMI_ATTR_ID = "xmi.id";

  /**
   * XMI element attribute set/get 'href'
   */
  public static final String XMI_ATTR_HREF = "href";

  /**
   * XMI element attribute MS extended to specify which xmi attributes are written
   */
  public static final String XMI_ATTR_WRITE_XMIID = "isWriteXMIID";

  /**
   * XMI element attribute MS extended to specify which xmi attributes are written
   */
  public static final String XMI_ATTR_WRITE_XMIUUID = "isWriteXMIUUID";

  /**
   * XMI element attribute 'xmi.label'
   */
  public static final String XMI_ATTR_LABEL = "xmi.label";

  /**
   * XMI element attribute 'xmi.uuid'
   */
  public static final String XMI_ATTR_UUID = "xmi.uuid";

  /**
   * XMI element attribute 'xmi.value'
   */
  public static final String XMI_ATTR_VALUE = "xmi.value";

  /**
   * XMI element attribute 'xmi.extender'
   */
  public static final String XMI_ATTR_EXTENDER = "xmi.extender";

  /**
   * XMI element attribute 'xmi.extenderID'
   */
  public static final String XMI_ATTR_EXTENDERID = "xmi.extenderID";

  /**
   * XMI element attribute 'xmi.version'
   */
  public static final String XMI_ATTR_VERSION = "xmi.version";

  /**
   * XMI element attribute 'xmi.name'
   */
  public static final String XMI_ATTR_NAME = "xmi.name";

  /**
   * XMI element attribute 'xmi.majorVersion'
   */
  public static final String XMI_ATTR_MAJOR_VERSION = "xmi.majorVersion";

  /**
   * XMI element attribute 'xmi.minorVersion'
   */
  public static final String XMI_ATTR_MINOR_VERSION = "xmi.minorVersion";

  /**
   * XMI tag element 'XMI'
   */
  public static final String XMI_ELEM_XMI = "XMI";

  /**
   * XMI tag element 'XMI.header'
   */
  public static final String XMI_ELEM_HEADER = "XMI.header";

  /**
   * XMI tag element 'XMI.content'
   */
  public static final String XMI_ELEM_CONTENT = "XMI.content";

  /**
   * XMI tag element 'XMI.extensions'
   */
  public static final String XMI_ELEM_EXTENSIONS = "XMI.extensions";

  /**
   * XMI tag element 'XMI.extension'
   */
  public static final String XMI_ELEM_EXTENSION = "XMI.extension";

  /**
   * XMI tag element 'XMI.documentation'
   */
  public static final String XMI_ELEM_DOCUMENTATION = "XMI.documentation";

  /**
   * XMI tag element 'XMI.owner'
   */
  public static final String XMI_ELEM_OWNER = "XMI.owner";

  /**
   * XMI tag element 'XMI.contact'
   */
  public static final String XMI_ELEM_CONTACT = "XMI.contact";

  /**
   * XMI tag element 'XMI.longDescription'
   */
  public static final String XMI_ELEM_LONGDESCRIPTION = "XMI.longDescription";

  /**
   * XMI tag element 'XMI.shortDescription'
   */
  public static final String XMI_ELEM_SHORTDESCRIPTION = "XMI.shortDescription";

  /**
   * XMI tag element 'XMI.exporter'
   */
  public static final String XMI_ELEM_EXPORTER = "XMI.exporter";

  /**
   * XMI tag element 'XMI.exporterVersion'
   */
  public static final String XMI_ELEM_EXPORTERVERSION = "XMI.exporterVersion";

  /**
   * XMI tag element 'XMI.exporterID'
   */
  public static final String XMI_ELEM_EXPORTERID = "XMI.exporterID";

  /**
   * XMI tag element 'XMI.notice'
   */
  public static final String XMI_ELEM_NOTICE = "XMI.notice";

  /**
   * XMI tag element 'XMI.model'
   */
  public static final String XMI_ELEM_MODEL = "XMI.model";

  /**
   * XMI tag element 'XMI.metamodel'
   */
  public static final String XMI_ELEM_METAMODEL = "XMI.metamodel";

  /**
   * XMI tag element 'XMI.dbmodel'
   */
  public static final String XMI_ELEM_DBMODEL = "XMI.dbmodel";

  /**
   * XMI tag element 'XMI.metametamodel'
   */
  public static final String XMI_ELEM_METAMETAMODEL = "XMI.metametamodel";

  /**
   * XMI tag element 'XMI.import'
   */
  public static final String XMI_ELEM_IMPORT = "XMI.import";

  /**
   * XMI tag element 'XMI.difference'
   */
  public static final String XMI_ELEM_DIFFERENCE = "XMI.difference";

  /**
   * XMI tag element 'XMI.delete'
   */
  public static final String XMI_ELEM_DELETE = "XMI.delete";

  /**
   * XMI tag element 'XMI.add'
   */
  public static final String XMI_ELEM_ADD = "XMI.add";

  /**
   * XMI tag element 'XMI.replace'
   */
  public static final String XMI_ELEM_REPLACE = "XMI.replace";

  /**
   * XMI tag element 'XMI.reference'
   */
  public static final String XMI_ELEM_REFERENCE = "XMI.reference";

  /**
   * XMI tag element 'XMI.field'
   */
  public static final String XMI_ELEM_FIELD = "XMI.field";

  /**
   * XMI tag element 'XMI.struct'
   */
  public static final String XMI_ELEM_STRUCT = "XMI.struct";

  /**
   * XMI tag element 'XMI.seqItem'
   */
  public static final String XMI_ELEM_SEQITEM = "XMI.seqItem";

  /**
   * XMI tag element 'XMI.sequence'
   */
  public static final String XMI_ELEM_SEQUENCE = "XMI.sequence";

  /**
   * XMI tag element 'XMI.arrayLen'
   */
  public static final String XMI_ELEM_ARRAYLEN = "XMI.arrayLen";

  /**
   * XMI tag element 'XMI.array'
   */
  public static final String XMI_ELEM_ARRAY = "XMI.array";

  /**
   * XMI tag element 'XMI.enum'
   */
  public static final String XMI_ELEM_ENUM = "XMI.enum";

  /**
   * XMI tag element 'XMI.discrim'
   */
  public static final String XMI_ELEM_DISCRIM = "XMI.discrim";

  /**
   * XMI tag element 'XMI.union'
   */
  public static final String XMI_ELEM_UNION = "XMI.union";

  /**
   * XMI tag element 'XMI.any'
   */
  public static final String XMI_ELEM_ANY = "XMI.any";

  /**
   * String 'xmi.extender'
   */
  public static final String XMI_EXTENDER = "xmi.extender";

  /**
   * String 'xmi.extenderID'
   */
  public static final String XMI_EXTENDER_ID = "xmi.extenderID";

  /**
   * String 'XMI.extension'
   */
  public static final String XMI_EXTENSION = "XMI.extension";

  /**
   * String 'XMI.extensions'
   */
  public static final String XMI_EXTENSIONS = "XMI.extensions";

  public static final String GSOWNEDELEMENT =
      "GSExtension.GSExtendedNamespace.gsownedElement";

  // --- extension handling

  public static final String GSEXTENSIONS =
      "GSExtension.GSExtensions";

  public static final String XMI_EXTENSION_REL = "Element.extension";

  // --- gsroot

  public static final String XMI_GSROOT_NODE =
      "GSExtension.GSRoot";

  public static final String XMI_GSROOT_CONTENT =
      "GSExtension.GSRoot.xmicontent";

  public static final String XMI_GSROOT_EXTENSIONS =
      "GSExtension.GSRoot.xmiextensions";

  // --- branch extension

  public static final String XMI_EXTENSIONS_UUID2BRANCH_LOCAL_NAME =
      "Branch2UUID";

  public static final String XMI_EXTENSIONS_UUID2BRANCH =
      "UML:" + XMI_EXTENSIONS_UUID2BRANCH_LOCAL_NAME;

  public static final String XMI_EXTENSIONS_UUID2BRANCH_UUID_ATTRIBUTE =
      "uuid";

  public static final String XMI_EXTENSIONS_UUID2BRANCH_BRANCH_ATTRIBUTE =
      "branch";

  // --- context-uuid replacements

  public static final String XMI_EXTENSIONS_CONTEXT_UUID_REPLACEMENTS_LOCAL_NAME =
      "ContextUUIDReplacements";

  public static final String XMI_EXTENSIONS_CONTEXT_UUID_REPLACEMENTS =
      "UML:" + XMI_EXTENSIONS_CONTEXT_UUID_REPLACEMENTS_LOCAL_NAME;

  public static final String XMI_EXTENSIONS_CONTEXT_UUID_REPLACEMENT_ORIGINAL_UUID_ATTRIBUTE =
      "originaluuid";

  public static final String XMI_EXTENSIONS_CONTEXT_UUID_REPLACEMENT_TARGET_UUID_ATTRIBUTE =
      "replacementuuid";

  // --- check out status

  public static final String XMI_EXTENSIONS_UUID2CHECKOUT_LOCAL_NAME =
      "UUID2CheckoutStatus";

  public static final String XMI_EXTENSIONS_UUID2CHECKOUT =
      "UML:" + XMI_EXTENSIONS_UUID2CHECKOUT_LOCAL_NAME;

  public static final String XMI_EXTENSIONS_UUID2CHECKOUT_UUID_ATTRIBUTE =
      "uuid";

  public static final String XMI_EXTENSIONS_UUID2CHECKOUT_CHECKEDOUT_ATTRIBUTE =
      "checkedOut";
}
