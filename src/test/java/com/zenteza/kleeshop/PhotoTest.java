/*
 * Checks the page's file input, which MainActivity answers with the camera. A content URI and its
 * file are made before the camera starts, and that URI is handed to the page when the camera
 * returns. Without the camera permission, the chooser is refused and the permission is requested.
 * It also checks addNewPhoto, which writes the page's description into the photo's EXIF data and
 * moves the photo to the export folder.
 */
package com.zenteza.kleeshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PhotoTest extends AppTest {

    private boolean showFileChooser(List<Uri> handed) {
        // The callback collects the URIs the activity hands back; the boolean tells whether the
        // chooser was taken on.
        return shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> handed.addAll(Arrays.asList(uris)), null);
    }

    @Test
    public void theFileInputTakesAPhotoWithTheCameraAndHandsItToThePage() {
        // The base setup grants only storage reading, so the camera is granted here.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<Uri> handed = new ArrayList<>();
        assertTrue(showFileChooser(handed));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zenteza.kleeshop.fileprovider2", photo.getAuthority());
        // The output file already exists in the app's Pictures folder, under the URI's last
        // segment.
        assertTrue(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment()).exists());

        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(List.of(photo), handed);
    }

    @Test
    public void aCameraResultWithoutAPhotoHandsThePageNothing() {
        List<Uri> handed = new ArrayList<>();
        activity.SetFilepathCallback(uris -> handed.addAll(Arrays.asList(uris)));
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        // A null result intent gives the page no URI.
        assertEquals(List.of(), handed);
    }

    @Test
    public void withoutTheCameraPermissionTheFileInputAsksForItAndGetsNothing() {
        assertFalse(showFileChooser(new ArrayList<>()));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void aNewPhotoIsDescribedAndMovedToTheExportFolder() throws Exception {
        chooseFrance();
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // A decodable JPEG is written so that EXIF data can go into it.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(pictures, "KLEELastPhoto1.jpg"));
        new File(pictures, "KLEELastPhoto0.jpg").createNewFile();

        File moved = new File((String) response("addNewPhoto", "{\"baseName\":\"KLEELastPhoto1.jpg\",\"photo\":{\"ean\":\"3017620422003\"}}"));
        assertEquals(file("FR/Export/Photos"), moved.getParentFile());
        assertTrue(moved.getName(), moved.getName().matches("\\d{14}\\.jpg"));
        assertEquals("{\"ean\":\"3017620422003\"}", new ExifInterface(moved.getPath()).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
        // Both files are gone from Pictures, the empty one included.
        assertEquals(0, pictures.listFiles().length);
    }
}
