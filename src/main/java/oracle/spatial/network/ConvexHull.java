package oracle.spatial.network;

import oracle.spatial.geometry.JGeometry;

/**
 * <B>ConvexHull</B> implements methods for identifiying the
 * convex hull of a network or a set of points <BR>
 */
class ConvexHull {

  /**
   * compute the convex hull of the nodes of a network
   */
  protected static MDPoint[] wrap(Network pNetwork) {
    if (pNetwork == null) {
      return null;
    }
    Node[] nodes = pNetwork.getNodeArray();
    if (nodes == null) {
      return null;
    }
    MDPoint[] points = new MDPoint[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      points[i] = nodes[i].getMDPoint();
    }
    return wrap(points);
  }

  /**
   * compute the convex hull for JGeometry geometry
   * return the points of the hull
   * null - no hull
   */
  protected static MDPoint[] wrap(JGeometry pGeometry) {
    if (pGeometry == null) {
      return null;
    }
    int etype = 0;
    double[] ordinates = pGeometry.getOrdinatesArray();
    int dim = pGeometry.getDimensions();

    // transform ordinates to MDPoint objects
    MDPoint[] points = new MDPoint[ordinates.length / dim];
    for (int i = 0; i < points.length; i++) {
      // Only the first two ordinates of each point are used. For example, dim 3 with 9 ordinates
      // gives 3 points; integer division drops a trailing partial point.
      points[i] = new MDPointImpl(ordinates[i * dim], ordinates[i * dim + 1]);
    }
    Object[] range = null;
    return wrap(points);
  }

  /**
   * compute the convex hull of a set of points by gift wrapping (Jarvis march)
   * @param points - the points
   * return null - no hull
   */
  protected static MDPoint[] wrap(MDPoint[] points) {
    if (points == null) {
      return null;
    }
    if (points.length < 3) {
      // Fewer than three points come back as the same array, not as a new hull.
      return points;
    }
    // The extra slot holds the start point again as a sentinel, so the walk can detect when it
    // closes.
    MDPoint[] hp = new MDPoint[points.length + 1];
    System.arraycopy(points, 0, hp, 0, points.length);

    int h, i;
    double besttheta, lasttheta;

    int size = points.length;

    MDPoint temppossy;
    // a) find the lowest point (the rightmost one on ties)
    int smallestY = 0;
    // Lowest y wins; on equal y the larger x wins.
    for (i = 1; i < size; i++) {
      if (hp[i].getOrd(1) > hp[smallestY].getOrd(1)) {
        continue;
      }
      if (hp[i].getOrd(1) == hp[smallestY].getOrd(1)) {
        if (hp[i].getOrd(0) <= hp[smallestY].getOrd(0)) {
          continue;
        }
      }
      smallestY = i; // Y is a new minimum
    }
    hp[size] = hp[smallestY];
    // b) walk around hull
    lasttheta = 0.0; // 0 degrees for first step
    double thresholdTheta;
    double currentTheta = 0.0;
    double tempTheta;
    int nextPossX;
    MDPoint[] result = null;
    // Each hull point found is swapped into position h, so hp[0..h] is the hull so far and the
    // candidates follow it.
    for (h = 0; h < size; h++) {
      // move the current hull point to position h
      temppossy = hp[h];

      hp[h] = hp[smallestY];
      hp[smallestY] = temppossy;

      // Index size is the sentinel; choosing it means the hull is closed.
      nextPossX = size;
      // find nextX
      // theta is a pseudo-angle measured counterclockwise from the +X axis
      thresholdTheta = 360.0;
      currentTheta = lasttheta;
      besttheta = Double.MAX_VALUE;

      // Picks the smallest pseudo-angle at or above the last turn. On ties the later index wins
      // because of <=.
      for (i = h + 1; i <= size; i++) {
        tempTheta = theta(hp[h], hp[i]);
        if ((tempTheta >= currentTheta) && (tempTheta <= thresholdTheta)) {
          nextPossX = i;
          thresholdTheta = tempTheta;
        }
      }
      if (nextPossX == size) {
        // we have walked around the curve back to its lowest point
        // so we are done with h+1 points
        result = new MDPoint[h + 1];
        System.arraycopy(hp, 0, result, 0, h + 1);
        break;
      }
      else {
        lasttheta = thresholdTheta;
        smallestY = nextPossX; // continue from the chosen point
      }
    }
    // Null if all size steps pass without returning to the sentinel.
    return result;
  }

  /**
   * pseudo-angle (0..360) of the direction from pPoint1 to pPoint2;
   * 360 if both are the same object, -1 if distinct points share coordinates
   */
  private static double theta(MDPoint pPoint1, MDPoint pPoint2) {
    double dx, dy, ax, ay, t;

    // The sentinel is the same object as the start point, so this gives 360, the largest value,
    // and it is chosen only when nothing else qualifies.
    if (pPoint1 == pPoint2) {
      return 360.0;
    }
    dx = pPoint2.getOrd(0) - pPoint1.getOrd(0);
    ax = Math.abs(dx);
    dy = pPoint2.getOrd(1) - pPoint1.getOrd(1);
    ay = Math.abs(dy);
    // Uses dy/(|dx|+|dy|) instead of trigonometry; it rises with the true angle. Directions map as
    // (1,0)->0, (1,1)->45, (0,1)->90, (-1,0)->180, (0,-1)->270, (1,-1)->315. Distinct objects at
    // the same coordinates give -1, below any turn, so a duplicate is never chosen.
    if (ax + ay == 0) {
      return -1.0;
    }
    t = dy / (ax + ay);
    if (dx < 0) {
      t = 2 - t;
    }
    else {
      if (dy < 0) {
        t = 4 + t;
      }
    }
    return t * 90.0;
  }

