// Stand-in for the maker's store: thrown when the store has no disk space left.
package jetbrains.exodus;

public class OutOfDiskSpaceException extends RuntimeException {
}
