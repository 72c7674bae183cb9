/*
 * Callback that hands a recovery code, or a login and password, to the dialog's host.
 */
package pl.belteto.play4men.settings;

public interface OnRegisterDialogEntry {

	void registerDialogDidEnter(boolean withCode, String login, String pass);

}
