/*
 * Passes only the first occurrence of each RefObject; any repeat returns null and is dropped from
 * the filter chain.
 */
package vellavex.mdf.util.filter;

import vellavex.utilities.collections.HashSet;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * This filter removes duplicate objects.
 */
public class DuplicateFilter implements IFilterExtension
{
  /**
   * Never cleared, so a reused instance also drops objects seen in earlier runs.
   */
  private Set<RefObject> seenObjects = new HashSet<RefObject>();

  @Override
  public RefObject filter(RefObject element, Set<RefObject> filterContext)
  {
    if (seenObjects.contains(element))
    {
      return null;
    }
    else
    {
      seenObjects.add(element);
      return element;
    }
  }
}
