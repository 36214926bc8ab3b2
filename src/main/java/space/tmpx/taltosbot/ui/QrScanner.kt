package space.tmpx.taltosbot.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/** Launches a QR scan and invokes [onScanned] with the scanned contents (on
 * success only — cancellation is a silent no-op). */
@Composable
fun QrScannerButton(onScanned: (String) -> Unit) {
    // Cancelled scans deliver null contents, so onScanned runs only for a real result.
    val launcher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let(onScanned)
    }
    Button(onClick = {
        launcher.launch(ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("Scan the Taltosbot pairing QR code")
            setBeepEnabled(false)
            // Lets the scanner follow device rotation instead of staying fixed.
            setOrientationLocked(false)
            // Routes the scan through this subclass instead of the library's default capture
            // screen.
            setCaptureActivity(MyCaptureActivity::class.java)
        })
    }) { Text("Scan QR code") }
}
