/*
 * Stand-in for the device's bitmap decoder, registered in src/test/resources/robolectric.properties.
 * Robolectric's own decoder makes up a bitmap even for a file that is missing or empty; a device
 * gives null there, which is what makes DownloadImageTask fetch an image that its disk cache lacks.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class DeviceBitmapFactory extends ShadowBitmapFactory {
	@Implementation
	protected static Bitmap decodeFile(String pathName) {
		return new File(pathName).length() == 0 ? null : ShadowBitmapFactory.decodeFile(pathName);
	}
}
