/*
 * Connects this screen to a paired Bluetooth printer and prints pictures of a screen. The connect
 * button lists paired devices, and the chosen one is connected on a worker thread. Its socket and
 * stream go into this class's static fields, which PrintPreviewActivity prints to. The print
 * button draws the content view into a PNG in the cache folder and starts the preview with that
 * file's path. convertBitmapToESC turns a bitmap into the printer's bytes.
 * openPrinterListFromPreview restarts this screen with an extra that opens the printer list at
 * once, without a click.
 */
package com.gartatra.solution;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * The start screen: connects a Bluetooth receipt printer and prints a picture of the screen through
 * PrintPreviewActivity. NewActivity shares its printer list, snapshot and ESC/POS conversion.
 */
public class MainActivity extends AppCompatActivity {

    /** Read, written and cleared under a lock on MainActivity.class. */
    public static BluetoothSocket bluetoothSocket;
    /**
     * Shares MainActivity.class's lock with bluetoothSocket, so a reader always sees a socket and
     * the stream that belongs to it.
     */
    public static OutputStream outputStream;

    private static final String EXTRA_SHOW_PRINTERS = "showPrinters";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // A 58 mm printer's line is 384 dots wide.
    private static final int PRINTER_DOTS = 384;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setEdgeToEdgeContent(this, R.layout.activity_main);
        Button btnConnect = findViewById(R.id.btnConnect);
        Button btnPrint = findViewById(R.id.btnPrint);
        Button btnNew = findViewById(R.id.btnNew);

        btnConnect.setOnClickListener(v -> showPrinterList(this, MainActivity::setConnection));
        btnPrint.setOnClickListener(v -> openPreview(this, PrintPreviewActivity.class));
        btnNew.setOnClickListener(v -> startActivity(new Intent(this, NewActivity.class)));

        // True only when openPrinterListFromPreview started this screen, so the list opens without
        // a click and the pick is stored in MainActivity's fields.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_PRINTERS, false)) {
            showPrinterList(this, MainActivity::setConnection);
        }
    }

    /** Sets the layout, drawn edge to edge with R.id.main padded by the system bars as the previews do. */
    static void setEdgeToEdgeContent(AppCompatActivity activity, int layout) {
        EdgeToEdge.enable(activity);
        activity.setContentView(layout);
        ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    /**
     * Runs on the connecting worker thread, so both fields are set under the same lock that
     * readers take.
     */
    private static void setConnection(BluetoothSocket socket, OutputStream os) {
        synchronized (MainActivity.class) {
            bluetoothSocket = socket;
            outputStream = os;
        }
    }

    /** Opens this screen on its printer list from a closed screen's context, hence a new task. */
    public static void openPrinterListFromPreview(Context context) {
        context.startActivity(new Intent(context, MainActivity.class)
                .putExtra(EXTRA_SHOW_PRINTERS, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Lists the paired devices; the picked one is connected off the main thread and handed to store. */
    static void showPrinterList(Activity activity, BiConsumer<BluetoothSocket, OutputStream> store) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Toast.makeText(activity, "Bluetooth not supported", Toast.LENGTH_SHORT).show();
            return;
        }
        // Copies the bonded set into a list so the dialog index maps to the same device again when
        // the worker thread connects.
        List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
        if (devices.isEmpty()) {
            Toast.makeText(activity, "No paired printers", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] names = devices.stream().map(BluetoothDevice::getName).toArray(String[]::new);
        new AlertDialog.Builder(activity)
                .setTitle("Select printer")
                .setItems(names, (dialog, which) -> new Thread(() -> {
                    try {
                        BluetoothSocket socket = devices.get(which).createRfcommSocketToServiceRecord(SPP_UUID);
                        socket.connect();
                        // Reached only after connect() succeeds; on an IOException nothing is
                        // stored and any earlier connection stays in place.
                        store.accept(socket, socket.getOutputStream());
                        activity.runOnUiThread(() -> Toast.makeText(activity, "Connected to " + names[which], Toast.LENGTH_SHORT).show());
                    } catch (IOException e) {
                        activity.runOnUiThread(() -> Toast.makeText(activity, "Connection failed: " + e.getMessage(), Toast.LENGTH_LONG).show());
                    }
                }).start())
                .show();
    }

    /** Saves a PNG of the screen's content in the cache folder and opens the given preview on it. */
    static void openPreview(Activity activity, Class<? extends Activity> preview) {
        View content = activity.findViewById(R.id.main);
        // The bitmap is as large as the laid-out content view, so the picture keeps the screen's
        // own size in pixels.
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        try {
            // createTempFile picks a new unique name each time, so a second print never overwrites
            // a file that an open preview still reads.
            File file = File.createTempFile("preview", ".png", activity.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The preview screens read the image back from the "previewPath" extra.
            activity.startActivity(new Intent(activity, preview).putExtra("previewPath", file.getPath()));
        } catch (IOException e) {
            Toast.makeText(activity, "Failed to save preview: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** ESC @, one GS v 0 raster image (1 = dark opaque pixel), line feeds; scaled to the paper's width. */
    public static byte[] convertBitmapToESC(Bitmap bitmap) {
        if (bitmap.getWidth() > PRINTER_DOTS) {
            // Keeps the aspect ratio. For example, 768×4 becomes 384×round(4·384/768) = 384×2.
            // Math.max keeps at least one row: 4000×5 would round to 0 and becomes 1.
            int height = Math.max(1, Math.round(bitmap.getHeight() * (float) PRINTER_DOTS / bitmap.getWidth()));
            bitmap = Bitmap.createScaledBitmap(bitmap, PRINTER_DOTS, height, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up to whole bytes: 10 pixels take 2 bytes, and the 6 unused bits of the last byte
        // stay 0, which prints white.
        int rowBytes = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes: ESC @, then GS v 0 with mode 0, then the bytes per row and the row count, each as
        // a low byte then a high byte.
        byte[] header = {0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00,
                (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)};
        out.write(header, 0, header.length);
        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            // A new array for each row, so every bit starts as white and only dark pixels set
            // bits.
            byte[] row = new byte[rowBytes];
            for (int x = 0; x < width; x++) {
                int p = pixels[x];
                // The weights add up to 1000, so grey stays between 0 and 255. For example, 0x40
                // grey gives 64 and prints, while 0xC0 gives 192 and doesn't.
                int grey = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (Color.alpha(p) == 255 && grey < 128) {
                    // The leftmost pixel takes the high bit: x = 9 sets 0x80 >> 1 = 0x40 in byte
                    // 1.
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            out.write(row, 0, rowBytes);
        }
        // Three line feeds after the image.
        out.write(new byte[] {0x0A, 0x0A, 0x0A}, 0, 3);
        return out.toByteArray();
    }
}
