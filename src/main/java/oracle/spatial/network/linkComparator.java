package oracle.spatial.network;

import java.util.Comparator;

/**
 * Orders links by cost, lowest first, so that after sorting the last link
 * has the highest cost. Links of equal cost compare as equal.
 */
class linkComparator implements Comparator
{
  /**
   * Compares the costs of two links. Throws ClassCastException for
   * anything but a Link.
   */
  public int compare(Object o1, Object o2)
  {
    double c1 = ((Link)o1).getCost();
    double c2 = ((Link)o2).getCost();
    if (c1 < c2)
    {
      return -1;
    }
    else if (c1 > c2)
    {
      return 1;
    }
    else
    {
      return 0;
    }
  }
}
