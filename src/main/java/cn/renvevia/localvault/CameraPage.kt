/*
 * Shows a camera preview with cancel and capture buttons, takes one photo with the first back
 * camera, and runs on-device Chinese text recognition on it, passing the recognized lines through
 * candidates() to done. The camera opens when the preview surface is created and is released when
 * it is destroyed or right after the shot. disposed, set by close(), makes late camera and
 * recognizer callbacks do nothing, and failed() shows a message and then calls cancel.
 */
package cn.renvevia.localvault

import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.LinearLayout
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

class CameraPage(
    private val activity: VaultActivity,
    private val done: (List<Candidate>) -> Unit,
    private val cancel: () -> Unit
) {
    private val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    private var camera: Camera? = null
    private var disposed = false
    /**
     * Sensor orientation in degrees, 90 until it is read; it turns both the preview and the image
     * given to the recognizer.
     */
    private var rotation = 90

    fun show() {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(18, 40, 32))
        }
        val preview = SurfaceView(activity)
        // Zero height with weight 1 makes the preview take all space above the buttons.
        root.addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val buttons = LinearLayout(activity).apply {
            gravity = Gravity.CENTER
            setPadding(12, 12, 12, 12)
        }
        val capture = Button(activity).apply {
            text = "拍照识别"
            // Enabled only once the preview is running.
            isEnabled = false
        }
        val stop = Button(activity).apply {
            text = "取消"
            setOnClickListener { this@CameraPage.cancel() }
        }
        buttons.addView(stop)
        buttons.addView(capture)
        root.addView(buttons)
        activity.setContentView(activity.safeArea(root))

        preview.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    // error() throws when no back camera exists, and that is handled by the catch
                    // below.
                    val index = (0 until Camera.getNumberOfCameras()).firstOrNull { id ->
                        Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }.facing == Camera.CameraInfo.CAMERA_FACING_BACK
                    } ?: error("没有后置摄像头")
                    Camera.CameraInfo().also { Camera.getCameraInfo(index, it) }.apply {
                        rotation = orientation
                    }
                    camera = Camera.open(index)
                    camera!!.run {
                        // Example: with sizes 4000x3000 (12 MP), 2560x1920 (4.9 MP) and 1280x720,
                        // the 2560x1920 size is chosen.
                        parameters = parameters.apply {
                            // Largest size up to 5 MP, otherwise the smallest one offered
                            (supportedPictureSizes
                                .filter { it.width * it.height <= 5_000_000 }
                                .maxByOrNull { it.width * it.height }
                                ?: supportedPictureSizes.minBy { it.width * it.height })
                                .let { setPictureSize(it.width, it.height) }
                            // supportedFocusModes can be null, hence orEmpty.
                            if (supportedFocusModes.orEmpty().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                        }
                        setDisplayOrientation(rotation)
                        setPreviewDisplay(holder)
                        startPreview()
                    }
                    capture.isEnabled = true
                } catch (e: Exception) {
                    failed("无法启动相机，请检查权限或使用手动录入。")
                }
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            // The camera is released with the surface; a new surface opens it again through
            // surfaceCreated.
            override fun surfaceDestroyed(holder: SurfaceHolder) = releaseCamera()
        })

        capture.setOnClickListener {
            // Disabling the button stops a second takePicture while the first is in progress.
            capture.isEnabled = false
            capture.text = "识别中…"
            try {
                camera?.takePicture(null, null) { data, _ ->
                    if (disposed) { data.fill(0); return@takePicture }
                    // The camera is not needed after the shot, so it is freed before the slow
                    // decode and recognition.
                    releaseCamera()
                    // The JPEG bytes are zeroed whether decoding succeeds or not.
                    val bitmap = try { BitmapFactory.decodeByteArray(data, 0, data.size) } finally { data.fill(0) }
                    if (bitmap == null) { failed("照片读取失败，请重拍。"); return@takePicture }
                    try {
                        // The recognizer reads text upright using the sensor rotation, for example
                        // 90 for a sensor mounted sideways.
                        recognizer.process(InputImage.fromBitmap(bitmap, rotation))
                            .addOnSuccessListener { if (!disposed) done(candidates(it.textBlocks.flatMap { block -> block.lines.map { line -> line.text } })) }
                            .addOnFailureListener { failed("识别失败，请在光线充足处重拍。") }
                            .addOnCompleteListener { bitmap.recycle() }
                    } catch (e: Exception) {
                        // The complete listener never runs if process throws, so the bitmap is
                        // recycled here.
                        bitmap.recycle()
                        failed("无法识别，请重拍。")
                    }
                }
            } catch (e: Exception) {
                failed("拍摄失败，请重试。")
            }
        }
    }

    /**
     * Does nothing after close(), so a closed page neither shows a message nor calls cancel.
     */
    private fun failed(message: String) {
        if (!disposed) {
            activity.toast(message)
            cancel()
        }
    }

    private fun releaseCamera() {
        camera?.release()
        camera = null
    }

    /**
     * disposed is set first so callbacks already queued see it and return.
     */
    fun close() {
        disposed = true
        releaseCamera()
        recognizer.close()
    }
}