  /**
   * pseudo-angle of the direction between the points of two nodes
   */
  private static double theta(Node pNode1, Node pNode2) {
    return theta(pNode1.getMDPoint(), pNode2.getMDPoint());
  }

  /**
   * interiorRegion
   *
   */
  private static MDPoint[] interiorRegion(MDPoint[] pPoints) {
    if (pPoints == null) {
      return null;
    }
    if (pPoints.length < 4) {
      return null;
    }
    // Extremes along the two diagonals, in this order: min x+y, max x-y, max x+y, min x-y. Strict
    // comparisons keep the first index on ties.
    MDPoint[] points = new MDPoint[4];
    double thisX, thisY;
    double maxPlus, minPlus, maxMinus, minMinus;
    maxPlus = -1e200;
    minPlus = 1e200;
    maxMinus = -1e200;
    minMinus = 1e200;
    int maxPlusIdx, minPlusIdx, maxMinusIdx, minMinusIdx;
    maxPlusIdx = 0;
    minPlusIdx = 0;
    maxMinusIdx = 0;
    minMinusIdx = 0;

    for (int p = 0; p < pPoints.length; p++) {
      thisX = pPoints[p].getOrd(0);
      thisY = pPoints[p].getOrd(1);

      if (thisX + thisY > maxPlus) {
        maxPlus = thisX + thisY;
        maxPlusIdx = p;
      }

      if (thisX + thisY < minPlus) {
        minPlus = thisX + thisY;
        minPlusIdx = p;
      }

      if (thisX - thisY > maxMinus) {
        maxMinus = thisX - thisY;
        maxMinusIdx = p;
      }

      if (thisX - thisY < minMinus) {
        minMinus = thisX - thisY;
        minMinusIdx = p;
      }
    }
    points[0] = pPoints[minPlusIdx];
    points[1] = pPoints[maxMinusIdx];
    points[2] = pPoints[maxPlusIdx];
    points[3] = pPoints[minMinusIdx];
    return points;
  }

  /**
   * Return inner MBR
   */
  private static MBR interiorMBR(MDPoint[] pPoints) {
    MBR imbr = null;
    if (pPoints == null) {
      return imbr;
    }
    if (pPoints.length != 4) {
      return imbr;
    }
    double minPoint[] = new double[2];
    double maxPoint[] = new double[2];

    // finding extent out of p array
    int minXIdx = 0;
    int minYIdx = 0;
    int maxXIdx = 0;
    int maxYIdx = 0;
    // Both loops below fill exactly two slots only when the min and max index on each axis are
    // different points.
    for (int i = 1; i < pPoints.length; i++) {
      if (pPoints[i].getOrd(0) > pPoints[maxXIdx].getOrd(0)) {
        maxXIdx = i;
      }
      if (pPoints[i].getOrd(1) > pPoints[maxYIdx].getOrd(1)) {
        maxYIdx = i;
      }
      if (pPoints[i].getOrd(0) < pPoints[minXIdx].getOrd(0)) {
        minXIdx = i;
      }
      if (pPoints[i].getOrd(1) < pPoints[minYIdx].getOrd(1)) {
        minYIdx = i;
      }
    }
    // intermediary arrays with the x's and y's of the points that are not
    // extremes in that direction
    double xArray[] = new double[2];
    double yArray[] = new double[2];

    // Filling in the x array with the x of the non-extreme points
    int xPos = 0;
    for (int i = 0; i <= 3; i++) {
      if (i != minXIdx && i != maxXIdx) {
        xArray[xPos++] = pPoints[i].getOrd(0);
      }
    }

    // Filling in the y array with the y of the non-extreme points
    int yPos = 0;
    for (int i = 0; i <= 3; i++) {
      if (i != minYIdx && i != maxYIdx) {
        yArray[yPos++] = pPoints[i].getOrd(1);
      }
    }
    // finding min and max for x and y
    if (xArray[0] > xArray[1]) {
      minPoint[0] = xArray[1];
      maxPoint[0] = xArray[0];
    }
    else {
      minPoint[0] = xArray[0];
      maxPoint[0] = xArray[1];
    }

    if (yArray[0] > yArray[1]) {
      minPoint[1] = yArray[1];
      maxPoint[1] = yArray[0];
    }
    else {
      minPoint[1] = yArray[0];
      maxPoint[1] = yArray[1];
    }
    imbr = new MBRImpl(minPoint, maxPoint);
    return imbr;
  }

  /**
   * Computes the hull of a shuffled 3x3 grid of points several times.
   */
  public static void main(String[] args) {
    int m = 3;
    int n = m * m;
    MDPoint[] points = new MDPoint[n];
    points[0] = new MDPointImpl(0.0, 0.0);
    points[1] = new MDPointImpl(1.0, 0.0);
    points[2] = new MDPointImpl(2.0, 0.0);
    points[3] = new MDPointImpl(0.0, 1.0);
    points[4] = new MDPointImpl(1.0, 1.0);
    points[5] = new MDPointImpl(2.0, 1.0);
    points[6] = new MDPointImpl(0.0, 2.0);
    points[7] = new MDPointImpl(1.0, 2.0);
    points[8] = new MDPointImpl(2.0, 2.0);

    int num = 5;
    for (int i = 1; i <= num; i++) {
      // swapping p
      for (int j = 0; j < n / 2; j++) {
        int a = (int) (Math.random() * n);
        int b = (int) (Math.random() * n);
        MDPoint tmp = points[a];
        points[a] = points[b];
        points[b] = tmp;
      }
      MDPoint[] c = wrap(points);
      System.out.println("Convex Hull :[" + c.length + "]\n");
      for (int j = 0; j < c.length; j++) {
        System.out.println(c[j]);
      }
    }
  }
}
