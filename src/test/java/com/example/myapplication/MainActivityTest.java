/*
 * Robolectric tests for MainActivity that check the URLs its WebView loads, the action-bar menu
 * for each login state, the login round trip through LoginActivity, logout, session renewal at
 * start and link routing. Login state is set by writing the same LOGIN and PARAM preferences that
 * LoginActivity stores, then invalidating the menu; menu() idles the main looper so that the
 * rebuilt menu is what gets read. Tests that log in or renew a session make real requests and
 * expect the site to accept the account reader with password se&cret, so they poll for results
 * with await.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://news-portal.example";
    /**
     * The page MainActivity is expected to open at start and after login or logout.
     */
    private static final String HOME = SITE + "/?hide-header=true";
    /**
     * Visible menu titles, in order, while no LOGIN preference is stored; LOGGED_IN is the list
     * expected once one is.
     */
    private static final List<String> LOGGED_OUT = List.of("Главная", "Прогнозы", "Войти", "Приобрести", "О нас");
    private static final List<String> LOGGED_IN = List.of("Главная", "Прогнозы", "Приобрести", "Подписки", "Профиль", "Выход");

    private static MainActivity start(Intent intent) {
        // setup() drives the activity through create, start and resume, so whatever onCreate loads
        // is already recorded; a null intent means no extras.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static String loaded(MainActivity activity) {
        // The shadow records the URL of the last loadUrl call.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The action bar's menu, as the activity has prepared it. */
    private static MenuBuilder menu(MainActivity activity) {
        // Runs pending main-thread work, such as the rebuild queued by invalidateOptionsMenu,
        // before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (MenuBuilder) ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private static List<String> shownMenu(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (MenuItem item : menu(activity).getVisibleItems()) titles.add(item.getTitle().toString());
        return titles;
    }

    private static String select(MainActivity activity, String title) {
        MenuBuilder menu = menu(activity);
        for (MenuItem item : menu.getVisibleItems()) {
            // Fires every visible item with the given title; if none matches, nothing runs and the
            // previously loaded URL is returned unchanged.
            if (item.getTitle().toString().equals(title)) menu.performItemAction(item, 0);
        }
        return loaded(activity);
    }

    private static SharedPreferences prefs() {
        // The same default preferences file that LoginActivity writes to.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void logIn(String login, String param) {
        prefs().edit().putString("LOGIN", login).putString("PARAM", param).commit();
    }

    private static String siteCookie() {
        // String.valueOf turns a missing cookie into the text "null", which logOutClearsTheSession
        // asserts.
        return String.valueOf(CookieManager.getInstance().getCookie(SITE));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds, idling the main looper each round so
        // that work posted from background threads runs; the final assert fails on timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startSetsUpTheWebViewAndLoadsTheHomePage() {
        MainActivity activity = start(null);
        WebView view = webView(activity);
        assertFalse(FirebaseApp.getApps(activity).isEmpty());
        assertTrue(CookieManager.getInstance().acceptCookie() && view.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(view).getWebViewClient() != null);
        assertEquals(HOME, loaded(activity));
    }

    @Test
    public void pushedLinkIsLoadedOnlyWhenItIsAnHttpsSitePage() {
        String page = SITE + "/news/1/";
        // A https link on the site is loaded as given, without hide-header; an http link or
        // another host falls back to HOME.
        assertEquals(page, loaded(start(new Intent().putExtra("url", page))));
        assertEquals(HOME, loaded(start(new Intent().putExtra("url", "http://news-portal.example/news/1/"))));
        assertEquals(HOME, loaded(start(new Intent().putExtra("url", "https://elsewhere.example/"))));
    }

    @Test
    public void menuShowsTheItemsOfTheLoginState() {
        MainActivity activity = start(null);
        assertEquals(LOGGED_OUT, shownMenu(activity));
        logIn("reader", "se&cret");
        // Without this the menu keeps its logged-out items, because the activity only rebuilds it
        // when invalidated.
        activity.invalidateOptionsMenu();
        assertEquals(LOGGED_IN, shownMenu(activity));
    }

    @Test
    public void menuItemsLoadTheirPages() {
        MainActivity activity = start(null);
        // Each menu page is loaded with hide-header=true appended.
        assertEquals(SITE + "/prognozy/?hide-header=true", select(activity, "Прогнозы"));
        assertEquals(SITE + "/o-nas/?hide-header=true", select(activity, "О нас"));
        assertEquals(HOME, select(activity, "Главная"));
        logIn("reader", "se&cret");
        activity.invalidateOptionsMenu();
        assertEquals(SITE + "/priobresti/?hide-header=true", select(activity, "Приобрести"));
        assertEquals(SITE + "/my-account/subscriptions/?hide-header=true", select(activity, "Подписки"));
        assertEquals(SITE + "/my-account/edit-account/?hide-header=true", select(activity, "Профиль"));
    }

    @Test
    public void logInWithTheRightPasswordOnlyStoresTheSession() throws InterruptedException {
        MainActivity activity = start(null);
        // Moves away from HOME first, so the later HOME assertion shows that the login result
        // reloaded the page.
        select(activity, "Прогнозы");
        select(activity, "Войти");
        // The login item starts LoginActivity for a result; the same intent builds the login
        // screen and later delivers its result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        EditText password = login.findViewById(R.id.editTextTextPassword);
        ((EditText) login.findViewById(R.id.editTextText)).setText("reader");
        password.setText("wrong");
        login.findViewById(R.id.button).performClick();
        TextView message = login.findViewById(R.id.textView);
        // A non-empty message marks the failed attempt; the form must stay open and store nothing.
        await(() -> message.getText().length() > 0);
        assertFalse(login.isFinishing());
        assertNull(prefs().getString("LOGIN", null));

        password.setText("se&cret");
        login.findViewById(R.id.button).performClick();
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("reader", prefs().getString("LOGIN", null));
        assertEquals("se&cret", prefs().getString("PARAM", null));
        // The session cookie from the site's response must reach the CookieManager shared with the
        // WebView.
        assertTrue(siteCookie().contains("site_session="));
        // Hands LoginActivity's RESULT_OK back to MainActivity, which is expected to reload HOME
        // and show the logged-in menu.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(HOME, loaded(activity));
        assertEquals(LOGGED_IN, shownMenu(activity));
    }

    @Test
    public void logOutClearsTheSession() {
        MainActivity activity = start(null);
        logIn("reader", "se&cret");
        // A session cookie is planted by hand so that its removal by logout can be checked.
        CookieManager.getInstance().setCookie(SITE, "site_session=1");
        activity.invalidateOptionsMenu();
        select(activity, "Прогнозы");
        assertEquals(HOME, select(activity, "Выход"));
        assertEquals("null", siteCookie());
        assertNull(prefs().getString("LOGIN", null));
        assertNull(prefs().getString("PARAM", null));
        assertEquals(LOGGED_OUT, shownMenu(activity));
    }

    @Test
    public void startWhileLoggedInRenewsTheSessionOrLogsOut() throws InterruptedException {
        // Credentials are stored before start, so MainActivity sees a logged-in state and renews
        // the session in the background.
        logIn("reader", "se&cret");
        start(null);
        await(() -> siteCookie().contains("site_session="));
        assertEquals("reader", prefs().getString("LOGIN", null));

        // With a password the site rejects, renewal fails and both preferences are expected to be
        // cleared.
        logIn("reader", "changed");
        start(null);
        await(() -> prefs().getString("LOGIN", null) == null);
        assertNull(prefs().getString("PARAM", null));
    }

    @Test
    public void siteLinksStayInsideAndOthersOpenOutside() {
        MainActivity activity = start(null);
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A site link is handled inside: true is returned and the client loads it itself with
        // hide-header=1, joined by & when the URL already has a query.
        assertTrue(client.shouldOverrideUrlLoading(view, request(SITE + "/news/")));
        assertEquals(SITE + "/news/?hide-header=1", loaded(activity));
        client.shouldOverrideUrlLoading(view, request(SITE + "/news/?page=2"));
        assertEquals(SITE + "/news/?page=2&hide-header=1", loaded(activity));
        // A file link on the site and a link to another host are both handed to an ACTION_VIEW
        // intent with the exact URL.
        for (String url : new String[] {SITE + "/files/report.pdf", "https://elsewhere.example/"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, request(url)));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }
        // From here startActivity throws when no app resolves the intent; the xlsx link must still
        // return true without crashing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, request(SITE + "/files/table.xlsx")));
    }

    private static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, so it only serves callers of getUrl.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void backGoesBackInTheWebViewThenLeaves() {
        MainActivity activity = start(null);
        // History is filled by hand with two entries, so the first back press has a page to return
        // to and the second has none.
        shadowOf(webView(activity)).pushEntryToHistory(HOME);
        shadowOf(webView(activity)).pushEntryToHistory(select(activity, "Прогнозы"));
        activity.onBackPressed();
        assertEquals(HOME, webView(activity).getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
