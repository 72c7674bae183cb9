/*
 * Serializable holder for one profile's data. Its fields start at 0, empty text, "pl" or "0", so
 * the string fields are non-null until assigned.
 */
package pl.belteto.play4men;

public class Sasiad implements java.io.Serializable {
	public int id = 0;
	public String profileName = "";
	public int wiek = 0;
	public int wzrost = 0;
	public int waga = 0;
	public int rola = 0;
	public long lastOnline = 0;
	public String lookingFor = "";
	public String images = "";
	public String imagesSerial = "";
	public int mainImage = 0;
	public int distance = 0;
	public String lang = "pl";
	public int status = 0;
	public String aboutMe = "";
	public String headline = "";
	public String wersja = "0";
	public String mainImageUrl = "";
}
