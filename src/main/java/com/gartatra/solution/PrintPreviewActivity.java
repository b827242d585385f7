/*
 * Shows an image decoded from the file named by the intent's "previewPath" extra and lets the user
 * print it, cancel, or go back to choosing a printer. onCreate checks the path, then the file,
 * then the decode, and finishes at the first failure before any listener is set. Printing converts
 * the bitmap with MainActivity.convertBitmapToESC and writes the bytes to the stream kept in
 * MainActivity's static fields under MainActivity's class monitor; a write error closes the socket
 * and stream and clears those fields.
 */
package com.gartatra.solution;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class PrintPreviewActivity extends AppCompatActivity {

    private TextView titleTextView;
    private ImageView previewImageView;
    private Bitmap previewBitmap;
    /**
     * Set before any check, so onDestroy deletes the file whenever the activity finishes after
     * this point, including after a failed decode.
     */
    private String previewPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_print_preview);
        // Pads the root view by the system bar insets, which EdgeToEdge otherwise lets content
        // draw under.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        titleTextView = findViewById(R.id.titleTextView);
        previewImageView = findViewById(R.id.previewImageView);
        Button connectButton = findViewById(R.id.connectButton);
        Button cancelButton = findViewById(R.id.cancelButton);
        Button printButton = findViewById(R.id.printButton);
        ScrollView scrollView = findViewById(R.id.scrollView);

        titleTextView.setText("Print Preview");

        previewPath = getIntent().getStringExtra("previewPath");
        if (previewPath == null) {
            Toast.makeText(this, "No preview available", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        File file = new File(previewPath);
        if (!file.exists()) {
            Toast.makeText(this, "Preview image missing", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Load bitmap from saved file
        try {
            // A null result means the file exists but could not be decoded; an oversized image
            // instead raises OutOfMemoryError, caught below because it is not an Exception.
            previewBitmap = BitmapFactory.decodeFile(previewPath);
            if (previewBitmap == null) {
                Toast.makeText(this, "Failed to load preview", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            previewImageView.setImageBitmap(previewBitmap);
        } catch (OutOfMemoryError e) {
            Toast.makeText(this, "Image too large to load", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        connectButton.setOnClickListener(v -> {
            // Finishing first means onDestroy deletes this preview file; the application context
            // is passed because this activity is closing.
            finish();
            MainActivity.openPrinterListFromPreview(getApplicationContext());
        });

        cancelButton.setOnClickListener(v -> finish());

        printButton.setOnClickListener(v -> {
            if (previewBitmap != null) {
                printBitmap();
            } else {
                Toast.makeText(this, "No preview to print", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void printBitmap() {
        try {
            // Conversion runs outside the lock, so only the connection check and the write hold
            // MainActivity's monitor; a conversion exception reaches the outer catch and leaves
            // the connection untouched.
            byte[] escCommands = MainActivity.convertBitmapToESC(previewBitmap);

            synchronized (MainActivity.class) {
                OutputStream os = MainActivity.outputStream;
                BluetoothSocket socket = MainActivity.bluetoothSocket;

                // A socket that exists but is not connected counts as missing; nothing is written
                // and the screen stays open for another try.
                if (os == null || socket == null || !socket.isConnected()) {
                    Toast.makeText(this, "Printer not connected", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    os.write(escCommands);
                    os.flush();
                    Toast.makeText(this, "Printed successfully", Toast.LENGTH_SHORT).show();
                    finish();
                } catch (IOException e) {
                    Toast.makeText(this, "Print failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    try {
                        if (socket != null) socket.close();
                        if (os != null) os.close();
                    } catch (IOException ignored) {}
                    // With the shared fields cleared, the next print from here stops at the
                    // not-connected check rather than writing to a closed stream.
                    MainActivity.bluetoothSocket = null;
                    MainActivity.outputStream = null;
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Print preparation failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling frees the pixel memory now; the guard skips a bitmap that was never decoded or
        // is already recycled.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        // The preview file belongs to this screen and is removed once the activity is
        // finished, not when it is recreated.
        if (previewPath != null && isFinishing()) {
            try {
                File f = new File(previewPath);
                if (f.exists()) f.delete();
            } catch (Exception ignored) {}
        }
    }
}
