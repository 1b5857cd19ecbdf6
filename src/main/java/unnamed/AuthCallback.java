/*
 * Receives the outcome of a key negotiation: either the key or the failure.
 */
package unnamed;

public interface AuthCallback {
   void onSuccess(AuthKey authKey);

   void onError(AuthException error);
}
