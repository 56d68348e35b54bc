/*
 * Login screen: login checks both fields, shows a progress dialog and posts the credentials with
 * the app's key pair through AppController's queue. parseJsonFeed reads the reply: with success 1
 * it stores the user's id, title, department and district in USER_PREFERENCES, opens MainActivity
 * and finishes. Otherwise the reply's message, or Unable to connect for network or JSON errors,
 * appears through showCrouton inside crouton_layout.
 */
package com.allelor.pfm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.allelor.fragments.CustomProgressDialogFragment;
import com.allelor.main.AppController;
import com.allelor.others.UserDetails;
import com.allelor.others.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity
{
    private EditText txt_username, txt_password;
    private TextInputLayout input_layout_username, input_layout_password;
    private AppCompatButton btn_login;
    private RelativeLayout crouton_view;

    private CustomProgressDialogFragment progressDialog;
    private SharedPreferences pref;
    private Crouton crouton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // MODE_PRIVATE keeps the file to this app; the keys written after login come from
        // UserDetails.
        pref = getSharedPreferences(UserDetails.USER_PREFERENCES, MODE_PRIVATE);

        crouton_view = (RelativeLayout) findViewById(R.id.crouton_layout);
        txt_username = (EditText) findViewById(R.id.txt_username);
        txt_password = (EditText) findViewById(R.id.txt_password);
        input_layout_username = (TextInputLayout) findViewById(R.id.input_layout_username);
        input_layout_password = (TextInputLayout) findViewById(R.id.input_layout_password);

        btn_login = (AppCompatButton) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                login();
            }
        });
    }

    private void login()
    {
        // Only the username is trimmed; spaces in the password are sent as typed.
        final String username = txt_username.getText().toString().trim();
        final String password = txt_password.getText().toString();
        // Both errors are set before the early return so two empty fields are flagged at once, and
        // null clears an error left from a previous try.
        input_layout_username.setError(username.equals("") ? "Username required" : null);
        input_layout_password.setError(password.equals("") ? "Password required" : null);
        if(username.equals("") || password.equals(""))
        {
            return;
        }

        // A new dialog for each attempt, kept in the field so both response listeners can dismiss
        // it.
        progressDialog = CustomProgressDialogFragment.newInstance("Please wait...");
        progressDialog.show(getSupportFragmentManager(), "progress");

        // Utils.url lets the pfm.server system property send this request to another host.
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, Utils.url("https://api.example/api/users/login"),
                new com.android.volley.Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        progressDialog.dismiss();
                        Log.i("response", response);
                        parseJsonFeed(response);
                    }
                }, new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        error.printStackTrace();
                        progressDialog.dismiss();
                        showCrouton(R.color.not_connected, "Unable to connect");
                    }
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("public_key", UserDetails.PFM_AUTH[0]);
                params.put("hash", UserDetails.PFM_AUTH[1]);
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };
        // Without caching, each attempt reaches the server instead of reusing an earlier reply.
        jsonRequest.setShouldCache(false);
        // A 25000 ms initial timeout with Volley's default retry count and backoff, so a slow
        // server can receive the POST more than once.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                        25000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );
        AppController.getInstance().addToRequestQueue(jsonRequest);
    }

    private void parseJsonFeed(String response)
    {
        try
        {
            JSONObject mainObject = new JSONObject(response);
            // A missing or non-numeric success field throws JSONException and ends in the catch
            // below, as does a failure reply that lacks message.
            if(mainObject.getInt("success") == 1)
            {
                JSONObject data = mainObject.getJSONObject("data");
                // All four getString calls run before commit, so a reply missing any field throws
                // and stores nothing; commit writes synchronously, so the values are saved before
                // MainActivity starts.
                pref.edit()
                        .putString(UserDetails.USER_ID, data.getString("user_id"))
                        .putString(UserDetails.USER_TITLE, data.getString("title"))
                        .putString(UserDetails.DEPARTMENT_ID, data.getString("department_id"))
                        .putString(UserDetails.DISTRICT_ID, data.getString("district_id"))
                        .putBoolean(UserDetails.IS_USER_LOGIN, true)
                        .commit();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing removes the login screen, so Back from MainActivity does not return
                // here.
                finish();
            }
            else
            {
                showCrouton(R.color.not_connected, mainObject.getString("message"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            showCrouton(R.color.not_connected, "Unable to connect");
        }
    }

    private void showCrouton(int color, String text)
    {
        // A fresh view for each message, tinted with color and filled with text.
        View crouton_text_view = getLayoutInflater().inflate(R.layout.crouton_text_info, null);
        LinearLayout info = (LinearLayout) crouton_text_view.findViewById(R.id.layoutCroutonText);
        info.setBackgroundColor(getResources().getColor(color));
        TextView crouton_text = (TextView) crouton_text_view.findViewById(R.id.txtInfoCrouton);
        crouton_text.setText(text);
        // Cancelling the previous crouton keeps a new message from waiting behind an old one.
        if(crouton != null)
        {
            crouton.cancel();
        }
        crouton = Crouton.make(this, crouton_text_view, crouton_view);
        crouton.show();
    }
}
