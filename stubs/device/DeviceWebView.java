/*
 * Stand-in for the device's WebView under the host (Robolectric), registered for every run in
 * src/test/resources/robolectric.properties. It adds to Robolectric's WebView the two things a device's
 * WebView does that the app relies on: creating a WebView makes CookieSyncManager.getInstance() usable,
 * and getZoomControls() answers with a view while zoom is supported.
 */
package device;

import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
	@RealObject WebView webView;

	@Override
	@Implementation
	public void ensureProviderCreated() {
		super.ensureProviderCreated();
		CookieSyncManager.createInstance(webView.getContext());
	}

	@Implementation
	public View getZoomControls() {
		return new View(webView.getContext());
	}
}
