package oracle.spatial.network;

import java.util.Collections;
import java.util.Vector;

/**
 * A minimum priority queue of <code>Comparable</code> objects, kept as a
 * binary heap ordered by <code>compareTo</code>. The smallest element is
 * always at the top.
 * <p>
 * Elements with equal keys, and the same element more than once, may be
 * held at the same time. The searches of this package rely on that: they
 * insert a node again when they find a cheaper way to it instead of
 * lowering the key of the entry already queued.
 * <p>
 * Positions are 1-based: the top of the heap is at index 1, and the
 * children of index i are at 2i and 2i+1. Index 0 is never used.
 */
class PriorityQueue {

  /**
   * The heap. Slot 0 holds null and is never used, so that the element at
   * index i is at slot i.
   */
  private Vector p_heap;

  /**
   * Creates an empty queue.
   */
  public PriorityQueue() {
    p_heap = new Vector();
    p_heap.addElement(null);
  }

  /**
   * Adds an element to the queue. A null element is ignored.
   * @param element the element to add
   */
  public void insert(Comparable element) {
    if (element == null) {
      return;
    }
    p_heap.addElement(element);
    siftUp(size());
  }

  /**
   * Removes and returns the smallest element. Among equal elements, which
   * one comes first is not defined.
   * @return the smallest element, or null if the queue is empty
   */
  public Object deleteMin() {
    if (isEmpty()) {
      return null;
    }
    return deleteElementAt(1);
  }

  /**
   * Tells whether the queue holds no element.
   * @return true if the queue is empty
   */
  public boolean isEmpty() {
    return size() == 0;
  }

  /**
   * Gets the number of elements in the queue.
   * @return the number of elements
   */
  public int size() {
    return p_heap.size() - 1;
  }

  /**
   * Removes all elements.
   */
  public void clear() {
    p_heap.clear();
    p_heap.addElement(null);
  }

  /**
   * Returns all elements in ascending order. The queue itself is left as
   * it is.
   * @return a new vector holding the elements, smallest first
   */
  public Vector toVector() {
    Vector vec = new Vector(size());
    for (int i = 1; i < p_heap.size(); i++) {
      vec.addElement(p_heap.elementAt(i));
    }
    Collections.sort(vec);
    return vec;
  }

  /**
   * Finds the position of an element equal to the given object, as told
   * by its <code>equals</code> method.
   * @param obj the object to look for
   * @return the 1-based position of the first equal element found, or -1
   * if there is none
   */
  public int findElementIndex(Object obj) {
    if (obj == null) {
      return -1;
    }
    for (int i = 1; i < p_heap.size(); i++) {
      if (obj.equals(p_heap.elementAt(i))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Removes the element at the given position, as returned by
   * <code>findElementIndex</code>. The other elements keep their order.
   * @param index the 1-based position of the element
   * @return the removed element, or null if the position holds no element
   */
  public Object deleteElementAt(int index) {
    int size = size();
    if (index < 1 || index > size) {
      return null;
    }
    Object element = p_heap.elementAt(index);
    Object last = p_heap.remove(size);
    // The last element fills the hole, then moves up or down to where it
    // belongs. Removing the last element itself leaves nothing to move.
    if (index < size) {
      p_heap.setElementAt(last, index);
      if (index > 1 && less(index, index / 2)) {
        siftUp(index);
      }
      else {
        siftDown(index);
      }
    }
    return element;
  }

  /**
   * Moves the element at the given position up while it is smaller than
   * its parent.
   */
  private void siftUp(int index) {
    int i = index;
    while (i > 1 && less(i, i / 2)) {
      swap(i, i / 2);
      i = i / 2;
    }
  }

  /**
   * Moves the element at the given position down while one of its
   * children is smaller.
   */
  private void siftDown(int index) {
    int size = size();
    int i = index;
    while (2 * i <= size) {
      int child = 2 * i;
      if (child < size && less(child + 1, child)) {
        child++;
      }
      if (!less(child, i)) {
        break;
      }
      swap(i, child);
      i = child;
    }
  }

  /**
   * Tells whether the element at position i is smaller than the one at j.
   */
  private boolean less(int i, int j) {
    return ((Comparable)p_heap.elementAt(i)).compareTo(p_heap.elementAt(j)) < 0;
  }

  private void swap(int i, int j) {
    Object tmp = p_heap.elementAt(i);
    p_heap.setElementAt(p_heap.elementAt(j), i);
    p_heap.setElementAt(tmp, j);
  }
}
