/*
 * Receives an RPC outcome: response bytes with an extra object, or an error.
 */
package unnamed;

/**
 * Rpc callback
 * 
 */

public interface RpcCallback {

	public void onResponse(byte[] bodyBuf, Object pad);

	public void onError(RpcException2 rpcError);

}
