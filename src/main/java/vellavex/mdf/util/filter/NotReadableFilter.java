package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * IFilterExtension to filter elements that are not readable.
 */
public class NotReadableFilter implements IFilterExtension
{
  @Override
  public RefObject filter(RefObject element, Set<RefObject> filterContext)
  {
    if (!element.hasReadAccess())
    {
      // not readable -> filter
      return null;
    }

    return element;
  }
}
