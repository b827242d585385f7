/*
 * Drives the screens through button clicks under Robolectric, with one paired fake printer whose
 * socket output the tests read back. pairPrinter runs before each test, and clearConnections runs
 * after, because the static connection fields outlive activities and would carry over between
 * tests. pickPrinter, startNext and assertPrints chain a flow of connect, snapshot, preview and
 * print. The other tests cover the raster bytes, print failures, rejected preview files, and when
 * the preview deletes its image.
 */
package com.gartatra.solution;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/** The app's jobs from their start; Robolectric's Bluetooth shadows stand in for the printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {

    private BluetoothDevice printer;

    @Before
    public void pairPrinter() {
        printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Receipt printer");
        // With one bonded device, item 0 of the printer list is always this printer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(printer));
    }

    @After
    public void clearConnections() {
        // Clears the fields without the lock, since nothing else runs by then. This keeps checks
        // such as the null at the end of the new-screen test independent of earlier tests.
        MainActivity.bluetoothSocket = null;
        MainActivity.outputStream = null;
        NewActivity.bluetoothSocket = null;
        NewActivity.outputStream = null;
    }

    @Test
    public void launcherConnectsAndPrintsItsScreenThroughPrintPreview() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnConnect).performClick();
        pickPrinter();

        main.findViewById(R.id.btnPrint).performClick();
        Activity preview = startNext(main, PrintPreviewActivity.class);
        Bitmap screen = BitmapFactory.decodeFile(preview.getIntent().getStringExtra("previewPath"));
        // Equal widths show the PNG is the unscaled content view.
        assertEquals(main.findViewById(R.id.main).getWidth(), screen.getWidth());
        assertPrints(preview, MainActivity.bluetoothSocket);
    }

    @Test
    public void connectOnPrintPreviewOpensMainPrinterListAndConnectsIt() throws Exception {
        Activity preview = open(PrintPreviewActivity.class, savedImage()).get();
        preview.findViewById(R.id.connectButton).performClick();
        // Connecting from the print preview closes it. The next activity is recorded on the
        // application because it was started with the new-task flag.
        assertTrue(preview.isFinishing());

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the showPrinters extra, so setup alone opens the list that
        // pickPrinter clicks.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        pickPrinter();
        assertSame(MainActivity.bluetoothSocket.getOutputStream(), MainActivity.outputStream);
    }

    @Test
    public void newScreenConnectsItsOwnPrinterAndPrintsThroughPreview() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnNew).performClick();
        Activity screen = startNext(main, NewActivity.class);
        screen.findViewById(R.id.btnConnect).performClick();
        pickPrinter();
        // Stored only in NewActivity's fields.
        assertNull(MainActivity.bluetoothSocket);

        screen.findViewById(R.id.btnPrint).performClick();
        assertPrints(startNext(screen, PreviewActivity.class), NewActivity.bluetoothSocket);
    }

    @Test
    public void convertsPixelsToPaddedRasterAndScalesWideImages() {
        Bitmap image = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        image.setPixel(9, 0, Color.BLACK);
        image.setPixel(2, 1, Color.rgb(0x40, 0x40, 0x40));
        image.setPixel(3, 1, Color.TRANSPARENT);
        image.setPixel(4, 1, Color.rgb(0xC0, 0xC0, 0xC0));
        // Two bytes per 10-pixel row. Row 0 is 0x80 (x = 0) and 0x40 (x = 9). Row 1 is 0x20: the
        // 0x40 grey prints, while the transparent and light pixels don't.
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0,
                (byte) 0x80, 0x40, 0x20, 0x00, 0x0A, 0x0A, 0x0A}, NewActivity.convertBitmapToESC(image));

        Bitmap wide = Bitmap.createBitmap(768, 4, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLACK);
        byte[] esc = MainActivity.convertBitmapToESC(wide);
        // 10 header bytes, plus 384/8 = 48 bytes for each of the 2 scaled rows, plus 3 feeds,
        // gives 109.
        assertEquals(10 + 48 * 2 + 3, esc.length);
        assertArrayEquals(new byte[] {48, 0, 2, 0, (byte) 0xFF}, Arrays.copyOfRange(esc, 6, 11));
    }

    @Test
    public void printWithoutConnectionOrWithAFailedWriteKeepsThePreviewOpen() throws Exception {
        // recreate() shows the preview still prints after a configuration change. With no stored
        // stream, it only shows a toast.
        Activity preview = open(PrintPreviewActivity.class, savedImage()).recreate().get();
        preview.findViewById(R.id.printButton).performClick();
        assertEquals("Printer not connected", ShadowToast.getTextOfLatestToast());

        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket.connect();
        MainActivity.bluetoothSocket = socket;
        MainActivity.outputStream = socket.getOutputStream();
        // Closing the reading side makes the preview's write throw. The preview must then clear
        // MainActivity's fields and stay open.
        shadowOf(socket).getOutputStreamSink().close();
        preview.findViewById(R.id.printButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Print failed: "));
        assertNull(MainActivity.bluetoothSocket);
        assertNull(MainActivity.outputStream);
        assertFalse(preview.isFinishing());
    }

    @Test
    public void previewRefusesMissingExtraMissingFileAndNonImage() throws Exception {
        assertRefused(new Intent(), "No preview available");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "not-an-image.png");
        assertRefused(previewIntent(file), "Preview image missing");
        // Written only after the missing-file check, so the same path first covers a missing file
        // and then a file that isn't an image.
        Files.writeString(file.toPath(), "not an image");
        assertRefused(previewIntent(file), "Failed to load preview");
    }

    @Test
    public void cancelClosesThePreviewAndDestroyDeletesItsFile() throws Exception {
        File image = savedImage();
        ActivityController<PreviewActivity> controller = open(PreviewActivity.class, image).recreate();
        controller.get().findViewById(R.id.cancelButton).performClick();
        assertTrue(controller.get().isFinishing());
        // Cancel finishes the preview but keeps the file. It is deleted only once the activity is
        // destroyed.
        assertTrue(image.exists());
        controller.pause().stop().destroy();
        assertFalse(image.exists());
    }

    /** Picks the paired printer in the printer list just shown and waits for its connection. */
    private static void pickPrinter() throws InterruptedException {
        // The click starts the connecting thread. The loop waits up to 500 × 10 ms for its toast
        // and idles the main looper, so runOnUiThread work actually runs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Connected to Receipt printer", ShadowToast.getTextOfLatestToast());
    }

    private static Activity startNext(Activity from, Class<? extends Activity> next) {
        // Builds the next screen from the intent that was actually started, so its extras, such as
        // previewPath, reach it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    /** Prints from the preview; a reader drains the printer's side, a pipe of 1 KiB. */
    private static void assertPrints(Activity preview, BluetoothSocket socket) throws InterruptedException {
        // Decodes the same PNG the preview holds, so the expected bytes match what it should send.
        byte[] expected = MainActivity.convertBitmapToESC(
                BitmapFactory.decodeFile(preview.getIntent().getStringExtra("previewPath")));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try {
                shadowOf(socket).getOutputStreamSink().transferTo(received);
            } catch (IOException ignored) {}
        });
        // transferTo blocks until the stream ends. As a daemon, the reader can't keep the test JVM
        // alive.
        reader.setDaemon(true);
        reader.start();

        preview.findViewById(R.id.printButton).performClick();
        // Waits up to 5 s for every expected byte before comparing them.
        for (int i = 0; i < 500 && received.size() < expected.length; i++) Thread.sleep(10);
        assertArrayEquals(expected, received.toByteArray());
        assertEquals("Printed successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
    }

    private static void assertRefused(Intent intent, String toast) {
        Activity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
    }

    private static Intent previewIntent(File image) {
        return new Intent().putExtra("previewPath", image.getPath());
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, File image) {
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(screen, previewIntent(image)).setup();
    }

    private static File savedImage() throws IOException {
        // An all-black 16×8 image, so every raster bit is set: 2 bytes per row, 8 rows.
        Bitmap image = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        File file = File.createTempFile("preview", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
