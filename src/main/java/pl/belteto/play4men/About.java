package pl.belteto.play4men;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;

public class About extends SherlockFragment {

	public static About newInstance() {
		return new About();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is cast to Starter. If it is some other type, the cast throws, the
		// exception is swallowed and the title stays as it was.
		try {
			((Starter)getSherlockActivity()).setSuperTitleValue("");
		} catch (Exception e) { }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        AQuery aq = new AQuery(v);
        try {
       	 	// Looks up this app's own package only to read versionName; flag 0 requests no extra
       	 	// details.
       	 	PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
       	 	aq.id(R.id.aboutInfo).text(" © 2012-2013 Samplecorp\n"+"v"+pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
       	 	// Without package info, the line is shown without the version suffix.
       	 	aq.id(R.id.aboutInfo).text(" © 2012-2013 Samplecorp\n");
        }
        // applyFonts covers the whole inflated tree, then the two text views below get the bold
        // font.
        StaticHelper.applyFonts(v);
        StaticHelper.applyBoldFont(aq.id(R.id.aboutInfo).getTextView());
        StaticHelper.applyBoldFont(aq.id(R.id.aboutUserId).getTextView());

        // The parentheses make the addition happen before string concatenation, so profileId 42
        // shows as 100042 rather than "42100000".
        aq.id(R.id.aboutUserId).text(""+(UserData.getInstance().profileId + 100000));
        
        WebView wv = (WebView)v.findViewById(R.id.aboutWebView);
        // random query string keeps the page from being served from cache
        wv.loadUrl("http://app.example/android/about.html?"+StaticHelper.randomString(10));
        
        return v;
	}
}
