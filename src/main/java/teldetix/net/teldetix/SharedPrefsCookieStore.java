/*
 * Implements java.net.CookieStore for the app's domain. Cookies live in a map from host to cookie
 * list and are saved to the private CookiePrefsFile preferences as one string set per host. Every
 * accepted URI is rewritten to https plus the domain field, so all cookies share one map key and
 * one preference key. URIs for other hosts are ignored. The constructor loads the saved sets, gets
 * the WebView CookieManager and migrates an older login hash. getCookies also copies a hash cookie
 * to the docs subdomain and into the WebView.
 */
package teldetix.net.teldetix;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SharedPrefsCookieStore implements CookieStore {
    private String domain = "teldetix.net";
    private boolean debugEnabled = false;
    /**
     * Raw map from host string to List<HttpCookie>. add and get only read and write the domain's
     * key.
     */
    private Map cookieMap = new HashMap();
    private SharedPreferences prefs = null;
    private CookieManager webCookieManager;

    public SharedPrefsCookieStore(Context context) {
        // Initialize Preferences
        try {

            prefs = context.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);

            // loop over prefrence and populate cookies
            Map<String, ?> prefsMap = prefs.getAll();
            for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                // Only HashSet values are loaded, and stored values of any other type are skipped.
                if (entry.getValue() instanceof HashSet) {
                    Set<String> hashset = (HashSet<String>)entry.getValue();

                    //  loop over cookies
                    for (String cookie : hashset) {
                        if (debugEnabled)
                            System.out.println("CookieManager: Reading internal db cookie: " + cookie + "-" + entry.getKey());
                        // The first string for a key creates its list and later strings append to
                        // it. HttpCookie.parse may return several cookies for one string.
                        if (!cookieMap.containsKey(entry.getKey())) {
                            List<HttpCookie> cookies = new ArrayList<HttpCookie>();
                            cookies.addAll(HttpCookie.parse(cookie));
                            cookieMap.put(entry.getKey(), cookies);
                        } else {
                            List<HttpCookie> cookies = (List<HttpCookie>) cookieMap.get(entry.getKey());
                            cookies.addAll(HttpCookie.parse(cookie));
                            cookieMap.put(entry.getKey(), cookies);
                        }
                        if (debugEnabled)
                            System.out.println(entry.getKey() + ": " + cookie);
                    }
                }
            }

            webCookieManager = CookieManager.getInstance();
        } catch(Exception e) {
            e.printStackTrace();
            System.out.println("CookieManager: CM cookie init failed");
        }

        try {
            // Migrate old pref to new
            if (AppGlobals.preferences.contains("login_hash")) {
                String hash = AppGlobals.preferences.getString("login_hash", "NOTLOGGEDIN");
                if (!"NOTLOGGEDIN".equals(hash)) {
                    System.out.println("CookieManager: Migrate cookie");
                    this.add(new URI("https://" + domain), new HttpCookie("hash", hash));
                }
                SharedPreferences.Editor preferencesEditor = AppGlobals.preferences.edit();
                preferencesEditor.remove("login_hash");
                preferencesEditor.apply();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void add(URI uri, HttpCookie httpCookie) {
        // Ignore cookies for other hosts
        if (!uri.getHost().endsWith(domain))
            return;

        // Correct the URI
        if (uri.getHost().endsWith(domain)) {
            try {
                uri = new URI("https://" + domain);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (debugEnabled)
            System.out.println("CookieManager: add:" + httpCookie.toString() + " for  uri" + uri);

        // Add to in-memory Map
        List<HttpCookie> cookies = (List<HttpCookie>) cookieMap.get(uri.getHost());
        if (debugEnabled)
            System.out.println(uri.getHost());
        if (cookies == null) {
            if (debugEnabled)
                System.out.println("CookieManager: Null!!");
            cookies = new ArrayList<HttpCookie>();
            cookieMap.put(uri.getHost(), cookies);
        }
        // An updated cookie replaces its earlier value (same name, domain and path)
        cookies.remove(httpCookie);
        cookies.add(httpCookie);

        // Dont save the temp session cookie!
        if (!httpCookie.getName().equals("JSESSIONID")) {

            // Save to DB
            SharedPreferences.Editor editor = prefs.edit();

            // Intitialize the saved data holder
            Set<String> savedCookies = new HashSet<>();
            savedCookies.add(httpCookie.toString());

            // Initialize if not already done so
            if (!(prefs.getStringSet(uri.getHost(), savedCookies) instanceof HashSet)) {
                // Reset the db cookies for that host
                if (debugEnabled)
                    System.out.println("CookieManager: Cleared bad cookie");
                // A stored value that is not a HashSet is replaced by the new cookie alone. commit
                // writes it at once, so the read below sees it.
                editor.putStringSet(uri.getHost(), savedCookies);
                editor.commit();
            }

            // Get the saved cookies to date
            Set<String> prevCookies;
            try {
                // If the cast fails, prevCookies becomes null and the loop below throws.
                prevCookies = (HashSet<String>) prefs.getStringSet(uri.getHost(), savedCookies);
            } catch (Exception e) {
                e.printStackTrace();
                prevCookies = null;
            }

            // Keep the saved cookies except earlier values of this one
            for (String saved : prevCookies) {
                // Example: saved cookies named hash and lang plus a new hash leave the new hash
                // string and the saved lang string. After a reset, the only saved string is the
                // new cookie's own, and its name matches, so it is not added twice.
                if (!HttpCookie.parse(saved).get(0).getName().equals(httpCookie.getName()))
                    savedCookies.add(saved);
            }

            // Save to File
            editor.putStringSet(uri.getHost(), savedCookies);

            if (debugEnabled)
                System.out.println("CookieManager: finsave: " + savedCookies + " and prev " + prevCookies);

            // Persist the changes
            editor.commit();
        } else {
            if (debugEnabled)
                System.out.println("CookieManager: JSESSION is temp only");
        }
    }

    @Override
    public List get(URI uri) {
        if (debugEnabled)
            System.out.println("CookieManager: 5 "+ uri.toString());


        // Other hosts get a fresh empty list that is not stored.
        if (!uri.getHost().endsWith(domain))
            return new ArrayList();

        // Correct the URI
        if (uri.getHost().endsWith(domain)) {
            try {
                uri = new URI("https://" + domain);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        List<HttpCookie> cookies = (List<HttpCookie>) cookieMap.get(uri.getHost());
        if (debugEnabled)
            System.out.println(uri.getHost());
        if (cookies == null) {
            // A missing entry is created, so the caller always gets the live map list. Changing
            // that list changes the store, and the host then shows up in getURIs.
            cookieMap.put(uri.getHost(), new ArrayList());
        }
        if (debugEnabled)
            System.out.println(cookieMap.get(uri.getHost()));
        return (List<HttpCookie>)cookieMap.get(uri.getHost());
    }

    /**
     * Flattens every host's list into a new list. For each cookie named hash it also adds a clone
     * whose domain is set to the docs subdomain, leaving the stored cookie's domain as it was. It
     * also sets that value on the docs and www origins in the WebView. Example: stored hash and
     * lang cookies return three entries.
     */
    @Override
    public synchronized List getCookies() {
        if (debugEnabled)
            System.out.println("CookieManager: 3");
        Collection<List<HttpCookie>> valueList = cookieMap.values();
        List<HttpCookie> listToReturn = new ArrayList<HttpCookie>();
        for (List<HttpCookie> value : valueList) {
            for (HttpCookie cookie : value) {
                listToReturn.add(cookie);

                // If we have a hash cookie, share it with the docs host and the web view
                if (cookie.getName().equals("hash")) {
                    HttpCookie cookie2 = (HttpCookie) cookie.clone();
                    cookie2.setDomain("docs.teldetix.net");
                    listToReturn.add(cookie2);
                    webCookieManager.setCookie("https://docs.teldetix.net", "hash=" + cookie.getValue());
                    webCookieManager.setCookie("https://www.teldetix.net", "hash=" + cookie.getValue());
                    if (debugEnabled)
                        System.out.println("CookieManager: 3 - WKT - " + webCookieManager.getCookie("https://docs.teldetix.net"));
                }

                if (debugEnabled)
                    System.out.println("CookieManager: 3 - " + cookie.toString() + "|" + cookie.getDomain());
            }
        }
        return listToReturn;
    }

    @Override
    public List getURIs() {
        if (debugEnabled)
            System.out.println("CookieManager: 2");
        Set<String> uris = cookieMap.keySet();
        Set<URI> uriSet = new HashSet<URI>(); // List to hold all URIs
        for (String uri : uris) {
            try {
                // Each key is a bare host string, so each URI is built from that text alone, with
                // no scheme. A key that fails to parse is skipped.
                uriSet.add(new URI(uri));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<URI> (uriSet);
    }

    @Override
    public boolean remove(URI uri, HttpCookie httpCookie) {
        if (debugEnabled)
            System.out.println("CookieManager: 1");

        if (!uri.getHost().endsWith(domain))
            return false;

        // Correct the URI
        if (uri.getHost().endsWith(domain)) {
            try {
                uri = new URI("https://" + domain);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only the in-memory list changes. The string that add saved to preferences stays in
        // place, and the next constructor loads it again.
        List<HttpCookie> cookies = (List<HttpCookie>) cookieMap.get(uri.getHost());
        if (cookies == null){
            return false;
        }
        return cookies.remove(httpCookie);
    }

    @Override
    public boolean removeAll() {
        if (debugEnabled)
            System.out.println("CookieManager: 4");
        // Clears the map and every entry of the preferences file, commits at once and always
        // returns true.
        cookieMap.clear();
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
        return true;
    }
}
