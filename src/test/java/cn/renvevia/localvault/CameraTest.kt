/*
 * Tests photo scanning under Robolectric. A system property names a bundled image for the custom
 * shadow camera; the form asks for the camera permission, the test grants it and delivers the
 * result by hand, fires the preview surface callback, takes the picture and checks that the
 * recognised values landed in the form. A second test feeds text lines straight to candidates()
 * and checks the key given to each line.
 */
package cn.renvevia.localvault

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceView
import cn.renvevia.localvault.host.ShadowPictureCamera
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPictureCamera::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {
    @Test
    fun fillsTheEntryFormFromAPhotoAfterAskingForTheCamera() {
        System.setProperty("localvault.camera.picture", File(javaClass.getResource("/card.jpg")!!.toURI()).path)
        // Registers one back-facing camera with orientation 0, so the page has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 0 })
        val screen = created().tap("添加账号").type("名称", "Example").tap("拍照识别")
        val request = shadowOf(screen.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(screen.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The grant is delivered by hand to resume the pending scan.
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val preview = screen.views().filterIsInstance<SurfaceView>().single()
        // Calls surfaceCreated on each registered callback, since the fake holder does not create
        // a surface itself.
        shadowOf(preview).fakeSurfaceHolder.let { holder -> holder.callbacks.forEach { it.surfaceCreated(holder) } }
        // Waits until the form, marked by the required 名称 label, is back on screen.
        screen.tap("拍照识别").until("the form") { screen.shows("名称 *") }
        assertEquals(listOf("Example", "alice2024", "www.example.com"), listOf("名称", "账号", "网址").map { screen.field(it).text.toString() })
    }

    @Test
    fun candidatesKeyLabelledAndRecognizableLines() {
        // Covers full-width and ASCII colons with spaces, a blank line, a URL, an email, a spaced
        // card number, a short number and an unknown label.
        val lines = listOf(
            "账号：alice", " 登录密码 : s3cret", "  ", "https://a.example.com/login", "bob@example.com",
            "6222 0212 3456 7890", "12345", "颜色：蓝",
        )
        // The blank line yields nothing; the unknown label and the short number keep a null key
        // with their text unchanged.
        assertEquals(
            listOf(
                Candidate(USER, "alice"), Candidate(PASS, "s3cret"), Candidate(SITE, "https://a.example.com/login"),
                Candidate(USER, "bob@example.com"), Candidate(CARD, "6222 0212 3456 7890"), Candidate(null, "12345"),
                Candidate(null, "颜色：蓝"),
            ),
            candidates(lines),
        )
    }
}
