package oracle.spatial.network;

import java.util.Comparator;
import java.util.LinkedList;

/**
 * Orders lists by their number of elements, longest first. Lists of the
 * same length compare as equal.
 */
class ListLengthComparator implements Comparator
{
  /**
   * Compares the sizes of two lists, the longer one first. Throws
   * ClassCastException for anything but a LinkedList.
   */
  public int compare(Object o1, Object o2)
  {
    int s1 = ((LinkedList)o1).size();
    int s2 = ((LinkedList)o2).size();
    if (s1 > s2)
    {
      return -1;
    }
    else if (s1 < s2)
    {
      return 1;
    }
    else
    {
      return 0;
    }
  }
}
