/*
 * Declares an empty public class with no fields or methods.
 */
package oracle.spatial.network;

public class PartitionCache
{
}
