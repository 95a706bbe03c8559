/*
 * Presents a contiguous index range of an MDFFeatureListImpl as a List without copying it, so
 * reads and writes go straight to the backing list at an index shifted by _offset. The inherited
 * modCount is kept equal to the backing list's getModCountOfUnmanagedList(). Each public operation
 * first compares the two values and throws ConcurrentModificationException if they differ. Every
 * write made through the view re-reads that count afterwards and adjusts _size by hand, so the
 * view's own changes pass later checks. The list iterator keeps its own expected count, and its
 * remove and add go through the view so that _size stays current.
 */
package almeRel;

import java.util.AbstractList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

import ru.jallezo.mdf.impl.MDFFeatureListImpl;

public class FeatureListSubList extends AbstractList<Object> implements RandomAccess
   {
     private final MDFFeatureListImpl featureList;
     /**
      * Index in the backing list of the view's element 0; it never changes after construction.
      */
     private final int _offset;
     /**
      * Element count of the view, kept up to date by the mutating methods here rather than read
      * back from the backing list.
      */
     private int _size;

     public FeatureListSubList(final MDFFeatureListImpl featureList, final int parentOffset, final int fromIndex, final int toIndex)
      {
        this.featureList = featureList;
        // Example: parentOffset 2, fromIndex 1, toIndex 4 gives _offset 3 and _size 3, so view
        // indices 0..2 map to backing indices 3..5.
        this._offset = parentOffset + fromIndex;
        this._size = toIndex - fromIndex;
        // Seeds the inherited modCount from the backing list, so checks pass until the backing
        // list's count moves away from it.
        this.modCount = featureList.getModCountOfUnmanagedList();
      }

     @Override
     public Object set(final int index, final Object element)
      {
        rangeCheck(index);
        checkForComodification();
        final Object t = featureList.set(_offset + index, element);
        // Re-reads the count after our own write, so the change just made does not make the next
        // call on this view throw.
        modCount = featureList.getModCountOfUnmanagedList();
        return t;
      }

     @Override
     public Object get(final int index)
      {
        rangeCheck(index);
        checkForComodification();
        return featureList.get(_offset + index);
      }

     @Override
     public int size()
      {
        checkForComodification();
        return _size;
      }

     @Override
     public void add(final int index, final Object element)
      {
        checkInsertIndex(index);
        checkForComodification();
        featureList.add(_offset + index, element);
        modCount = featureList.getModCountOfUnmanagedList();
        // The size is adjusted locally, because the view cannot tell from the backing list where
        // its range now ends.
        _size++;
      }

     @Override
     public Object remove(final int index)
      {
        rangeCheck(index);
        checkForComodification();
        final Object result = featureList.remove(_offset + index);
        modCount = featureList.getModCountOfUnmanagedList();
        _size--;
        return result;
      }

     @Override
     protected void removeRange(final int fromIndex, final int toIndex)
      {
        checkForComodification();
        // The indices are not range-checked here; AbstractList.clear, for example, calls this with
        // 0 and size(). Removing 1..3 shrinks _size by 2.
        featureList.removeRange(_offset + fromIndex, _offset + toIndex);
        modCount = featureList.getModCountOfUnmanagedList();
        _size -= toIndex - fromIndex;
      }

     @Override
     public boolean addAll(final Collection<? extends Object> c)
      {
        // Appending to the view inserts at backing index _offset + _size, just after the view's
        // last element.
        return addAll(_size, c);
      }

     @Override
     public boolean addAll(final int index, final Collection<? extends Object> c)
      {
        checkInsertIndex(index);
        final int cSize = c.size();
        // An empty collection returns false before the comodification check and leaves the list
        // and the counts untouched.
        if (cSize == 0)
         {
           return false;
         }

        checkForComodification();
        featureList.addAll(_offset + index, c);
        modCount = featureList.getModCountOfUnmanagedList();
        // The size grows by the count read before the call, not by anything the backing list
        // reports.
        _size += cSize;
        return true;
      }

     @Override
     public Iterator<Object> iterator()
      {
        return listIterator();
      }

     @Override
     public ListIterator<Object> listIterator(final int index)
      {
        checkForComodification();
        checkInsertIndex(index);
        final int offset = _offset;

        return new ListIterator<Object>() {
           int cursor = index;
           int lastRet = -1;
           // The iterator's expected count is compared directly with the backing list, separately
           // from the view's own modCount.
           int expectedModCount = featureList.getModCountOfUnmanagedList();

           @Override
           public boolean hasNext()
            {
              // Reads the view's live _size, so elements added or removed through this iterator
              // change where iteration stops.
              return cursor != _size;
            }

           @Override
           public Object next()
            {
              checkForComodification();
              final int i = cursor;
              if (i >= _size)
               {
                 throw new NoSuchElementException();
               }
              cursor = i + 1;
              // lastRet records the index just returned, so that remove and set know which element
              // to act on.
              return featureList.get(offset + (lastRet = i));
            }

           @Override
           public boolean hasPrevious()
            {
              return cursor != 0;
            }

           @Override
           public Object previous()
            {
              checkForComodification();
              final int i = cursor - 1;
              if (i < 0)
               {
                 throw new NoSuchElementException();
               }
              cursor = i;
              return featureList.get(offset + (lastRet = i));
            }

           @Override
           public int nextIndex()
            {
              return cursor;
            }

           @Override
           public int previousIndex()
            {
              return cursor - 1;
            }

           @Override
           public void remove()
            {
              if (lastRet < 0)
               {
                 throw new IllegalStateException();
               }
              checkForComodification();

              try
               {
                 // Removal goes through the view so that _size and modCount update. The cursor
                 // then steps back to the removed slot, so next() returns the element that moved
                 // into it.
                 FeatureListSubList.this.remove(lastRet);
                 cursor = lastRet;
                 lastRet = -1;
                 expectedModCount = featureList.getModCountOfUnmanagedList();
               }
              catch (final IndexOutOfBoundsException ex)
               {
                 // An out-of-range index here is reported as ConcurrentModificationException,
                 // since lastRet was valid when it was returned.
                 throw new ConcurrentModificationException();
               }
            }

           @Override
           public void set(final Object e)
            {
              if (lastRet < 0)
               {
                 throw new IllegalStateException();
               }
              checkForComodification();

              try
               {
                 // Writes to the backing list directly rather than through the view's set, then
                 // refreshes the view's modCount by hand.
                 featureList.set(offset + lastRet, e);
                 modCount = featureList.getModCountOfUnmanagedList();
               }
              catch (final IndexOutOfBoundsException ex)
               {
                 throw new ConcurrentModificationException();
               }
            }

           @Override
           public void add(final Object e)
            {
              checkForComodification();

              try
               {
                 final int i = cursor;
                 // Inserts before the cursor and moves past the new element, so the following
                 // next() is unaffected. Clearing lastRet means remove or set needs another next
                 // or previous first.
                 FeatureListSubList.this.add(i, e);
                 cursor = i + 1;
                 lastRet = -1;
                 expectedModCount = featureList.getModCountOfUnmanagedList();
               }
              catch (final IndexOutOfBoundsException ex)
               {
                 throw new ConcurrentModificationException();
               }
            }

           final void checkForComodification()
            {
              if (expectedModCount != featureList.getModCountOfUnmanagedList())
               {
                 throw new ConcurrentModificationException();
               }
            }
        };
      }

     @Override
     public List<Object> subList(final int fromIndex, final int toIndex)
      {
        subListRangeCheck(fromIndex, toIndex, _size);
        // Passes this view's _offset as the parent offset, so nested offsets add up: a view with
        // offset 3 asked for subList(1, 2) gives offset 4 and size 1.
        return new FeatureListSubList(featureList, _offset, fromIndex, toIndex);
      }

     /**
      * Existing elements are in [0, _size). checkInsertIndex below also allows _size itself, so
      * that an insertion can append.
      */
     private void rangeCheck(final int index)
      {
        if (index < 0 || index >= _size)
         {
           throw new IndexOutOfBoundsException(outOfBoundsMessage(index));
         }
      }

     private void checkInsertIndex(final int index)
      {
        if (index < 0 || index > _size)
         {
           throw new IndexOutOfBoundsException(outOfBoundsMessage(index));
         }
      }

     private String outOfBoundsMessage(final int index)
      {
        return "Index: " + index + ", Size: " + _size;
      }

     private void checkForComodification()
      {
        if (featureList.getModCountOfUnmanagedList() != this.modCount)
         {
           throw new ConcurrentModificationException();
         }
      }

     /**
      * toIndex may equal size, and fromIndex equal to toIndex yields an empty view. A negative
      * toIndex is caught only by the fromIndex > toIndex test.
      */
     static void subListRangeCheck(final int fromIndex, final int toIndex, final int size)
      {
        if (fromIndex < 0)
         {
           throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
         }

        if (toIndex > size)
         {
           throw new IndexOutOfBoundsException("toIndex = " + toIndex);
         }

        if (fromIndex > toIndex)
         {
           throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
         }
      }
   }
