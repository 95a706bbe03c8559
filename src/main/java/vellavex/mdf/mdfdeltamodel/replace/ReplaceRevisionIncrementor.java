/*
 * Supplies a revision incrementor that ignores the UUID it is given and always returns the
 * revision of the composed UUID fixed at construction.
 */
package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.uuid.ComposedUUID;

import ru.jallezo.mdf.ext.MDFObject;

public class ReplaceRevisionIncrementor implements MDFObject.IRevisionIncrementor {
  
  private ComposedUUID composedUUID;
  
  public ReplaceRevisionIncrementor(final ComposedUUID composedUUID) {
    this.composedUUID = composedUUID;
  }
  /* (non-Javadoc)
   * @see ru.jallezo.mdf.ext.MDFObject.IRevisionIncrementor#incrementRevision(java.lang.String)
   */
  @Override
  public String incrementRevision(String uuid) {
    return composedUUID.getRevision();
  }

}
