/*
 * Hosts a single WebView showing the news site, with an options menu whose items either load site
 * sections or drive sign-in and sign-out. Sign-in state is the "LOGIN" entry in the default
 * SharedPreferences, stored together with "PARAM". onPrepareOptionsMenu reads that entry to pick
 * which menu groups are visible, login and logout change it, and LoginActivity is launched through
 * mStartForResult. On create, when a login is stored, a background thread asks the server whether
 * its session is still live and, if it is not, replays the stored credentials through forcelogin.
 * sendRequest copies Set-Cookie headers into the shared CookieManager so the WebView uses the same
 * session, and MyWebViewClient keeps site links inside the WebView.
 */
package com.example.myapplication;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;


public class MainActivity extends AppCompatActivity{
    /**
     * Assigned in onCreate; the menu handlers, the result callback and logout(true) all load URLs
     * into it and assume onCreate has run.
     */
    private WebView webView;

    private Button button;
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; launched only from login().
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult()
            , new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only RESULT_OK refreshes, so a cancelled login leaves the menu and page as
                    // they were; invalidateOptionsMenu makes onPrepareOptionsMenu reread LOGIN.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        invalidateOptionsMenu();
                        webView.loadUrl("https://news-portal.example/?hide-header=true");
                    }
                }
            });

    /**
     * Does network I/O, so it must run off the main thread. An empty param means GET; a non-empty
     * one is written raw as the POST body, so callers must URL-encode it. Returns the body, or ""
     * on any exception, including a null param, so an error and an empty body look the same.
     */
    protected static String sendRequest(String address, String param) {
        String result="";
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(address);
            connection = (HttpsURLConnection) url.openConnection();
            if (param.length() > 0)
                connection.setRequestMethod("POST");
            else
                connection.setRequestMethod("GET");
            connection.addRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3073.0 Safari/537.36");
            connection.setDoOutput(true);

            if (param.length() > 0) {
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(param);
                wr.flush();
                wr.close();
            }

            InputStreamReader is;
            if ("gzip".equals(connection.getContentEncoding())) {
                is = new InputStreamReader(new GZIPInputStream(connection.getInputStream()));
            }
            else {
                is = new InputStreamReader(connection.getInputStream());
            }
            BufferedReader reader = new BufferedReader(is);
            StringBuffer content = new StringBuffer();
            String line;
            // readLine drops line terminators, so a body "a\nb" comes back as "ab"; callers
            // compare the result against single tokens such as "0" or "1".
            while(null != (line=reader.readLine()))
                content.append(line);

            // Pass the server's session cookies on to the WebView
            Map<String, List<String>> storedCookies = connection.getHeaderFields();
            List<String> setCookies = storedCookies.get("Set-Cookie");
            if(setCookies != null) {
                for(String cookie : setCookies) {
                    // Each cookie is stored under the site root, so later WebView requests to that
                    // host carry the session.
                    CookieManager.getInstance().setCookie("https://news-portal.example", cookie);
                }
            }

            reader.close();

            result = content.toString();
        } catch (Exception e) {
            // any failure yields an empty response
        } finally {
            // Runs on both the success and the failure path.
            if (connection != null)
                connection.disconnect();
        }
        return result;
    }

    /**
     * Does nothing when no login is stored. With start=true (user sign-out) it also wipes all
     * WebView cookies and reloads the home page; with start=false (background check) it only
     * clears the stored values and refreshes the menu.
     */
    public void logout(boolean start) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        String login = shared.getString("LOGIN", null);
        if (login != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (start) {
                CookieManager.getInstance().removeAllCookies(value -> {});
            }
            // Putting null removes the key, so later getString(..., null) calls return null.
            editor.putString("LOGIN", null);
            editor.putString("PARAM", null);
            // commit writes synchronously, so the following menu refresh sees the cleared state.
            editor.commit();
            invalidateOptionsMenu();
            if (start) {
                webView.loadUrl("https://news-portal.example/?hide-header=true");
            }
        }
    }

    /**
     * Acts as a toggle: when signed in it signs out at once; otherwise it opens LoginActivity for
     * a result. Both the sign-in and the sign-out menu items call it.
     */
    public void login() {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        String login = shared.getString("LOGIN", null);
        if (login != null) {
            logout(true);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            mStartForResult.launch(intent);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        String login = shared.getString("LOGIN", null);
        // Signed in: hides the single login item, shows login_group and hides logout_group; signed
        // out reverses all three.
        if (login != null) {
            menu.findItem(R.id.login).setVisible(false);
            menu.setGroupVisible(R.id.login_group,true);
            menu.setGroupVisible(R.id.logout_group,false);
        } else {
            menu.findItem(R.id.login).setVisible(true);
            menu.setGroupVisible(R.id.login_group,false);
            menu.setGroupVisible(R.id.logout_group,true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated once; visibility is set afterwards on every onPrepareOptionsMenu pass.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by their displayed title, not their id, so renaming or translating a
        // title in the menu resource breaks this dispatch. The first two titles work in either
        // state; the rest are checked only in the branch that matches the stored login.
        if (item.getTitle().toString().compareTo("Главная") == 0) {
            webView.loadUrl("https://news-portal.example/?hide-header=true");
        } else
        if (item.getTitle().toString().compareTo("Прогнозы") == 0) {
            webView.loadUrl("https://news-portal.example/prognozy/?hide-header=true");
        } else {
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
            String login = shared.getString("LOGIN", null);
            if (login == null) {
                if (item.getTitle().toString().compareTo("Войти") == 0) {
                    login();
                } else if (item.getTitle().toString().compareTo("Приобрести") == 0) {
                    webView.loadUrl("https://news-portal.example/priobresti/?hide-header=true");
                } else if (item.getTitle().toString().compareTo("О нас") == 0) {
                    webView.loadUrl("https://news-portal.example/o-nas/?hide-header=true");
                } else {
                    return super.onOptionsItemSelected(item);
                }
            } else {
                if (item.getTitle().toString().compareTo("Выход") == 0) {
                    login();
                } else if (item.getTitle().toString().compareTo("Приобрести") == 0) {
                    webView.loadUrl("https://news-portal.example/priobresti/?hide-header=true");
                } else if (item.getTitle().toString().compareTo("Подписки") == 0) {
                    webView.loadUrl("https://news-portal.example/my-account/subscriptions/?hide-header=true");
                } else if (item.getTitle().toString().compareTo("Профиль") == 0) {
                    webView.loadUrl("https://news-portal.example/my-account/edit-account/?hide-header=true");
                } else {
                    return super.onOptionsItemSelected(item);
                }
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase must be initialized before subscribing to the "main" topic.
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().subscribeToTopic("main");
        setContentView(R.layout.activity_main);
        getSupportActionBar().setIcon(R.drawable.baseline_dehaze_24);
        // Enabled before any request so that cookies from sendRequest and from the site are kept.
        CookieManager.getInstance().setAcceptCookie(true);

        webView = this.findViewById(R.id.webView);

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        String login = shared.getString("LOGIN", null);
        // The check runs on its own thread because sendRequest does network I/O.
        if (login!=null) {
            // Re-establish the server session in the background if it has expired
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String loginState = sendRequest("https://news-portal.example/wp-admin/admin-ajax.php?action=is_userlogin", "");

                    // An empty reply (failed request) changes nothing, and "0" means the server
                    // session has lapsed. Only a "nologin" or "false" result from forcelogin
                    // clears the local login; an empty result keeps it, so a later start can try
                    // again.
                    if (loginState.length() > 0) {
                        if (loginState.compareTo("0") == 0) {
                            String status = forcelogin();
                            if ((status.compareTo("nologin") == 0) ||
                                (status.compareTo("false") == 0)) {
                                logout(false);
                            }
                        }
                    }
                }
            }).start();
        } else {
            // With no stored login, leftover cookies are removed so the site loads signed out.
            CookieManager.getInstance().removeAllCookies(value -> {});
        }

        webView.getSettings().setJavaScriptEnabled(true);

        String url = this.getIntent().getStringExtra("url");
        // An incoming "url" extra is loaded only when isSiteUrl accepts it; otherwise the home
        // page is loaded.
        if (url==null || !isSiteUrl(url)){
            webView.loadUrl("https://news-portal.example/?hide-header=true");
        }
        else {
            webView.loadUrl(url);
        }

        // Setting the client after the first loadUrl is harmless, since loadUrl calls never pass
        // through shouldOverrideUrlLoading.
        webView.setWebViewClient(new MyWebViewClient());
    }

    private boolean isSiteUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) &&
                "news-portal.example".equals(uri.getHost());
    }

    /**
     * Returns "true" for the reply "1", "false" for "0", "nologin" when either stored value is
     * missing, and "" for any other reply or error. Credentials are URL-encoded into the POST
     * body.
     */
    private String forcelogin() {
        String result = "";
        try {
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
            String login = shared.getString("LOGIN", null);
            String param = shared.getString("PARAM", null);

            if (login==null || param==null)
                return "nologin";

            String res = sendRequest("https://news-portal.example/wp-admin/admin-ajax.php?action=login_user", "login="+Uri.encode(login)+"&pass="+Uri.encode(param));

            if (res.compareTo("1")==0) {
                result = "true";
            } else if (res.compareTo("0")==0) {
                result = "false";
            }
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history before leaving the activity.
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class MyWebViewClient extends WebViewClient {
        // Site pages stay in the WebView with the header hidden; documents and other hosts open externally
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // The suffix test uses the whole URL string, so ".../file.pdf?x=1" does not match and
            // stays in the WebView.
            if ("news-portal.example".equals(request.getUrl().getHost()) &&
                    !request.getUrl().toString().endsWith(".pdf") &&
                    !request.getUrl().toString().endsWith(".docx") &&
                    !request.getUrl().toString().endsWith(".xlsx") &&
                    !request.getUrl().toString().endsWith(".doc") &&
                    !request.getUrl().toString().endsWith(".xls")) {

                // For example, ".../a/" becomes ".../a/?hide-header=1", and ".../a/?p=2" becomes
                // ".../a/?p=2&hide-header=1"; the new loadUrl does not re-enter this method.
                if (request.getUrl().getQueryParameterNames().size()==0) {
                    view.loadUrl(request.getUrl().toString()+"?hide-header=1");
                } else {
                    view.loadUrl(request.getUrl().toString()+"&hide-header=1");
                }
            } else {
                // Other hosts and document links go to any app that handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no installed app opens this link: stay on the page
                }
            }

            // Returning true cancels the original navigation, because the replacement load or the
            // external intent already handles it.
            return true;
        }

        /**
         * This older String overload is used on platform versions without the WebResourceRequest
         * variant; it loads every URL in place, with no host or document filter.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            view.loadUrl(url);
            return true;
        }

    }

}
