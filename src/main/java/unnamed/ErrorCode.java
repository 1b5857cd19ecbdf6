/*
 * Packet result codes; the codec sets NO_ERROR or ERROR_APIFAIL.
 */
package unnamed;

public enum ErrorCode {
	NO_ERROR,
	ERROR,     // 通用错误码
	ERROR_CONNFAIL,
	ERROR_CONNLOST,
	ERROR_TIMEOUT,
	ERROR_SYSERR,
	ERROR_APIFAIL,
	ERROR_ENC_DEC
}
