/*
 * Callback taking the id of a message's sender.
 */
package pl.belteto.play4men;

public interface OnMessageBroadcastReceived {
	public void onMessageBroadcastReceived(int senderId);
}
