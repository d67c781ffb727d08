/*
 * Robolectric tests of the home screen after sign-in: the device grid with its status badges and
 * paging, and the drawer that reloads the grid. They also cover the alarm records screen and the
 * QR scan. The scan tests write a real PNG of a code with ZXing and point the scanner.picture
 * property at it. They then hand the scanner's result back to the home screen by hand.
 */
package com.example.moniapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class HomeTest extends App {

    @Test
    public void theGridShowsBadgesAndLoadsTheNextPageAtTheEnd() throws Exception {
        RecyclerView grid = list(home(), R.id.recyclerView_deviceF);
        assertEquals(30, grid.getAdapter().getItemCount());
        assertEquals("已连接", text(row(grid, 0), R.id.textView_cnt));
        View alarming = row(grid, 1).findViewById(R.id.textView_cnt);
        // Row 1's badge shows a background instead of text.
        assertEquals("", text(row(grid, 1), R.id.textView_cnt));
        assertNotNull(alarming.getBackground());
        assertEquals("未连接", text(row(grid, 2), R.id.textView_cnt));
        row(grid, 29);
        // Reaching row 29, the last of the first 30, is expected to load 3 more, ending with
        // 采集器33.
        waitFor(() -> grid.getAdapter().getItemCount() == 33);
        assertEquals("采集器33", text(row(grid, 32), R.id.textView_device_deviceName));
    }

    @Test
    public void theDrawerReloadsTheGridWithAGroupOrTheDisabledOrDeletedDevices() throws Exception {
        Activity home = home();
        RecyclerView grid = list(home, R.id.recyclerView_deviceF);
        NavigationView drawer = home.findViewById(R.id.navigation);
        // Drawer entries are selected by menu id; the first reload shows 2 devices, 空压机 first.
        drawer.getMenu().performIdentifierAction(12, 0);
        // The user scrolls the grid before the group's devices arrive.
        grid.scrollBy(0, 300);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals("空压机", text(row(grid, 0), R.id.textView_device_deviceName));
        drawer.getMenu().performIdentifierAction(4893, 0);
        waitFor(() -> grid.getAdapter().getItemCount() == 1 && text(row(grid, 0), R.id.textView_device_deviceName).equals("停用网关"));
        assertNotNull(row(grid, 0).findViewById(R.id.textView_cnt).getBackground());
        drawer.getMenu().performIdentifierAction(4894, 0);
        // The count is already 1 from the previous entry, so only the name shows that this reload
        // has arrived; the count is checked after.
        waitFor(() -> text(row(grid, 0), R.id.textView_device_deviceName).equals("报废网关"));
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void aUserWithoutGroupsGetsOnlyTheFixedDrawerEntriesAndAnEmptyGrid() throws Exception {
        Activity main = launch();
        signIn(main, "newcomer", "newcomer1");
        Activity home = next(main);
        NavigationView drawer = home.findViewById(R.id.navigation);
        // A user without groups gets only the drawer's 2 fixed entries.
        waitFor(() -> drawer.getMenu().size() == 2);
        assertEquals(0, list(home, R.id.recyclerView_deviceF).getAdapter().getItemCount());
    }

    @Test
    public void leavingTheHomeScreenBeforeItsGroupsArriveDoesNotCrash() throws Exception {
        Activity main = launch();
        signIn(main, "demo", "demo1234");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The home screen is taken through create, start, stop and destroy at once, never resumed,
        // while its groups are still on the way.
        Robolectric.buildActivity(HomeActivity.class, shadowOf(main).getNextStartedActivity()).create().start().stop().destroy();
        // The answer, within a second, reaches the grid after it has gone.
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of 20 ms span the second in real time. Each idle runs whatever has been
            // posted to the main looper by then, so a late answer reaches the destroyed screen
            // inside the test, which passes if nothing throws.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void alarmRecordsListAllTheUsersAlarmsPagedByScrolling() throws Exception {
        Activity home = home();
        shadowOf(home).clickMenuItem(R.id.alarm_record);
        Activity alarms = next(home);
        // Opened from the home menu, the alarm screen gets no deviceId and lists the user's alarms
        // across devices: 20 a page, then 2 more.
        assertNull(alarms.getIntent().getStringExtra("deviceId"));
        RecyclerView rows = list(alarms, R.id.recyclerView_trigger);
        waitFor(() -> rows.getAdapter().getItemCount() == 20);
        assertEquals("压力泵站", text(row(rows, 0), R.id.tv_deviceName));
        assertEquals("大于1", text(row(rows, 0), R.id.tv_triggerContent));
        row(rows, 19);
        waitFor(() -> rows.getAdapter().getItemCount() == 22);
        assertEquals("温度", text(row(rows, 21), R.id.tv_sensorName));
    }

    @Test
    public void scanningAsksForTheCameraAndShowsTheCodesTextOrAFailure() throws Exception {
        Activity home = home();
        File picture = File.createTempFile("scan", ".png");
        picture.deleteOnExit();
        // The same file is rewritten for the second scan, so setting the property once serves
        // both.
        System.setProperty("scanner.picture", picture.getPath());
        photograph(new QRCodeWriter().encode("tlink:GW201", BarcodeFormat.QR_CODE, 200, 200), picture);
        scan(home);
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("解析结果:tlink:GW201", ShadowToast.getTextOfLatestToast());
        // A new BitMatrix has every bit clear, so it becomes an all-white 200×200 picture with no
        // code in it.
        photograph(new BitMatrix(200, 200), picture);
        scan(home);
        assertEquals("解析二维码失败", ShadowToast.getTextOfLatestToast());
    }

    /** Writes the code as the black and white picture that the scanner's camera takes. */
    private static void photograph(BitMatrix code, File picture) throws IOException {
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < code.getWidth(); x++) {
            for (int y = 0; y < code.getHeight(); y++) {
                // Set bits become black (0) and clear bits white (0xffffff), one pixel per module,
                // so the image is as large as the matrix.
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
            }
        }
        ImageIO.write(image, "png", picture);
    }

    /** Taps 扫一扫 and hands the scanner's result back to the home screen. */
    private static void scan(Activity home) {
        shadowOf(home).clickMenuItem(R.id.action_qrcode);
        // peek reads the request without removing it from Robolectric's queue; receiveResult finds
        // the request code by matching this same intent.
        Intent request = shadowOf(home).peekNextStartedActivityForResult().intent;
        Activity scanner = next(home);
        shadowOf(home).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }
}
