package space.tmpx.taltosbot.ui

import com.journeyapps.barcodescanner.CaptureActivity

/** Capture activity for the QR scanner (see QrScanner.kt). */
class MyCaptureActivity : CaptureActivity()
