/*
 * Stand-in for the camera and the QR code scanner library that HomeFragment's 扫一扫 starts: it takes
 * the camera's picture from the image file named by the system property scanner.picture, decodes it
 * with zxing and finishes at once with result_type 1 and result_string the decoded text, or
 * result_type 2 when the picture holds no code or cannot be read.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent().putExtra("result_type", 2);
        Bitmap picture = BitmapFactory.decodeFile(System.getProperty("scanner.picture"));
        if (picture != null) {
            int width = picture.getWidth(), height = picture.getHeight();
            int[] pixels = new int[width * height];
            picture.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
                data.putExtra("result_type", 1).putExtra("result_string", text);
            } catch (ReaderException e) {
                // No code in the picture: result_type stays 2.
            }
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
