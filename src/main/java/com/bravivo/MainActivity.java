/*
 * Hosts two tabs, My Trips and Explore, as fragments in one container. They are switched with hide
 * and show rather than replace, so each keeps its state. isMyTrips records which tab is selected
 * and is readable through isMyTrips(). Back presses go to the Explore fragment first when it is
 * visible. A comment screen result carrying CODE_VIEW_PROFILE fetches that user and places their
 * MyTripFragment over both tabs on the back stack under the name "Inner", which either tab click
 * pops.
 */
package com.bravivo;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.bravivo.Fragments.ExploreFragment;
import com.bravivo.Fragments.MyTripFragment;
import com.bravivo.Objects.ParseProxyObject;
import com.bravivo.Objects.User;

public class MainActivity extends AppCompatActivity {
    /**
     * Starts false because Explore is the tab shown on first creation.
     */
    boolean isMyTrips = false;
    /**
     * onActivityResult handles results under this request code and passes all others to the
     * superclass.
     */
    public static final int VIEW_COMMENT = 2001;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_layout);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final RelativeLayout my_trip_tab_btn = (RelativeLayout)findViewById(R.id.my_trip_tab_btn);
        final RelativeLayout explore_tab_btn = (RelativeLayout)findViewById(R.id.explore_tab_btn);
        final ImageView my_trip_btn = (ImageView)findViewById(R.id.plan);
        final ImageView explore_btn = (ImageView)findViewById(R.id.explore);
        //setup action bar
        setSupportActionBar(toolbar);

        // init status bar colour
        Window window = getWindow();
        // Clearing translucency and asking to draw system bar backgrounds lets setStatusBarColor
        // take effect. That method exists only from Lollipop, hence the version check.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        View customActionBarView = getLayoutInflater().inflate(R.layout.actionbar_explore, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        getSupportActionBar().setCustomView(customActionBarView, params);
        // The custom view's parent is the Toolbar. Zeroing its content insets lets the custom bar
        // span the full width without the default start gap.
        Toolbar parent = (Toolbar)customActionBarView.getParent();
        parent.setContentInsetsAbsolute(0,0);

        // 两种行为
        final Fragment myTripsFragment = savedInstanceState == null ? MyTripFragment.newInstance(User.getCurrentUser()) : getSupportFragmentManager().findFragmentByTag("MY_TRIPS");
        final Fragment exploreFragment = savedInstanceState == null ? ExploreFragment.newInstance() : getSupportFragmentManager().findFragmentByTag("EXPLORE");

        // Both fragments are added once, on the first creation, with My Trips hidden. A recreated
        // activity gets them back from its saved state under their tags. Explore's tag "EXPLORE"
        // is also what onBackPressed uses to find it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, myTripsFragment, "MY_TRIPS").add(R.id.fragment_container, exploreFragment, "EXPLORE").hide(myTripsFragment).show(exploreFragment).setTransition(FragmentTransaction.TRANSIT_NONE).commit();
        } else if (!myTripsFragment.isHidden()) {
            // My Trips comes back shown when it was the tab chosen, so the activity stays on it.
            isMyTrips = true;
            my_trip_btn.setImageResource(R.drawable.myplanwhite);
            explore_btn.setImageResource(R.drawable.explore);
        }

        my_trip_tab_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A profile opened from comments replaces the container contents under back stack
                // name "Inner". Popping it inclusively restores both tab fragments before they are
                // hidden or shown.
                getSupportFragmentManager().popBackStack("Inner", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager().beginTransaction().hide(exploreFragment).show(myTripsFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                my_trip_btn.setImageResource(R.drawable.myplanwhite);
                explore_btn.setImageResource(R.drawable.explore);
                isMyTrips = true;
                // Hiding and showing does not move a fragment through its lifecycle, so onResume
                // is called directly to let the newly shown tab refresh.
                myTripsFragment.onResume();
            }
        });
        explore_tab_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportFragmentManager().popBackStack("Inner", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager().beginTransaction().hide(myTripsFragment).show(exploreFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
                my_trip_btn.setImageResource(R.drawable.myplan);
                explore_btn.setImageResource(R.drawable.explorewhite);
                isMyTrips = false;
                // Same reason as for My Trips: the shown tab's onResume is called directly.
                exploreFragment.onResume();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The fragment's onBackPressed returns true when it used the press. Otherwise, or when
        // Explore is absent or hidden, the default back behaviour runs.
        ExploreFragment fragment = (ExploreFragment) getSupportFragmentManager().findFragmentByTag("EXPLORE");
        if (fragment != null && fragment.isVisible()) {
            if (!fragment.onBackPressed()) {
                super.onBackPressed();
            }
        }else{
            super.onBackPressed();
        }
    }

    public boolean isMyTrips(){
        return isMyTrips;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if(requestCode == VIEW_COMMENT){
            if(resultCode == CommentActivity.CODE_VIEW_PROFILE){
                // The user arrives as a proxy, so a User is rebuilt from its object id only.
                ParseProxyObject _user = (ParseProxyObject)data.getSerializableExtra("user");
                User user = new User();
                user.setObjectId(_user.getObjectId());
                // The current user's own profile is skipped, repeating the check made on the
                // comment screen.
                if(!user.getObjectId().equals(User.getCurrentUser().getObjectId())){
                    // Fetching fills in the user's fields before MyTripFragment.newInstance
                    // receives the object.
                    user.fetchInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if(e == null) {
                                User user = (User) object;
                                // replace removes both tab fragments from the container. The named
                                // back-stack entry lets Back or a tab click pop back to them.
                                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, MyTripFragment.newInstance(user)).addToBackStack("Inner").commit();
                            }else{
                                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
