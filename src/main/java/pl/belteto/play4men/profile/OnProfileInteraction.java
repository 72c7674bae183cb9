/*
 * Lets a profile screen hand an action code and its payload to its host.
 */
package pl.belteto.play4men.profile;

public interface OnProfileInteraction{
	public void onProfileInteraction(int opcja, Object att);
}
