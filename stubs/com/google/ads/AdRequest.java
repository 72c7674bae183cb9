// Stand-in for the AdMob SDK's AdRequest (no ad service here): a request for AdView.loadAd, carrying nothing.
package com.google.ads;

public class AdRequest {
}
