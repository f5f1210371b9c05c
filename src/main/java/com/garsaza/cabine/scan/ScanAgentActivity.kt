/*
 * Shows a full-screen back-camera preview and passes each analysis frame first to barcode
 * scanning, then to text recognition when no barcode yields an agent code. startCamera binds the
 * preview and analysis use cases to the activity lifecycle. analyze runs on the single-thread
 * executor and passes any accepted code to finishWith. The shared done flag makes finishWith act
 * only once and makes later frames close at once. lastText keeps the previous frame's text result,
 * so a code read as text must match on two frames in a row.
 */
package com.garsaza.cabine.scan

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Scanner plein écran (CameraX + ML Kit). Lit en continu les codes-barres et le texte.
 * Un code agent trouvé dans un QR code est validé immédiatement ; un code lu en texte
 * n'est validé que s'il est identique sur 2 images d'affilée (évite une validation sur
 * un seul faux positif). Renvoie le code via extra "code".
 */
class ScanAgentActivity : AppCompatActivity() {

    /**
     * One thread runs analyze, so frames enter it one after another; it is shut down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val barcodes: BarcodeScanner = BarcodeScanning.getClient()
    private val texts: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    /**
     * Set by the first finishWith call and never reset, so the activity returns at most one
     * result.
     */
    private val done = AtomicBoolean(false)
    /**
     * Text code from the previous analyzed frame, or null if that frame gave none.
     */
    @Volatile private var lastText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }

        val previewView = PreviewView(this)
        root.addView(previewView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Cadre de visée.
        val frame = View(this).apply {
            background = GradientDrawable().apply {
                setStroke(dp(3), 0xFFFFFFFF.toInt())
                cornerRadius = dp(18).toFloat()
            }
        }
        // A fixed 280×200 dp guide centred on screen; it is only visual, and the analysis reads
        // the whole image.
        root.addView(frame, FrameLayout.LayoutParams(dp(280), dp(200), Gravity.CENTER))

        // Message clair : le code agent peut être un QR code OU être écrit/imprimé (lu en texte).
        val hint = TextView(this).apply {
            text = "Visez le QR code ou le numéro de l'agent"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 17f
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(16), dp(24), dp(16))
            setBackgroundColor(0x88000000.toInt())
        }
        root.addView(hint, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP).apply { topMargin = dp(48) })

        val cancel = TextView(this).apply {
            text = "Annuler"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 17f
            gravity = Gravity.CENTER
            setPadding(dp(28), dp(14), dp(28), dp(14))
            background = GradientDrawable().apply {
                setColor(0xCC1F2A44.toInt()); cornerRadius = dp(28).toFloat()
            }
            setOnClickListener { finishWith(null) }
        }
        root.addView(cancel, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(56) })

        setContentView(root)
        startCamera(previewView)
    }

    private fun startCamera(previewView: PreviewView) {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main thread once the camera provider is ready.
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)

                // KEEP_ONLY_LATEST drops frames that arrive while one is still open, so slow
                // recognition skips frames instead of queueing them.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(executor) { proxy -> analyze(proxy) }

                // Unbinding first keeps use cases from an earlier binding from piling up.
                provider.unbindAll()
                provider.bindToLifecycle(
                    this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (_: Exception) {
                // Any failure while getting or binding the camera ends the activity as cancelled.
                finishWith(null)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    @Suppress("DEPRECATION")
    private fun analyze(proxy: ImageProxy) {
        val media = proxy.image
        // Every path must close the proxy or no further frames arrive; once done is set, frames
        // are dropped unread.
        if (media == null || done.get()) { proxy.close(); return }
        val image = InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees)

        barcodes.process(image)
            .continueWithTask { task ->
                val list = (if (task.isSuccessful) task.result else null) ?: emptyList()
                // The first barcode whose raw value AgentCodeReader accepts wins.
                val fromQr = list.firstNotNullOfOrNull { b ->
                    b.rawValue?.let { AgentCodeReader.extract(it, barcode = true) }
                }
                if (fromQr != null) {
                    finishWith(fromQr)
                    // A completed task ends the chain, so the completion listener still closes the
                    // proxy.
                    Tasks.forResult<Unit>(null)
                } else {
                    // Text recognition reuses the same image, so the proxy stays open until this
                    // pass ends.
                    texts.process(image).continueWith { t ->
                        val code = if (t.isSuccessful) AgentCodeReader.extract(t.result.text, barcode = false) else null
                        // Example: frame 1 reads "A7", lastText is null, no result, lastText
                        // becomes "A7"; frame 2 reads "A7" and it is accepted. A frame with no
                        // code resets the streak.
                        if (code != null && code == lastText) finishWith(code)
                        lastText = code
                        Unit
                    }
                }
            }
            .addOnCompleteListener { proxy.close() }
    }

    private fun finishWith(code: String?) {
        // compareAndSet lets only the first caller through, even if a camera error and a detection
        // race.
        if (!done.compareAndSet(false, true)) return
        // Callers may be off the UI thread, so setting the result and finishing are posted to it.
        runOnUiThread {
            if (code != null) {
                window.decorView.performHapticFeedback(
                    android.view.HapticFeedbackConstants.CONFIRM)
                setResult(RESULT_OK, Intent().putExtra(EXTRA_CODE, code))
            } else {
                setResult(RESULT_CANCELED)
            }
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        barcodes.close(); texts.close(); executor.shutdown()
    }

    /**
     * For example, with density 2.0, dp(18) gives 36 px; fractions are truncated.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Key under which the accepted code is returned to the caller.
     */
    companion object { const val EXTRA_CODE = "code" }
}
