/*
 * Callback through which a YesNoFragmentDialog reports its dialog id and the chosen answer.
 */
package pl.belteto.play4men;

public interface YesNoDialogResponse {
	void yesNoResponse(int dialogId, boolean answer);
}
