package vellavex.mdf.xmisynchronize;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Interface to filter mdf elements and attributes.
 */
public interface IXMIMDFModelFilter
{
  /**
   * Checks if the {@link MDFObject} is filtered or not.
   *
   * @param mdfObject   MDFObject to check
   * @return  true if filtered otherwise false
   */
  public boolean isMetaClassFiltered(MDFObject mdfObject);

  /**
   * Checks if the MetaAttribute is filtered or not.
   *
   * @param metaAttributeName MetaAttribute to check
   * @param metaClass         {@link MDFObject} to check
   * @return  true if filtered otherwise false
   */
  public boolean isMetaAttributeFiltered(String metaAttributeName, MDFObject metaClass);

  /**
   * Checks if the MetaReference is filtered or not.
   *
   * @param metaReferenceName the name of the MetaReference
   * @param mdfObject the {@link MDFObject} to check
   * @return  true if filtered otherwise false
   */
  public boolean isMetaReferenceFiltered(String metaReferenceName, MDFObject mdfObject);
}
