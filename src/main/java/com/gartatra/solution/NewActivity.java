/*
 * A second screen that keeps its own printer connection in its own static fields and lock, so
 * connecting here leaves MainActivity's connection untouched. It reuses MainActivity's printer
 * list, snapshot and conversion, but it previews through PreviewActivity, which prints to this
 * class's socket.
 */
package com.gartatra.solution;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.io.OutputStream;

/**
 * A second screen with a printer connection of its own, printed to through PreviewActivity. The
 * printer list, snapshot and conversion are MainActivity's.
 */
public class NewActivity extends AppCompatActivity {

    /** Read, written and cleared under a lock on NewActivity.class. */
    public static BluetoothSocket bluetoothSocket;
    public static OutputStream outputStream;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setEdgeToEdgeContent(this, R.layout.activity_new);
        Button btnConnect = findViewById(R.id.btnConnect);
        Button btnPrint = findViewById(R.id.btnPrint);

        // The pick is stored under NewActivity.class's lock. It runs on the connecting worker
        // thread.
        btnConnect.setOnClickListener(v -> MainActivity.showPrinterList(this, (socket, os) -> {
            synchronized (NewActivity.class) {
                bluetoothSocket = socket;
                outputStream = os;
            }
        }));
        btnPrint.setOnClickListener(v -> MainActivity.openPreview(this, PreviewActivity.class));
    }

    /**
     * Delegates, so both screens send the same bytes for the same bitmap.
     */
    public static byte[] convertBitmapToESC(Bitmap bitmap) {
        return MainActivity.convertBitmapToESC(bitmap);
    }
}
