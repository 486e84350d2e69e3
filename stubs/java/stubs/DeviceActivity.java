/*
 * Stand-in for the device's managed dialogs, registered in src/test/resources/robolectric.properties.
 * Robolectric's Activity keeps dialogs its own way: showDialog prepares a dialog only when it makes
 * it, and removeDialog leaves it on screen. Android prepares a dialog on every show and dismisses
 * it on removal, and the app counts on both, so these calls run Android's own code.
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class DeviceActivity extends ShadowActivity {
	@RealObject
	private Activity realActivity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle bundle) {
		return reflector(AndroidDialogs.class, realActivity).showDialog(id, bundle);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(AndroidDialogs.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface AndroidDialogs {
		@Direct
		boolean showDialog(int id, Bundle bundle);

		@Direct
		void removeDialog(int id);
	}
}
