/*
 * Static helpers shared by the screens: picking an image after a storage permission check,
 * decoding it at reduced size, and compressing bitmaps to JPEG for upload as Parse files. They
 * also load Parse files into views through Picasso, format dates and check password length. The
 * picker and resize helpers form one path: showImagePicker starts the system picker, and the
 * caller's onActivityResult passes the returned Uri to resizeBitmap.
 */
package com.bravivo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.parse.ParseFile;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

public class Utils
{

    /**
     * Request code for the permission prompt; the user's answer is delivered later to the
     * activity's onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1000;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static String formatDate(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months are zero-based, hence the +1. The result reads month, 月, day, a space,
        // then the year; month index 0 with day 9 gives 1月9 followed by the year.
        return String.format("%1$d月%2$d %3$d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.YEAR));
    }

    /**
     * Decodes the image twice, first for its bounds only and then for its pixels with a sample
     * size. Each pass opens its own stream, and a file that cannot be opened throws
     * FileNotFoundException to the caller.
     */
    public static Bitmap resizeBitmap(ContentResolver cr, Uri selectedImage, int targetW, int targetH) throws FileNotFoundException
    {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A bounds-only decode returns no bitmap and just fills outWidth and outHeight. Because it
        // consumes the stream, a second stream is opened for the real decode.
        bmOptions.inJustDecodeBounds = true;
        InputStream boundsStream = cr.openInputStream(selectedImage);
        Bitmap bitmap = BitmapFactory.decodeStream(boundsStream, null, bmOptions);
        close(boundsStream);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = 1;
        if (targetW > 0 && targetH > 0)
        {
            // Integer division takes the smaller whole ratio, so neither side falls below its
            // target. A 4000x3000 photo with a 1280x720 target gives min(3, 4) = 3, and a photo
            // smaller than the target gives 0.
            scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        }
        InputStream imageStream = cr.openInputStream(selectedImage);
        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;

        // A factor of 0 or 1 leaves inSampleSize at its default, so the image decodes at full
        // size.
        if (scaleFactor > 1)
            bmOptions.inSampleSize = scaleFactor;
        try
        {
            bitmap = BitmapFactory.decodeStream(imageStream, null, bmOptions);
        } finally
        {
            close(imageStream);
        }

        return bitmap;
    }

    /**
     * Close failures are only printed, so callers never see them.
     */
    private static void close(InputStream stream)
    {
        try
        {
            stream.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Checks only the write permission but requests both read and write. It returns false right
     * after prompting, because the grant arrives later and asynchronously.
     */
    public static boolean verifyStoragePermissions(Activity activity)
    {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
            return false;
        }
        return true;
    }

    public static void showImagePicker(Activity activity, int requestCode)
    {
        // When permission is missing, this call only triggers the prompt. The picker opens on a
        // later call, once access has been granted.
        if (verifyStoragePermissions(activity))
        {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            activity.startActivityForResult(photoPickerIntent, requestCode);
        }
    }

    public static void showImagePicker(Fragment fragment, int requestCode)
    {
        // In this variant the picker result is delivered to the fragment's onActivityResult rather
        // than the activity's.
        if (verifyStoragePermissions(fragment.getActivity()))
        {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            fragment.startActivityForResult(photoPickerIntent, requestCode);
        }
    }

    public static void displayImage(final ImageView iv, ParseFile file)
    {
        displayImage(iv, file, -1);
    }

    public static void displayImage(final ImageView iv, ParseFile file, @DrawableRes final int id)
    {
        // -1 stands for no placeholder: a null file then clears the image instead of showing a
        // resource. With a file, fit waits until the view is measured and centerCrop fills it,
        // cropping the overflow.
        if (file == null)
        {
            if (id == -1)
                iv.setImageBitmap(null);
            else
                iv.setImageResource(id);
        } else
            Picasso.with(iv.getContext())
                    .load(file.getUrl())
                    .fit()
                    .centerCrop()
                    .into(iv);
    }

    public static void displayBackground(final View view, ParseFile file)
    {
        displayBackground(view, file, -1);
    }

    /**
     * Works like displayImage, but the bitmap becomes the view's background. A failed load falls
     * back to the id resource, or to no background when id is -1.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void displayBackground(final View view, ParseFile file, @DrawableRes final int id)
    {
        if (file == null)
        {
            if (id == -1)
                view.setBackground(null);
            else
                view.setBackgroundResource(id);
        } else
        {
            // Picasso holds a Target only weakly, so the view keeps it until the load ends.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    if (id == -1)
                        view.setBackground(null);
                    else
                        view.setBackgroundResource(id);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            // This replaces any tag the view held before.
            view.setTag(target);
            Picasso.with(view.getContext()).load(file.getUrl()).into(target);
        }
    }

    public static ParseFile compress(Bitmap bitmap)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 80; the resulting ParseFile is named image.jpg.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        return new ParseFile(bos.toByteArray(), "image.jpg");
    }

    /**
     * Same encoding as compress, returned as raw bytes instead of a ParseFile.
     */
    public static byte[] compressBuffer(Bitmap bitmap)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        return bos.toByteArray();
    }

    /**
     * The result depends on length alone: an 8-character string passes and a 21-character one
     * fails, whatever characters they hold. A null argument throws on pw.length().
     */
    public static boolean checkPassword(String pw)
    {
        char c;
        int digit = 0, upper = 0, lower = 0, others = 0;
        for (int i = 0; i < pw.length(); i++)
        {
            c = pw.charAt(i);
            if ((c >= '0') && (c <= '9'))
                digit++;
            else if ((c >= 'a') && (c <= 'z'))
                lower++;
            else if ((c >= 'A') && (c <= 'Z'))
                upper++;
            else
                others++;
        }
        // Accepted length is 8 to 20 characters
        if (pw.length() < 8 || pw.length() > 20)
            return false;
        else
        {
            return true;
        }
    }
}
