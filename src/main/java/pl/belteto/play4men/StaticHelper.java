/*
 * Static helpers for text formatting, fonts, unit conversion, image downscaling, stream copying
 * and stored boolean options. Bold and regular typefaces are cached in static fields and loaded
 * together on first use. The recursive applyFonts and applyBoldFonts load a fresh typeface on each
 * call instead. The last-seen and distance formatters read language and unit settings from the
 * UserData singleton. The option getters share the "P4Muser" preferences file that UserData loads
 * from and saves to.
 */
package pl.belteto.play4men;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Random;

public class StaticHelper {
	
	/**
	 * Both typefaces stay null until setFonts runs; applyBoldFont and applyFont trigger it on
	 * first use and reuse the cached values afterwards.
	 */
	static Typeface boldFont = null;
	static Typeface regularFont = null;
	static SparseArray<String> mainImageCache; 

	/**
	 * Each character is drawn uniformly from a 35-character alphabet of digits and lowercase
	 * letters, with 'l' left out. A length of 0 gives an empty string, and a negative length makes
	 * the StringBuilder constructor throw.
	 */
	public static String randomString(int len) {
		String AB = "0123456789abcdefghijkmnopqrstuvwxyz";
		Random rnd = new Random();

		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
			sb.append(AB.charAt(rnd.nextInt(AB.length())));
		return sb.toString();
	}
	
