package camera;

import android.content.Intent;

import app.avatar.UploadIconUtil;

/**
 * Intents of the camera: taking a photo for the avatar or a web page upload.
 */
public class CameraIntents {

    public static Intent takePhotoIntent() {
        return UploadIconUtil.createCameraIntent();
    }
}
