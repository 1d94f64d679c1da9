// Stand-in for the maker's store: thrown on a write in a read-only transaction.
package jetbrains.exodus.env;

public class ReadonlyTransactionException extends RuntimeException {
  public ReadonlyTransactionException(String message) {
    super(message);
  }
}
