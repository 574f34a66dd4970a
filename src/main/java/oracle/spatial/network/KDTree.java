package oracle.spatial.network;

import java.util.Vector;

/**
 * This <code>KDTree</code> class implements KD-Trees. It provides methods to
 * insert points, search points, query within a rectangular region (range query)
 * and query within a distance of a given point.
 * <p>
 * Each node holds a multi-dimensional point as key and partitions its children
 * along the dimension <code>level % noOfDims</code>.
 * </p>
 */
class KDTree {
  /** The Multi Dimentional Point as key */
  private MDPoint p_key;

  /** Node Level */
  private int p_level;

  /**
   * Null only for the root. getRoot and getHeight walk this link upward.
   */
  private KDTree p_parent;

  /** Left Child */
  private KDTree p_leftChild;

  /** Right Child */
  private KDTree p_rightChild;

  /**
   * A root created here has level 0, so it splits on dimension 0.
   */
  public KDTree(MDPoint key) {
    this(key, 0);
  }

  /**
   * The level fixes the split dimension. Nodes created by insert get their parent's level plus
   * one.
   */
  public KDTree(MDPoint key, int level) {
    p_key = key;
    p_level = level;
  }

  public KDTree(MDPoint points[]) {
  };

  public MDPoint getKey() {
    return p_key;
  }

  public int getLevel() {
    return p_level;
  }

  /**
   * Partition Dimensionality: level%noofdims
   * <ul>
   * <li>
   * KeyDim = 0: partition along X-Axis; * <li>
   * KeyDim = 1: partition along Y-Asis;
   * </ul>
   */
  public int getKeyDim() {
    // Cycles through dimensions by depth. With 2 dimensions, level 3 splits on dimension 1. The
    // count comes from this node's key, so all keys are expected to have the same number of
    // dimensions.
    return p_level % getNoOfDims();
  }

  public int getNoOfDims() {
    return p_key.getNoOfDims();
  }

  public void setParent(KDTree p) {
    p_parent = p;
  }

  public void setLeftChild(KDTree p) {
    p_leftChild = p;
  }

  public void setRightChild(KDTree p) {
    p_rightChild = p;
  }

  public void setKey(MDPoint key) {
    p_key = key;
  }

  public KDTree getLeftChild() {
    return p_leftChild;
  }

  public KDTree getRightChild() {
    return p_rightChild;
  }

  public KDTree getParent() {
    return p_parent;
  }

  /**
   * Recurses once per ancestor, so the call depth equals the node's height.
   */
  public KDTree getRoot() {
    if (p_parent == null)
      return this;
    else
      return p_parent.getRoot();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();

    if (p_parent == null)
      sb.append("KDTree: \n");

    // Appending a child calls its toString, so the whole subtree is printed recursively.
    sb.append(new StringBuffer().append("\n  [Node Key]:  ").append(p_key).toString());

    if (p_parent != null)
      sb.append(new StringBuffer().append("    Parent: ").append(p_parent.getKey()).append("\n").toString());
    else
      sb.append(new StringBuffer().append("    Parent: ").append((Object) null).append("\n").toString());

    sb.append(new StringBuffer().append("Level: ").append(p_level).append(" Key Dim: ").append(getKeyDim()).append("\n").toString());

    if (p_leftChild != null)
      sb.append(new StringBuffer().append("  <-LeftChild:").append(p_leftChild).append("\n").toString());

    if (p_rightChild != null)
      sb.append(new StringBuffer().append("  ->RightChild: ").append(p_rightChild).append("\n").toString());

    return (sb.toString());
  }

  /**
   * Calculate the height of this <code>KDTree</code> node, i.e. the number of
   * ancestors up to the root. 0: for the root node.
   */

  public int getHeight() {
    // Counts edges up to the root. For nodes inserted under a level-0 root this equals getLevel().
    int h = 0;
    KDTree p = this;
    while (p.getParent() != null) {
      p = p.getParent();
      h++;
    }
    return h;
  }

  /**
   * Get Minimum point along a given dimension.
   */
  public KDTree getMin(int dim) {
    if (this == null) {
      return null;
    }

    KDTree min_left = null, min_right = null, min_path = null;
    // find min from sub path
    if (this.getLeftChild() != null)
      min_left = getLeftChild().getMin(dim);

    // When dim is this node's split dimension, the right subtree holds ordinates not below this
    // key, so only the left side can hold a smaller value. On any other dimension both subtrees
    // must be searched.
    if (dim != getKeyDim()) {
      if (this.getRightChild() != null)
        min_right = getRightChild().getMin(dim);

      // find min from other path
      if (min_left == null || (min_right != null && min_right.getKey().getOrd(dim) < min_left.getKey().getOrd(dim)))
        min_path = min_right;
      else
        min_path = min_left;
    } else {
      // The comparison with this node is strict, so on a tie the subtree node is returned rather
      // than this one.
      min_path = min_left;
    }

    // compare with root
    if (min_path == null || (getKey().getOrd(dim) < min_path.getKey().getOrd(dim)))
      return this;
    else
      return min_path;
  }

  /**
   * Get Maximum point along a given dimension.
   */

