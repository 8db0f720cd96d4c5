package in.almedex.foodworldexpress;

import android.support.v7.app.ActionBarActivity;

// SHELL: to be written for real.
public class Login extends ActionBarActivity {
}
