package oracle.spatial.network;

/**
 * A simple wall-clock timer for measuring how long operations take. All
 * times are given in seconds.
 * <p>
 * The timer keeps two marks, both set when it is created: the start,
 * moved by <code>reset</code>, and the delta mark, moved by each call to
 * <code>deltaDuration</code>.
 */
class NDMTimer
{
  private long p_start;
  private long p_mark;

  /**
   * Creates a timer that starts now.
   */
  public NDMTimer()
  {
    reset();
  }

  /**
   * Restarts the timer: both the start and the delta mark are set to now.
   */
  public void reset()
  {
    p_start = System.nanoTime();
    p_mark = p_start;
  }

  /**
   * Gets the time since the timer was created or last reset.
   * @return the elapsed time in seconds
   */
  public double duration()
  {
    return (System.nanoTime() - p_start) / 1.0e9;
  }

  /**
   * Gets the time since the previous call to this method, or since the
   * timer was created or last reset, and moves the delta mark to now.
   * @return the elapsed time in seconds
   */
  public double deltaDuration()
  {
    long now = System.nanoTime();
    double delta = (now - p_mark) / 1.0e9;
    p_mark = now;
    return delta;
  }
}
