package vellavex.mdf.util.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.jmi.reflect.RefObject;

/**
 * This class allows to filter a list of {@link RefObject RefObjects} based on important conditions. The filters can
 * be added dynamically.
 */
public class RefObjectCollectionFilter extends AbstractRefObjectFilter<RefObject>
{
  /**
   * Creates a filter for the given elements.
   *
   * @param extensions    The extensions for filtering
   * @param elements      The elements to filter.
   */
  public RefObjectCollectionFilter(List<IFilterExtension> extensions,
      List<RefObject> elements)
  {
    super(extensions, elements);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected RefObject execute(RefObject element)
  {
    return super.filter(element);
  }

  public static List<RefObject> filter(
      Collection<? extends RefObject> elements, IFilterExtension... filters)
  {
    List<RefObject> unfilteredElements = new ArrayList<>();

    for (RefObject element : elements)
    {
      unfilteredElements.add(element);
    }

    RefObjectCollectionFilter elementFilter = new RefObjectCollectionFilter(
        new ArrayList<>(Arrays.asList(filters)), unfilteredElements);
    return elementFilter.getFilteredElements();
  }
}
