/*
 * Runs a decode loop on a Handler made on the main thread. Each R.id.decode message reads one
 * camera frame and posts decode_succeeded or decode_failed, and a failure schedules the next
 * decode after FRAME_INTERVAL_MS. onResume starts the loop and onPause removes pending decode and
 * decode_failed messages, so frames are read only while the activity is in front. Decoded text and
 * the INPUT_INVOICE message go through one branch that sets the result and finishes the activity.
 * scannerType, read in onCreate, picks both the layout and which decoder decodeFrame calls.
 */
package com.zxing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.alnovik.checkme.R;
import com.alnovik.checkme.ui.InvoiceInputDialog;
import com.alnovik.checkme.util.PrefsHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.zxing.camera.PictureCamera;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * The scanner. Pref scannerType 1 reads an e-invoice: its two QR codes, in one frame or in turn,
 * are joined by InvoiceHelper, and the invoice can also be typed in (InvoiceInputDialog). 0 reads
 * a 1D barcode. Frames are read until one gives a result, which returns RESULT_OK with extras
 * "result" and "inputInvoice" (true when typed in).
 */
public class CaptureActivity extends Activity implements View.OnClickListener {
    /**
     * Pause between a fruitless frame and the next try, so a scan that finds nothing reads about
     * three frames a second (1000 / 300).
     */
    private static final long FRAME_INTERVAL_MS = 300;

    private int scannerType;
    /**
     * Kept across frames, so a half of the invoice found in an earlier frame stays known while the
     * other QR code is looked for.
     */
    private final InvoiceHelper invoiceHelper = new InvoiceHelper();

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler was created on the main thread during construction, so decodeFrame runs
            // there too, one frame per message.
            if (msg.what == R.id.decode) {
                decodeFrame();
            } else if (msg.what == R.id.decode_failed) {
                // A failure schedules the next try instead of looping at once; onPause's
                // removeMessages cancels the delayed message.
                sendEmptyMessageDelayed(R.id.decode, FRAME_INTERVAL_MS);
            } else if (msg.what == R.id.decode_succeeded || msg.what == R.id.INPUT_INVOICE) {
                // Both branches carry the text as msg.obj; the inputInvoice extra tells the caller
                // which of the two messages produced it.
                Intent data = new Intent();
                data.putExtra("result", (String) msg.obj);
                data.putExtra("inputInvoice", msg.what == R.id.INPUT_INVOICE);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per creation, so the layout and decoder stay fixed while the activity lives;
        // any value other than 1 selects the barcode reader.
        scannerType = PrefsHelper.getPreferences(this).getInt("scannerType", 0);
        if (scannerType == 1) {
            setContentView(R.layout.activity_capture_qrcode);
            findViewById(R.id.btnInputInvoice).setOnClickListener(this);
        } else {
            setContentView(R.layout.activity_capture_barcode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the loop; each resume starts it again after onPause cleared the queue.
        handler.sendEmptyMessage(R.id.decode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // decode_failed is removed too, because handling it would post a new delayed decode after
        // the pause.
        handler.removeMessages(R.id.decode);
        handler.removeMessages(R.id.decode_failed);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnInputInvoice) {
            // The dialog is given this handler, so what it sends is handled in handleMessage
            // alongside decode results.
            new InvoiceInputDialog(this, handler).show();
        }
    }

    private void decodeFrame() {
        // A null frame counts as a failed read, and the loop simply tries again after the
        // interval.
        Bitmap frame = PictureCamera.capture();
        String text = null;
        if (frame != null) {
            int width = frame.getWidth(), height = frame.getHeight();
            // ARGB pixels row by row with stride equal to width, e.g. 307200 ints for 640x480;
            // RGBLuminanceSource turns them into grey levels and HybridBinarizer into black and
            // white.
            int[] pixels = new int[width * height];
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            text = scannerType == 1 ? readInvoice(image) : readBarcode(image);
        }
        if (text != null) {
            handler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
        } else {
            handler.sendEmptyMessage(R.id.decode_failed);
        }
    }

    /** Each QR code seen fills its half of the invoice; the joined string once both are known. */
    private String readInvoice(BinaryBitmap image) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            // decodeMultiple may return both invoice codes from one frame; each is fed to the
            // helper in the order found, and no code at all throws a ReaderException.
            for (Result result : new QRCodeMultiReader().decodeMultiple(image, hints)) {
                invoiceHelper.parseQRCode(result.getText());
            }
        } catch (ReaderException e) {
            // no QR code in this frame
        }
        // Null until both halves are known, which keeps the loop running.
        return invoiceHelper.isSuccess() ? invoiceHelper.getInvoiceString() : null;
    }

    private String readBarcode(BinaryBitmap image) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Restricts the reader to these 1D formats, so a QR code in view does not end a scan in
        // barcode mode.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
        try {
            return new MultiFormatReader().decode(image, hints).getText();
        } catch (ReaderException e) {
            // No barcode in this frame: null makes decodeFrame send decode_failed and wait for the
            // next try.
            return null;
        }
    }
}
