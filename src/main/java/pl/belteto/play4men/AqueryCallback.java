package pl.belteto.play4men;

import com.androidquery.callback.AjaxStatus;

/**
 * One method serves every request a screen makes. The url tells apart responses that share this
 * callback.
 */
public interface AqueryCallback {
    /**
     * Allows a group of ajax callbacks to be handled in the same method and the url used to distinguish request responses.
     *
     * @param url  the url generating a response.
     * @param json the json response.
     * @param status the status object with detailed ajax information.
     */
    public void aqueryResult(String url, Object json, AjaxStatus status);
}
