/*
 * Checked exception that holds a numeric error code, set at construction, alongside its message.
 */
package unnamed;

public class AuthException extends Exception {
   private int errorCode;

   public AuthException(int errorCode, String message) {
      super(message);
      this.errorCode = 0;
      this.errorCode = errorCode;
   }
}
