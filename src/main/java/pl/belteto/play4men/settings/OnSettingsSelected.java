/*
 * Callback telling the settings host which option index was chosen.
 */
package pl.belteto.play4men.settings;

public interface OnSettingsSelected {

	void OnSettingsItemSelected(int opcja);
}
