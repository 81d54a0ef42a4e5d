/*
 * Screen for composing and publishing a post with a cover image, body text, a departure date and a
 * destination city. The image comes through Utils.showImagePicker and returns in onActivityResult.
 * The date comes from a date dialog and the city from a fixed list dialog, and each input lands in
 * a field or view of the activity. The publish button checks the inputs in turn, builds a Post
 * with an owner-writable, publicly readable ACL and saves it in the background.
 */
package com.bravivo;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.bravivo.Objects.Post;
import com.bravivo.Objects.User;

import java.io.FileNotFoundException;
import java.util.Calendar;

public class NewPostActivity extends AppCompatActivity
{
    /**
     * Resized cover image, set by onActivityResult. It stays null until a pick succeeds, and
     * publishing is refused while it is null.
     */
    Bitmap bitmap;

    ImageView select_cover_photo;

    /**
     * Starts at the current instant. The date dialog overwrites only year, month and day, so the
     * time of day stays the one from screen creation.
     */
    Calendar calendar=Calendar .getInstance();
    /**
     * Needed because calendar always holds some date; this flag records whether the user actually
     * chose one.
     */
    boolean datePicked;
    /**
     * Null until a list entry is chosen; publish refuses to proceed while it is null.
     */
    String city;

    /**
     * Request code passed to the picker and matched again in onActivityResult.
     */
    int PICK_IMAGE = 1;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results for the image request that carry data are handled here; everything else
        // goes to super.
        if (requestCode == PICK_IMAGE && data!=null)
        {
            final Uri selectedImage = data.getData();
            try
            {
                // The image is decoded at reduced size for a 1280x720 target and shown as the tap
                // target's background. If the file cannot be opened, the stack trace is printed
                // and the previous bitmap stays.
                bitmap = Utils.resizeBitmap(getContentResolver(), selectedImage, 1280, 720);
                select_cover_photo.setBackground(new BitmapDrawable(getResources(), bitmap));
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post_layout);

        Window window = this.getWindow();
        // Clearing the translucent flag and asking the window to draw bar backgrounds is what lets
        // the status bar colour below take effect on Lollipop and later.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimary));

        final ImageView Back_Button = (ImageView) findViewById(R.id.back_btn);

        final TextView publish_btn = (TextView) findViewById(R.id.publish_btn);
        RelativeLayout pick_date = (RelativeLayout) findViewById(R.id.pick_date);
        RelativeLayout pick_location = (RelativeLayout) findViewById(R.id.pick_location);

        final EditText post_content = (EditText) findViewById(R.id.post_content);
        final TextView start_date_label = (TextView) findViewById(R.id.start_date_label);
        final TextView location_label = (TextView) findViewById(R.id.location_label);

        // Kept as a field because onActivityResult sets its background after the picker returns.
        select_cover_photo = (ImageView) findViewById(R.id.select_cover_photo);
        select_cover_photo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utils.showImagePicker(NewPostActivity.this,PICK_IMAGE);
            }
        });

        Back_Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        publish_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks run in this order and stop at the first miss: image, text, date, city. So
                // each tap shows only one message.
                if (bitmap == null)
                    Toast.makeText(getApplicationContext(), "請選擇圖片", Toast.LENGTH_LONG).show();
                else if (post_content.getText().length() == 0)
                {
                    post_content.setError("請填寫內文");
                } else if (!datePicked)
                {
                    Toast.makeText(getApplicationContext(), "請選擇出發日期", Toast.LENGTH_LONG).show();
                } else if (city == null)
                {
                    Toast.makeText(getApplicationContext(), "請選擇目的地", Toast.LENGTH_LONG).show();
                } else
                {
                    Post post = new Post();
                    if (city != null)
                        post.setCity(city);
                    // Stores the picked day, with the time of day carried over from calendar's
                    // creation.
                    post.setDeparture(calendar.getTime());
                    if (bitmap != null)
                        post.setPostImageFile(Utils.compress(bitmap));
                    post.setPostUser(User.getCurrentUser());
                    post.setPostText(post_content.getText().toString());
                    // Every post from this screen is saved with AD set to 0.
                    post.setAD(0);

                    // The ACL built from the current user gives that user read and write access;
                    // the next line adds read access for everyone.
                    ParseACL postACL = new ParseACL(User.getCurrentUser());
                    postACL.setPublicReadAccess(true);
                    post.setACL(postACL);

                    // The screen closes only after a successful save. On failure the form stays
                    // filled, so publishing can be retried. Until then the button takes no tap.
                    publish_btn.setEnabled(false);
                    post.saveInBackground(new SaveCallback()
                    {
                        @Override
                        public void done(ParseException e)
                        {
                            if (e == null)
                            {
                                Toast.makeText(getApplicationContext(), "Success", Toast.LENGTH_LONG).show();
                                finish();
                            } else
                            {
                                publish_btn.setEnabled(true);
                                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });

        pick_date.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog opens on calendar's current day: today at first, then the last day
                // picked.
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(NewPostActivity.this, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        // DatePicker months are zero-based like Calendar's, so the values can be
                        // stored as given; month 3 means April in both.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        datePicked = true;
                        // %1$tF prints the date as a four-digit year, a two-digit month and a
                        // two-digit day, joined by hyphens.
                        start_date_label.setText(String.format("%1$tF", calendar));
                    }
                }, year, month, day);
                dialog.show();
            }
        });

        pick_location.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final AlertDialog.Builder builderSingle = new AlertDialog.Builder(NewPostActivity.this);
                builderSingle.setTitle("Pick a location:");
                // Single-choice list with seven fixed entries. The chosen entry's text itself
                // becomes the stored city and the label.
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(NewPostActivity.this, android.R.layout.select_dialog_singlechoice);
                arrayAdapter.add("東京");
                arrayAdapter.add("大阪");
                arrayAdapter.add("台北");
                arrayAdapter.add("台南");
                arrayAdapter.add("曼谷");
                arrayAdapter.add("首爾");
                arrayAdapter.add("其他");

                builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancelling leaves any earlier choice in city unchanged.
                        dialog.dismiss();
                    }
                });

                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // which is the tapped row's index into the adapter, in the order the
                        // entries were added above.
                        final String strName = arrayAdapter.getItem(which);
                        city=strName;
                        location_label.setText(strName);
                    }
                });
                builderSingle.show();
            }
        });
    }
}
