package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry here serves. It adds nothing to
 * support-v4's FragmentActivity: every member the app calls on it is Activity's or
 * FragmentActivity's, and the platform theme gives the action bar.
 */
public class ActionBarActivity extends FragmentActivity {
}
