/*
 * Calls SkyboxPicker.pick directly on a started activity, answers its document request through
 * Robolectric's activity shadow, and checks the file left under filesDir/pink/skybox. The pick
 * helper also checks that the request is ACTION_OPEN_DOCUMENT and that the fragment tagged
 * pink.skybox_picker is gone once the result is handled.
 */
package com.zalravio.pink;

import static com.zalravio.pink.PinkExample.idle;
import static com.zalravio.pink.PinkExample.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Skybox faces, behind the login: the test calls SkyboxPicker itself. */
@RunWith(RobolectricTestRunner.class)
public class SkyboxPickerTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own started activity.
     */
    private final Activity game = startGame(Activity.class);

    /** Opens the picker for face and answers it; returns the copy's file. */
    private File pick(int face, int resultCode, File picked) {
        SkyboxPicker.pick(game, face);
        idle();
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(game).receiveResult(request, resultCode, new Intent().setData(Uri.fromFile(picked)));
        idle();
        assertNull(game.getFragmentManager().findFragmentByTag("pink.skybox_picker"));
        // Face numbers are zero-based but the files are not: face 0 becomes 1.img, face 2 becomes
        // 3.img.
        return new File(game.getFilesDir(), "pink/skybox/" + (face + 1) + ".img");
    }

    @Test
    public void pickedImageIsCopiedAndShrunkPast2048() throws Exception {
        File picked = new File(game.getCacheDir(), "sky.png");
        // 4100 px wide and 64 tall; the copy must decode to a width above 0 and no more than 2048.
        ImageIO.write(new BufferedImage(4100, 64, BufferedImage.TYPE_INT_RGB), "png", picked);
        File copy = pick(0, Activity.RESULT_OK, picked);
        assertTrue(copy.isFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(copy.getPath(), bounds);
        assertTrue(bounds.outWidth > 0 && bounds.outWidth <= 2048);
    }

    @Test
    public void cancelAndEmptyImageLeaveNoCopy() throws Exception {
        File empty = new File(game.getCacheDir(), "empty.png");
        assertTrue(empty.createNewFile());
        // A cancelled pick leaves no file, and an accepted pick of an empty file leaves none
        // either.
        assertFalse(pick(1, Activity.RESULT_CANCELED, empty).exists());
        assertFalse(pick(2, Activity.RESULT_OK, empty).exists());
    }
}
