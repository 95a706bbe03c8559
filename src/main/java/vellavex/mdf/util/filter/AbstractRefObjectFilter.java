package vellavex.mdf.util.filter;

import vellavex.utilities.collections.HashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * Allows to filter Lists of {@link RefObject RefObjects}.
 *
 * @param <T> The type of elemnts to filter.
 */
public abstract class AbstractRefObjectFilter<T>
{
  protected List<IFilterExtension> _filters = new ArrayList<IFilterExtension>();
  private List<T> unfilteredElements;
  private final List<T> filteredElements = new ArrayList<T>();

  // context for the filters
  private Set<RefObject> filterContext;

  private int elementIndex = 0;

  /**
   * Initializes the filter with extensions and the elements that must be
   * filtered.
   *
   * @param filterExtensions   The extensions which execute the filters.
   * @param elements           The elements to filter.
   */
  public AbstractRefObjectFilter(List<IFilterExtension> filterExtensions,
      List<T> elements)
  {
    _filters.addAll(filterExtensions);
    unfilteredElements = elements;
    filterContext = new HashSet<RefObject>();
  }

  /**
   * This method executes the filtering.
   *
   * @param element an element to filter
   * @return this element if it passes the filtering or null otherwise
   */
  protected abstract T execute(T element);

  /**
   * Performs the filtering for the specified {@link RefObject}.
   *
   * @param element The filtered element.
   * @return The element or <code>null</code> to filter the element.
   */
  protected RefObject filter(RefObject element)
  {
    RefObject targetElement = element;

    for (IFilterExtension filterExtension : _filters)
    {
      // let the filter process this element
      RefObject processedElement = filterExtension.filter(targetElement,
          filterContext);

      // filter?
      if (processedElement == null)
      {
        return null;
      }

      if (processedElement != targetElement)
      {
        targetElement = processedElement;
      }
    }

    return targetElement;
  }

  /**
   * Creates a list of the elements that pass the filters.
   *
   * @param maxElements the maximum number of returned elements
   * @return a List of the filtered elements
   */
  public List<T> getFilteredElements(int maxElements)
  {
    ListIterator<T> elementIterator = unfilteredElements.listIterator(elementIndex);

    while (filteredElements.size() < maxElements
        && elementIndex < unfilteredElements.size()
        && elementIterator.hasNext())
    {
      T element = elementIterator.next();
      elementIndex = elementIterator.nextIndex();

      T processedElement = execute(element);

      if (processedElement != null)
      {
        filteredElements.add(processedElement);
      }
    }

    int upperBound = filteredElements.size() > maxElements ? maxElements
        : filteredElements.size();

    return filteredElements.subList(0, upperBound);
  }

  /**
   * Creates a list of all elements that pass the filters.
   *
   * @return a List of the filtered elements
   */
  public List<T> getFilteredElements()
  {
    return getFilteredElements(unfilteredElements.size());
  }

  /**
   * Returns the elements that are unfiltered.
   *
   * @return The elements that are unfiltered.
   */
  public List<T> getUnfilteredElements()
  {
    return Collections.unmodifiableList(unfilteredElements);
  }

  /**
   * Adds a filter to this RefObject Filter.
   *
   * @param filterExtension The {@link IFilterExtension} representing the filter extension.
   */
  public void addFilterExtension(IFilterExtension filterExtension)
  {
    _filters.add(filterExtension);
  }
}
