/*
 * Drops checkout-tracked elements that are not the newest revision; elements of any other type
 * pass unchanged.
 */
package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

import almeRel.CheckoutStatusObject;

/**
 * IFilterExtension that filters elements by their revision state.
 */
public class NotNewestRevisionFilter implements IFilterExtension
{
  @Override
  public RefObject filter(RefObject element, Set<RefObject> filterContext)
  {
    // The instanceof test lets elements that are not CheckoutStatusObject through instead of
    // failing the cast.
    if (element instanceof CheckoutStatusObject
        && !((CheckoutStatusObject) element).isNewestRevision())
    {
      return null;
    }

    return element;
  }
}
