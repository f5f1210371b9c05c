/*
 * Stand-in for the phone's back camera and for ML Kit's decoders (native code that runs only on a
 * phone), not the app's code. BackCamera, a Robolectric shadow of ProcessCameraProvider's binding,
 * is the back camera: it keeps the image analysis that the app binds, and frame() gives the
 * analyzer that the app set, on the app's executor, one frame of what is held in front of the lens.
 * MlKitDecoders, a shadow of the detectors' processing, answers each frame with what is held: the
 * barcode scanner with its QR code's value, the text recognizer with its printed text; it decodes
 * nothing. CameraX's setup and ML Kit's clients run for real; without BackCamera, CameraX finds the
 * phone that Robolectric plays, which has no camera.
 */
package stubs

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.UseCase
import androidx.camera.core.impl.TagBundle
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.MobileVisionBase
import com.google.mlkit.vision.text.Text
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.util.concurrent.Executor

@Implements(ProcessCameraProvider::class)
class BackCamera {
    @Implementation fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? {
        analysis = useCases.filterIsInstance<ImageAnalysis>().single()
        // The app keeps no handle on the camera.
        return null
    }

    companion object {
        private var analysis: ImageAnalysis? = null

        /**
         * One frame of a thing held in front of the lens, with [qr] as its QR code's value and [text] as
         * its printed text; returns once the app has closed the frame, as the camera then gives the next.
         */
        @JvmStatic fun frame(qr: String? = null, text: String = "") {
            val until = System.currentTimeMillis() + 10_000
            fun await(done: () -> Boolean) { while (!done() && System.currentTimeMillis() < until) { ShadowLooper.idleMainLooper(); Thread.sleep(5) } }
            // CameraX gets ready on its own threads before the app can bind the camera.
            await { analysis != null }
            val analysis = analysis ?: error("no image analysis is bound to the camera")
            val executor = ReflectionHelpers.getField<Executor>(analysis, "mSubscribedAnalyzerExecutor")
            val analyzer = ReflectionHelpers.getField<ImageAnalysis.Analyzer>(analysis, "mSubscribedAnalyzer")
            val proxy = FrameProxy(Frame(qr, text))
            executor.execute { analyzer.analyze(proxy) }
            await { proxy.closed }
            check(proxy.closed) { "the app never closed the frame" }
        }

        @Resetter @JvmStatic fun reset() { analysis = null }
    }
}

@Implements(MobileVisionBase::class)
class MlKitDecoders {
    @RealObject private lateinit var detector: MobileVisionBase<*>

    @Implementation fun processBase(image: InputImage): Task<*> {
        val frame = image.mediaImage as Frame
        return if (detector is BarcodeScanner) Tasks.forResult(listOfNotNull(frame.qr?.let { Barcode(QrCode(it)) }))
        else Tasks.forResult(Text(frame.text, emptyList<Any>()))
    }
}

/** A 640×480 YUV frame whose pixels are left blank: what it shows is [qr] and [text]. */
class Frame(val qr: String?, val text: String) : Image() {
    private val planes = arrayOf<Plane>(BlankPlane(640, 480), BlankPlane(320, 240), BlankPlane(320, 240))
    private val taken = System.nanoTime()

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = 640
    override fun getHeight() = 480
    override fun getTimestamp() = taken
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    override fun close() {}
}

private class BlankPlane(private val rowStride: Int, rows: Int) : Image.Plane() {
    private val buffer = ByteBuffer.allocate(rowStride * rows)
    override fun getRowStride() = rowStride
    override fun getPixelStride() = 1
    override fun getBuffer(): ByteBuffer = buffer
}

/** The frame as CameraX hands it to an analyzer, upright. */
private class FrameProxy(private val frame: Frame) : ImageProxy {
    @Volatile var closed = false
    private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), frame.timestamp, 0, Matrix(), 0)

    override fun close() { closed = true; frame.close() }
    override fun getImage(): Image = frame
    override fun getImageInfo(): ImageInfo = info
    override fun getFormat() = frame.format
    override fun getWidth() = frame.width
    override fun getHeight() = frame.height
    override fun getCropRect(): Rect = frame.cropRect
    override fun setCropRect(rect: Rect?) { frame.cropRect = rect }
    // Nothing in the app or ML Kit reads the planes through the proxy.
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = throw UnsupportedOperationException()
}

/** A QR code as a decoder reports it: its value, with no place in the frame. */
private class QrCode(private val value: String) : BarcodeSource {
    override fun getFormat() = Barcode.FORMAT_QR_CODE
    override fun getValueType() = Barcode.TYPE_TEXT
    override fun getRawValue() = value
    override fun getDisplayValue() = value
    override fun getRawBytes() = value.toByteArray()
    override fun getBoundingBox(): Rect? = null
    override fun getCornerPoints(): Array<Point>? = null
    override fun getCalendarEvent(): Barcode.CalendarEvent? = null
    override fun getContactInfo(): Barcode.ContactInfo? = null
    override fun getDriverLicense(): Barcode.DriverLicense? = null
    override fun getEmail(): Barcode.Email? = null
    override fun getGeoPoint(): Barcode.GeoPoint? = null
    override fun getPhone(): Barcode.Phone? = null
    override fun getSms(): Barcode.Sms? = null
    override fun getUrl(): Barcode.UrlBookmark? = null
    override fun getWifi(): Barcode.WiFi? = null
}