  public KDTree getMax(int dim) {
    if (this == null) {
      return null;
    }

    KDTree max_left = null, max_right = null, max_path = null;
    // find max from sub path
    if (this.getRightChild() != null)
      max_right = getRightChild().getMax(dim);

    // Mirror of getMin: on the split dimension the left subtree holds only smaller ordinates, so
    // only the right side can hold a larger value.
    if (dim != getKeyDim()) {
      if (this.getLeftChild() != null)
        max_left = getLeftChild().getMax(dim);

      // find max from other path
      if (max_right == null || (max_left != null && max_left.getKey().getOrd(dim) > max_right.getKey().getOrd(dim)))
        max_path = max_left;
      else
        max_path = max_right;
    } else {
      max_path = max_right;
    }

    // compare with root
    if (max_path == null || (getKey().getOrd(dim) > max_path.getKey().getOrd(dim)))
      return this;
    else
      return max_path;
  }

  /**
   * Get minimum Multi-Dimensional Point
   */
  public MDPoint getMin() {
    // Each ordinate is the minimum taken on its own dimension, so the result need not be a stored
    // key. Keys (1,5) and (3,2) give (1,2).
    double ordlist[] = new double[getNoOfDims()];

    for (int i = 0; i < ordlist.length; i++) {
      ordlist[i] = getMin(i).getKey().getOrd(i);
    }

    return new MDPointImpl(ordlist);
  }

  public MDPoint getMax() {
    double ordlist[] = new double[getNoOfDims()];

    for (int i = 0; i < ordlist.length; i++) {
      ordlist[i] = getMax(i).getKey().getOrd(i);
    }

    return new MDPointImpl(ordlist);
  }

  public MBR getMBR() {
    MDPoint min = getMin();
    MDPoint max = getMax();

    if (min == null || max == null)
      return null;

    // Box spanning the per-dimension minima and maxima of all keys in this subtree.
    return new MBRImpl(min, max);
  }

  /**
   * Insert a new node
   */
  public void insert(MDPoint key) {
    if (this == null || key == null) {
      return;
    }

    // Split rule every query relies on: a key strictly smaller on the split dimension goes left,
    // an equal or larger one goes right. With split value 5, a new key with ordinate 5 goes right,
    // so the left subtree holds only ordinates below the node's key.
    int kd = p_level % getNoOfDims();

    if (p_key.getOrd(kd) > key.getOrd(kd)) {
      if (this.getLeftChild() == null) {
        p_leftChild = new KDTree(key, p_level + 1);
        p_leftChild.setParent(this);
      } else {
        p_leftChild.insert(key);
      }
    }

    else {
      if (this.getRightChild() == null) {
        p_rightChild = new KDTree(key, p_level + 1);
        p_rightChild.setParent(this);
      } else {
        p_rightChild.insert(key);
      }
    }
  }

  /**
   * Search KD Tree for a given MDPoint with 1E-5 tolerance
   */
  public KDTree search(MDPoint pt) {
    return search(pt, 1.0E-5);
  }

  /**
   * Search KD Tree for a given MDPoint with given tolerance
   */
  public KDTree search(MDPoint pt, double tolerance) {
    // With all false, the first node recorded in pre-order is returned. Null when nothing lies
    // within the tolerance.
    KDTree results[] = withinDistance(pt, tolerance, false);
    if (results != null) {
      return results[0];
    }
    return null;
  }

  /**
   * Returns total number of nodes in this subtree.
   */
  public int noOfNodes() {
    int count = 0;

    if (this == null) {
      return 0;
    }

    count++;

    if (this.getLeftChild() != null) {
      count += getLeftChild().noOfNodes();
    }

    if (this.getRightChild() != null) {
      count += getRightChild().noOfNodes();
    }

    return count;
  }

  public KDTree[] withinRange(MBR h) {
    return withinRange(h.getLow(), h.getHigh());
  }

  /**
   * Get a list nodes, which is within the range of a given Rectangle (low,
   * high).
   */
  public KDTree[] withinRange(MDPoint low, MDPoint high) {
    Vector recVec = new Vector();

    KDTRange(this, low, high, recVec);

    if (recVec.size() > 0) {
      // Returns null, not an empty array, when no node lies in the box.
      return (KDTree[]) recVec.toArray(new KDTree[1]);
    } else {
      return null;
    }
  }

  private void KDTRange(KDTree root, MDPoint low, MDPoint high, Vector range) {
    if (root == null)
      return;

    boolean left = false;
    boolean right = false;

    int kd = root.getKeyDim();

    // Bounds are inclusive. The left subtree can reach [low, high] only if this key is at or above
    // low on the split dimension, and the right subtree only if it is at or below high.
    if (root.getKey().getOrd(kd) >= low.getOrd(kd))// root value is larger or equal to low
      left = true;

    if (root.getKey().getOrd(kd) <= high.getOrd(kd))// root value is small or equal to high
      right = true;

    // Visits left subtree, then this node, then right subtree, so results come in that order.
    if (left)
      KDTRange(root.getLeftChild(), low, high, range);

    if (root.getKey().inside(low, high))
      range.addElement(root);

    if (right)
      KDTRange(root.getRightChild(), low, high, range);

  }

