/*
 * Stand-in for TakePhoto's implementation (camera and gallery pick): starts the system's camera or
 * image picker through the activity, and in onActivityResult hands the image file to takeSuccess.
 * The camera's picture (the bitmap it returns) is written to the given output file as PNG; a
 * picked content Uri is copied into the output file, a file Uri is used by its path. No crop
 * screen is shown: the options are accepted as given.
 */
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TakePhotoImpl implements TakePhoto {

    private static final int REQUEST_CAPTURE = 1001;
    private static final int REQUEST_PICK = 1002;
    private static final String KEY_OUTPUT = "takephoto_output";

    private final Activity activity;
    private final TakeResultListener listener;
    private Uri outPutUri;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getString(KEY_OUTPUT) != null) {
            outPutUri = Uri.parse(savedInstanceState.getString(KEY_OUTPUT));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outPutUri != null) {
            outState.putString(KEY_OUTPUT, outPutUri.toString());
        }
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK);
    }

    /** One image is picked; it goes to a new file in the cache dir. */
    @Override
    public void onPickMultipleWithCrop(int limit, CropOptions options) {
        onPickFromGalleryWithCrop(Uri.fromFile(new File(activity.getCacheDir(), System.currentTimeMillis() + ".png")), options);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE && requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        Bitmap photo = requestCode == REQUEST_CAPTURE && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
        Uri picked = requestCode == REQUEST_PICK && data != null ? data.getData() : null;
        if (photo == null && picked == null) {
            listener.takeFail(TResult.of(null), "没有获取到图片");
        } else if (picked != null && "file".equals(picked.getScheme())) {
            success(picked.getPath());
        } else {
            File file = new File(outPutUri.getPath());
            try (OutputStream out = new FileOutputStream(file)) {
                if (photo != null) {
                    photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    InputStream in = activity.getContentResolver().openInputStream(picked);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                }
            } catch (IOException e) {
                listener.takeFail(TResult.of(null), e.toString());
                return;
            }
            success(file.getPath());
        }
    }

    private void start(Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            listener.takeFail(TResult.of(null), e.toString());
        }
    }

    private void success(String path) {
        listener.takeSuccess(TResult.of(TImage.of(path)));
    }
}
