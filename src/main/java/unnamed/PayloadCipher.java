/*
 * Reversible byte transform that RpcEncryptPayload, when given one, applies around AES.
 */
package unnamed;

public interface PayloadCipher
{
	byte[] encrypt(byte[] plain);
	
	byte[] decrypt(byte[] cipher);
}