  private void KDTRange(KDTree root, MDPoint pt, double threshold, Vector range, boolean all) {
    if (root == null) {
      return;
    }

    boolean left = false;
    boolean right = false;

    int kd = root.getKeyDim();

    // With all false, a matching node's children are skipped. Its ancestors still visit their
    // other subtrees, so more than one node can be returned.
    if (root.getKey().inside(pt, threshold)) {
      range.addElement(root); // Add node to reported range
      if (!all)
        return;
    }

    // Descends into a subtree only if its half-space on the split dimension can overlap the open
    // interval pt plus or minus threshold.
    if (root.getKey().getOrd(kd) > pt.getOrd(kd) - threshold) {// root value is larger than pt-threshold
      KDTRange(root.getLeftChild(), pt, threshold, range, all);

    }
    if (root.getKey().getOrd(kd) < pt.getOrd(kd) + threshold) {// root value is smaller than pt+threshold
      KDTRange(root.getRightChild(), pt, threshold, range, all);
    }
  }

  /**
   * With all true, returns every node whose key is inside the distance of pt. Returns null when
   * there are none.
   */
  public KDTree[] withinDistance(MDPoint pt, double distance, boolean all) {
    Vector recVec = new Vector();

    KDTRange(this, pt, distance, recVec, all);

    if (recVec.size() > 0) {
      return (KDTree[]) recVec.toArray(new KDTree[1]);
    } else {
      return null;
    }
  }

  public KDTree[] withinDistance(MDPoint pt, double distance) {
    return withinDistance(pt, distance, true);
  }

  /**
   * Nearest neighbor search stub; always returns null.
   */
  public KDTree nearestNeighbor(KDTree root, MDPoint pt) {
    PriorityQueue pq = new PriorityQueue();

    double mindist = Double.POSITIVE_INFINITY;

    return null;
  }

  /**
   * Test KDTree package:
   * <ul>
   * <li> Create an KDTree: calls constructor
   * <li> Insert a set of points to KD-Tree: insert(pt)
   * <li> Get min and max points: getMin(), getMax()
   * <li> Query within a range and within a distance
   * <li> Search for given points
   * </ul>
   */
  public static void main(String args[]) {
    Vector list = new Vector(); // for test purpose

    MDPointImpl pt = new MDPointImpl(2, 0.0, 10.0); // 2DPoint

    list.addElement(pt); // add to reference list

    KDTree kdtp = new KDTree(pt); // Create first node ;

    NDMTimer timer = new NDMTimer();
    // The loop runs nop + 1 times, so with the first node the tree holds 100002 nodes.
    int nop = 100000; // Number of insert points

    for (int i = 0; i <= nop; i++) {

      pt = new MDPointImpl(2, 0.0, 10.0);

      kdtp.insert(pt);
      list.addElement(pt);
    }

    System.out.println(new StringBuffer().append("KD-Insert takes: ").append(timer.duration()).append(" sec.\n").toString());

    System.out.println(new StringBuffer().append("Root: ").append(kdtp.getRoot().getKey()).toString());
    System.out.println(new StringBuffer().append("Min: ").append(kdtp.getMin()).toString());
    System.out.println(new StringBuffer().append("Max: ").append(kdtp.getMax()).toString());

    System.out.println(new StringBuffer().append("No Of Nodes: ").append(kdtp.noOfNodes()).toString());

    // Get Points within the range of MBR
    MBR mbr = new MBRImpl(kdtp.getMin(), kdtp.getMax());

    timer.reset();
    KDTree results_range[] = kdtp.withinRange(mbr);

    System.out.println(new StringBuffer().append("Within Range takes : ").append(timer.duration()).append(" sec. \n").toString());

    System.out.println(new StringBuffer().append("No of Pts found : ").append(results_range.length).append("\n").toString());

    // Get Points within a distance of the MBR center
    MDPoint cpt = ((MBRImpl) mbr).getCenterPt();
    double dis = 3;

    timer.reset();
    KDTree results_dis[] = kdtp.withinDistance(cpt, dis);

    System.out.println(new StringBuffer().append("Within Distance takes: ").append(timer.duration()).append("sec. \n").toString());
    System.out.println(new StringBuffer().append("No of Pts found : ").append(results_dis.length).append("\n").toString());

    // Search for a set of points
    timer.reset();
    System.out.println(new StringBuffer().append("Search For : ").append(list.elementAt(0)).toString());
    System.out.println(new StringBuffer().append("Found  Key: ").append(kdtp.search((MDPoint) list.elementAt(0)).getKey()).toString());
    System.out.println(new StringBuffer().append("Search Key takes: ").append(timer.duration()).append(" sec. ...").toString());

    timer.reset();
    System.out.println(new StringBuffer().append("Search For: ").append(list.elementAt(1000)).toString());
    System.out.println(new StringBuffer().append("Found  Key: ").append(kdtp.search((MDPoint) list.elementAt(1000)).getKey()).toString());
    System.out.println(new StringBuffer().append("Search Key takes: ").append(timer.duration()).append(" sec. ...").toString());
  }
}