	/**
	 * Replaces any filters already on the field. If any inserted character is outside letters,
	 * digits, '@', '_', '.' and space, the whole insertion is rejected by returning "". Returning
	 * null keeps the source as typed, so pasting "ab#c" inserts nothing.
	 */
	public static void applayAlphaNumFilter(EditText et) {
		InputFilter alphaNumericFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int k = start; k < end; k++) {
					String filtr = "[A-Za-z0-9@_. ]";
					if(!String.valueOf(source.charAt(k)).matches(filtr)) {
						return "";
					}
				}
				return null;
			}

		};
		et.setFilters(new InputFilter[]{alphaNumericFilter});
	}
	
	/**
	 * Loads both typefaces at once through the view's context, so one call fills both cache
	 * fields.
	 */
	static void setFonts(View v) {
		boldFont = Typeface.createFromAsset(v.getContext().getAssets(), "sansationbold.ttf");
		regularFont = Typeface.createFromAsset(v.getContext().getAssets(), "sansationregular.ttf");

	}
	
	public static void applyBoldFont(TextView v) {
	
		if(boldFont == null)
			setFonts(v);
		v.setTypeface(boldFont);
	}
	
	public static void applyFont(TextView v) {
		if(regularFont == null)
			setFonts(v);
		v.setTypeface(regularFont);
	}
	
	/**
	 * Walks the view tree depth-first and gives every TextView leaf the regular typeface. Any
	 * exception, such as a missing asset, is printed and stops only the current subtree.
	 */
	public static void applyFonts(View v) {
		try {
			Typeface fontToSet = Typeface.createFromAsset(v.getContext().getAssets(), "sansationregular.ttf");

			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					applyFonts(child);
				}
			} else if (v instanceof TextView) {

				((TextView) v).setTypeface(fontToSet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Bold counterpart of applyFonts, with the same recursion and exception handling.
	 */
	public static void applyBoldFonts(View v) {
		try {
			Typeface fontToSet = Typeface.createFromAsset(v.getContext().getAssets(), "sansationbold.ttf");
			
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					applyBoldFonts(child);
				}
			} else if (v instanceof TextView) {
		
				((TextView) v).setTypeface(fontToSet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Adding 0.5 before truncating rounds non-negative results to the nearest pixel. For example,
	 * 11dp at density 1.5 gives 16.5 + 0.5 = 17.
	 */
	public static int dp2px(float dp) {
		float scale = Play4Men.getAppContext().getResources().getDisplayMetrics().density;
		dp = 0.5f + dp * scale;
		return (int) dp;
	}
	
	/**
	 * Inverse of dp2px with the same rounding. For example, 17px at density 1.5 gives 11.33 + 0.5,
	 * which truncates to 11.
	 */
	public static int px2dp(float px) {
		float scale = Play4Men.getAppContext().getResources().getDisplayMetrics().density;
		px = 0.5f + px / scale;
		return (int) px;
	}

	/**
	 * Builds comma-separated question marks, so len 3 gives "?,?,?". The capacity 2 * len - 1 is
	 * the exact length, and a len below 1 throws.
	 */
	static String makePlaceholders(int len) {
	    if (len < 1) {
	        throw new RuntimeException("No placeholders");
	    } else {
	        StringBuilder sb = new StringBuilder(len * 2 - 1);
	        sb.append("?");
	        for (int i = 1; i < len; i++) {
	            sb.append(",?");
	        }
	        return sb.toString();
	    }
	}
	
	/**
	 * Takes a time in epoch seconds and returns a localized "last seen" phrase. Differences from
	 * 60 to 1440 minutes become whole hours; 1 hour and 2 hours get their own phrases, while 3
	 * hours or more fall back to the R.string.niedost_pny text. For example, 125 minutes gives h =
	 * 2, and 200 minutes gives the fallback. The German check matches any language code containing
	 * "de".
	 */
	public static String isOnline(long ostatnioOnline) {
		String result;
		ostatnioOnline *= 1000;
		boolean deutch = false;
		if(UserData.getInstance().lang.contains("de"))
			deutch = true;
		
	    Date lastSeen = new Date(ostatnioOnline);
	    Date today = new Date();
	    // Integer division truncates to whole minutes. A future timestamp gives a negative value
	    // and takes the first branch.
	    long diff = (today.getTime() - lastSeen.getTime())/60000;
	    
	    // This test runs first, so the later "diff > 8" tests only ever see 10 to 59 minutes.
	    if(diff < 10)
	    	result = Play4Men.getAppContext().getString(R.string.dost_pny_teraz);
	    else if(!deutch && (diff > 8 && diff < 60)) {
	    	result = String.valueOf(diff)+" "+Play4Men.getAppContext().getString(R.string._minut_temu);
	    } else if(!deutch && (diff > 59 && diff < 1441)) {
	    	int h = (int) diff /60;
	    	if(h == 1)
	    		result = Play4Men.getAppContext().getString(R.string.godzine_temu);
	    	else if(h > 1 && h < 3) {
	    		result = String.valueOf(h)+" "+Play4Men.getAppContext().getString(R.string._godziny_temu);
	    	} else
	    		result = Play4Men.getAppContext().getString(R.string.niedost_pny);
	    	
	    } else if(deutch && (diff > 8 && diff < 60)) {
	    	// German templates hold an "xx" marker that is replaced by the number; other languages
	    	// append the text after the number and a space.
	    	result = Play4Men.getAppContext().getString(R.string._minut_temu);
	    	result = result.replace("xx", String.valueOf(diff));
	    } else if(deutch && (diff > 59 && diff < 1441)) {
	    	
	    	int h = (int) diff /60;
	    	if(h == 1)
	    		result = Play4Men.getAppContext().getString(R.string.godzine_temu);
	    	else if(h > 1 && h < 3) {
	    		result = Play4Men.getAppContext().getString(R.string._godziny_temu);
	    		result = result.replace("xx", String.valueOf(h));
	    	} else
	    		result = Play4Men.getAppContext().getString(R.string.niedost_pny);
	    	
	    } else {
	    	result = Play4Men.getAppContext().getString(R.string.niedost_pny);
	    }
		
		return result;
	}
	
	/**
	 * Formats a distance in metres. In metric, 850 gives "850 m", 2345 gives "2.3 km" (cut to
	 * three characters, not rounded) and 7800 gives "7 km". In US units, values under 3000 become
	 * whole feet, for example 1000 gives "3280 ft"; larger values become miles with one decimal,
	 * for example 4000 gives "2.5 mi".
	 */
	public static String getDistanceString(int distance) {
		String result = "";
		
		if(!UserData.getInstance().usMeasures) {
			if(distance < 1000) {
				result = String.valueOf(distance)+" m";
			} else if(distance < 5000) {
				float od = (float)distance/1000;
				result = String.valueOf(od).substring(0, 3);
				result = result + " km";
			} else {
				int od = distance/1000; 
				result = String.valueOf(od)+" km";
			}
		} else {
			if(distance < 3000) {
				//ft
				int feet = (int) Math.floor(distance*3.2808) ; 
				result = String.valueOf(feet)+" ft";
			} else {
				//mile
				DecimalFormat df = new DecimalFormat("#####.#");
			    float od = (float)(distance/1000.0F * 0.6214);
			    result = df.format(od);
			    result = result + " mi";
			}
			
		}
		
		return result;
	}
	
	/**
	 * Writes a downsampled JPEG at quality 85 to a temp file on external storage. Returns null on
	 * any failure, e.g. a file that is not an image.
	 */
	@SuppressWarnings("deprecation")
	public static File decodeScaledBitmap(File f) {
		File rf = null;
		
		try {
			//Decode image size
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only decoding fills outWidth and outHeight without allocating pixels. The
			// stream is then spent, which is why a second stream is opened for the real decode.
			options.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();
			
			int IMAGE_MAX_SIZE = 960;
			
			int scale = 1;
			if (options.outHeight > IMAGE_MAX_SIZE || options.outWidth > IMAGE_MAX_SIZE) {
			    // Picks the power of two closest, on a log scale, to longestSide / 960. For
			    // 3000px, log(0.32)/log(0.5) ≈ 1.64 rounds to 2, giving scale 4 and about 750px.
			    // For 1300px, 0.44 rounds to 0, giving scale 1, so the output can stay above
			    // 960px.
			    scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
			       (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
			}

			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			rf = File.createTempFile("tmp", ".jpg", Environment.getExternalStorageDirectory());
			try (FileInputStream secondStream = new FileInputStream(f);
					FileOutputStream os = new FileOutputStream(rf)) {
				// If decoding fails, decodeStream returns null and the resulting exception is
				// caught below, giving a null result.
				BitmapFactory.decodeStream(secondStream, null, o2).compress(Bitmap.CompressFormat.JPEG, 85, os);		//85% quality
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			rf = null;
		}
		
		return rf;
		
	}
	
	/**
	 * Closes both streams, including the caller's, whether or not copying succeeds. Close errors
	 * are only printed, while read and write errors propagate. Returns the number of bytes copied.
	 */
	public static int copy(InputStream input, OutputStream output)
            throws Exception, IOException {
        byte[] buffer = new byte[8196];

        BufferedInputStream in = new BufferedInputStream(input, 8196);
        BufferedOutputStream out = new BufferedOutputStream(output, 8196);
        int count = 0, n = 0;
        try {
                while ((n = in.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, n);
                        count += n;
                }
                out.flush();
        } finally {
                try {
                        out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                        in.close();
                } catch (IOException e) {
                    e.printStackTrace();    
                }
        }
        return count;
}
	
	/**
	 * Mode 0 is Context.MODE_PRIVATE. An absent key reads as false.
	 */
	public static boolean getStaticOption(String name) {
	    SharedPreferences userData = Play4Men.getAppContext().getSharedPreferences("P4Muser", 0);
	    return userData.getBoolean(name, false);
		
	}

	public static void setStaticOption(String name, boolean val) {
		SharedPreferences userData = Play4Men.getAppContext().getSharedPreferences("P4Muser", 0);
		SharedPreferences.Editor e = userData.edit();
		
		e.putBoolean(name, val);
		// commit writes synchronously, so a following getStaticOption sees the new value.
		e.commit();
		
	}	
}
