package pl.melterel.template;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's WebView size under the Robolectric host: the host's WebView takes no
 * size (its missing provider would set the frame); this one takes the size its layout gives it, as
 * the app's off-screen render views need. It draws nothing, like the host's.
 */
@Implements(WebView.class)
public class ShadowSizedWebView extends ShadowWebView {
	@RealObject
	private WebView real;

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return Shadow.directlyOn(real, View.class, "setFrame", ClassParameter.from(int.class, left),
				ClassParameter.from(int.class, top), ClassParameter.from(int.class, right),
				ClassParameter.from(int.class, bottom));
	}
}
