/*
 * Shows a full-screen back-camera preview and scans frames with ML Kit for QR, Aztec and Code 128
 * barcodes, returning the first value the parser accepts to the calling activity. onCreate builds
 * the preview view and the Compose screen, attaches swipe-back handling, then starts the camera
 * either directly or after a permission request. startCamera binds preview and analysis use cases
 * to this activity's lifecycle once the provider is ready, and each analyzed frame is passed to
 * the scanner and closed when its scan task completes. The finishingResult flag lets only one
 * result, a code or a cancellation, be set, and onDestroy releases the camera, scanner and
 * executor.
 */
package com.pelvania.mobile.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.pelvania.mobile.app.ListenBondTheme
import com.pelvania.mobile.app.ListenBondThemeSystemBars
import com.pelvania.mobile.app.listenBondOnMediaTextColor
import com.pelvania.mobile.swipeback.SwipeBackActivityDelegate
import com.pelvania.mobile.swipeback.SwipeBackActivityTransitions
import java.util.concurrent.Executors

class QrScanActivity : ComponentActivity() {
    private lateinit var swipeBackDelegate: SwipeBackActivityDelegate
    /**
     * Created in onCreate and shared by two users: the Compose AndroidView displays it and the
     * camera Preview renders into its surface provider.
     */
    lateinit var previewView: PreviewView
    /**
     * The analyzer runs on this single background thread, which is shut down in onDestroy.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    val parser = QrScanResultParser()
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Set once by finishWithCode or finishWithError; after it is true, later finish calls and scan
     * successes are ignored.
     */
    private var finishingResult = false
    /**
     * Compose state, so QrScanScreen recomposes when startCamera changes it; it starts true so the
     * preparing message shows before the provider is ready.
     */
    private var cameraBusy by mutableStateOf(true)
    private var cameraError by mutableStateOf<String?>(null)
    /**
     * Built on first use; only QR, Aztec and Code 128 symbols are reported to the success
     * listener.
     */
    private val scanner by lazy {
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_QR_CODE,
                    Barcode.FORMAT_AZTEC,
                    Barcode.FORMAT_CODE_128
                )
                .build()
        )
    }

    /**
     * Registered as a field initializer, before the activity starts, as registerForActivityResult
     * requires. A denial ends the activity with an error result and the default exit transition.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startCamera()
        } else {
            finishWithError("camera permission denied")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All three callbacks cancel with the same message; only the first plays the exit
        // transition, and the other two finish without it.
        swipeBackDelegate = SwipeBackActivityDelegate(
            this,
            { finishWithError("扫描已取消") },
            { finishWithError("扫描已取消", playExitTransition = false) },
            { finishWithError("扫描已取消", playExitTransition = false) }
        )
        previewView = PreviewView(this).apply {
            // FILL_CENTER scales the preview to cover the whole view while keeping its aspect
            // ratio, cropping the overflow.
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
        setContent {
            ListenBondTheme {
                ListenBondThemeSystemBars()
                QrScanScreen(
                    previewView,
                    cameraBusy,
                    cameraError
                )
            }
        }
        swipeBackDelegate.attach()

        // With the permission already held the camera starts at once; otherwise startCamera runs
        // from the launcher callback only after a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    @OptIn(ExperimentalGetImage::class)
    private fun startCamera() {
        // Reset before the asynchronous provider lookup so that a retry clears any earlier error
        // and shows the preparing message again.
        cameraBusy = true
        cameraError = null
        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so the Compose state writes and the lifecycle
        // binding below happen on the main thread.
        providerFuture.addListener({
            // Any exception from the provider lookup or from binding is caught and turned into the
            // on-screen error text instead of crashing the activity.
            runCatching {
                cameraProvider = providerFuture.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { imageAnalysis ->
                        imageAnalysis.setAnalyzer(cameraExecutor) { imageProxy ->
                            val mediaImage = imageProxy.image
                            // Frames without a media image are closed at once so the analyzer
                            // keeps receiving new frames.
                            if (mediaImage == null) {
                                imageProxy.close()
                                return@setAnalyzer
                            }
                            val input = InputImage.fromMediaImage(
                                mediaImage,
                                imageProxy.imageInfo.rotationDegrees
                            )
                            // The proxy stays open until ML Kit is done with the media image. It
                            // is closed in the complete listener, which runs after both success
                            // and failure, because analysis delivers no further frames until the
                            // current one is closed.
                            scanner.process(input)
                                .addOnSuccessListener { barcodes ->
                                    if (finishingResult) return@addOnSuccessListener
                                    // Takes the first barcode whose raw value the parser maps to
                                    // non-null, passing an empty string when the raw value is
                                    // null; the sequence stops at the first match.
                                    val code = barcodes.asSequence()
                                        .mapNotNull { parser.parse(it.rawValue.orEmpty()) }
                                        .firstOrNull()
                                    // A blank parsed value counts as no match, and scanning
                                    // continues with later frames.
                                    if (!code.isNullOrBlank()) {
                                        finishWithCode(code)
                                    }
                                }
                                .addOnCompleteListener {
                                    imageProxy.close()
                                }
                        }
                    }
                // Unbinding first makes a repeated startCamera replace the earlier use cases
                // instead of adding more to the same lifecycle.
                cameraProvider?.unbindAll()
                cameraProvider?.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis
                )
            }.onSuccess {
                cameraBusy = false
            }.onFailure {
                cameraBusy = false
                cameraError = "相机暂时不可用，请返回后重试"
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun finishWithCode(code: String) {
        if (finishingResult) return
        finishingResult = true
        // The result is set before finish, so the caller receives RESULT_OK with the code under
        // EXTRA_CODE.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_CODE, code))
        finishWithMotion()
    }

    private fun finishWithError(error: String, playExitTransition: Boolean = true) {
        // Shares the guard with finishWithCode, so a scan that completes after a cancellation
        // cannot overwrite the RESULT_CANCELED result or finish a second time.
        if (finishingResult) return
        finishingResult = true
        setResult(Activity.RESULT_CANCELED, Intent().putExtra(EXTRA_ERROR, error))
        finishWithMotion(playExitTransition)
    }

    private fun finishWithMotion(playExitTransition: Boolean = true) {
        // The exit transition is applied only after finish has been called, and is skipped when
        // the caller asks for no animation.
        finish()
        if (playExitTransition) {
            SwipeBackActivityTransitions.applyFinishTransition(this)
        }
    }

    override fun onDestroy() {
        // The camera is unbound before the scanner is closed and the executor is shut down;
        // shutdown refuses new frame tasks but lets a running one complete.
        cameraProvider?.unbindAll()
        scanner.close()
        cameraExecutor.shutdown()
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra keys that the calling activity reads from the returned result.
         */
        const val EXTRA_CODE = "pairingCode"
        const val EXTRA_ERROR = "error"
    }
}

/**
 * Stateless screen: the preview fills a scrim-coloured box, a banner sits at the top below the
 * status bar, and a centered message appears while the camera is preparing or after an error.
 */
@Composable
internal fun QrScanScreen(
    view: PreviewView,
    cameraBusy: Boolean,
    cameraError: String?,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim),
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory returns the activity-owned view, so the same PreviewView instance that is
        // bound to the camera is placed in the layout.
        AndroidView(
            factory = { view },
            modifier = Modifier.fillMaxSize(),
        )
        Text(
            text = "",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.72f))
                .statusBarsPadding()
                .padding(horizontal = 32.dp, vertical = 24.dp),
            color = listenBondOnMediaTextColor(),
            style = MaterialTheme.typography.bodyLarge,
        )
        // The error text takes priority over the preparing text; once the camera is bound with no
        // error, the message disappears.
        if (cameraBusy || cameraError != null) {
            Text(
                text = cameraError ?: "正在准备相机…",
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.72f))
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                color = listenBondOnMediaTextColor(),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
