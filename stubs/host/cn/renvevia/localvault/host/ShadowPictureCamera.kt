// Stand-in for the phone's camera (a device) under Robolectric: takePicture hands the JPEG callback
// the bytes of the picture file that the system property localvault.camera.picture names. It makes
// no picture of its own; everything else is Robolectric's ShadowCamera.
package cn.renvevia.localvault.host

import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import java.io.File

@Implements(Camera::class)
class ShadowPictureCamera : ShadowCamera() {
    @RealObject
    private lateinit var camera: Camera

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        shutter?.onShutter()
        jpeg?.onPictureTaken(File(System.getProperty("localvault.camera.picture")).readBytes(), camera)
    }
}
