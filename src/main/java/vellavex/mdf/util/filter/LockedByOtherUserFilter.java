package vellavex.mdf.util.filter;

import vellavex.mdf.IMDFModelAccess;

import java.util.Set;

import javax.jmi.reflect.RefObject;

import almeRel.CheckoutStatusObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * IFilterExtension to filter elements that are locked by another user.
 */
public class LockedByOtherUserFilter implements IFilterExtension
{
  @Override
  public RefObject filter(RefObject element, Set<RefObject> filterContext)
  {
    IMDFModelAccess modelAccess = ((MDFObject) element).mdfGetOutermostPackage().getDB();

    if (((CheckoutStatusObject) element).isLocked()
        && !modelAccess.isLockedByCurrentUser(element.getXMIID()))
    {
      // locked by another user -> filter
      return null;
    }

    return element;
  }
}
