package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

import almeRel.CheckoutStatusObject;

/**
 * IFilterExtension to filter shared locked elements.
 */
public class SharedLockedFilter implements IFilterExtension
{
  @Override
  public RefObject filter(RefObject element, Set<RefObject> filterContext)
  {
    if (((CheckoutStatusObject) element).isSharedLocked())
    {
      // shared locked -> filter
      return null;
    }

    return element;
  }
}
