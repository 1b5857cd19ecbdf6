/*
 * Gives empty bodies for the receive-time and exception callbacks, so subclasses supply only the
 * connection-state callbacks and a string notification method.
 */
package unnamed;

public abstract class ClientListenerAdapter implements ClientListener {
	abstract public void onNotify(String msg);

	@Override
	public void onRecvTime(long sendTime){};

	@Override
	public abstract void onConnClosed(LogicConnection conn);

	@Override
	public void onExceptionCaught(LogicConnection conn, Exception ex){}

	@Override
	public abstract void onConnected(LogicConnection conn);

	@Override
	public abstract void onConnecting(LogicConnection conn);
}
