/*
 * Mutable pair of a profile id and its main image string.
 */
package pl.belteto.play4men;

public class TopProfileHelper {
	public String mainImage = "";
	public int profileId = 0;
}
