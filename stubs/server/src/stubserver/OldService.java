/*
 * Stand-in part: the older XML/PHP web service that the app reaches at
 * VRConfigure.getWebServiceBaseUrl() and its companion URLs (activation, in-app store, map
 * start/accept/reject/complete, crash reports), parsed by the app's VRWebServiceResponseHandler.
 * The session is the PHPSESSID cookie set by authenticateUser2.php. Answers are computed from the
 * request and the State. Purchase verification answers unverified, activation and licence-key
 * requests refuse, social sign-in is refused; licence keys come only from the state, never made.
 */
package stubserver;

import stubserver.Server.Req;
import stubserver.Server.Resp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.Api.cast;
import static stubserver.Api.list;
import static stubserver.Api.listIn;
import static stubserver.Api.num;
import static stubserver.Api.same;
import static stubserver.Json.obj;
import static stubserver.State.str;

final class OldService {
    /** Country 17 grid units: spherical Mercator, 45 units per pixel at zoom 18 (VRIJCoordinate). */
    private static final double WORLD = Math.pow(2, 26) * 45;

    private OldService() {
    }

    static Resp handle(Req r, String name, State st) {
        String sid = r.cookies.get("PHPSESSID");
        String uid = sid == null ? null : st.sessions.get(sid);
        Map<String, Object> user = uid == null || uid.isEmpty() ? null : st.find("users", uid);
        switch (name) {
            case "authenticateUser2.php":
                return authenticate(r, st);
            case "validateAccount.php":
                return validateAccount(r, st);
            case "createUser.php":
                return createUser(r, st);
            case "changePassword.php": {
                Map<String, Object> u = st.userByName(r.p("uid", ""));
                if (!State.passwordMatches(u, r.p("spwd", ""))) return error("The old password is wrong", 2);
                if (r.p("newspwd", "").isEmpty()) return error("Enter a new password", 5);
                u.remove("password");
                u.put("passwordSha1", r.p("newspwd").toLowerCase(Locale.ROOT));
                return Resp.xml("<RESPONSE><BOOL>1</BOOL></RESPONSE>");
            }
            case "resendPassword.php": {
                // No mail leaves this machine: the request is recorded in the state ("password_mails").
                Map<String, Object> u = st.userByName(r.p("uid", r.p("email", "")));
                if (u == null) return error("No account for " + r.p("uid", r.p("email", "")), 7);
                st.list("password_mails").add(obj("userId", u.get("id"), "email", u.get("email"), "time", System.currentTimeMillis()));
                return Resp.xml("<RESPONSE><BOOL>1</BOOL></RESPONSE>");
            }
            case "unlockableFeature.php":
                if (uid == null) return notLoggedIn();
                return unlockableFeature(r, st, user);
            case "routeExtraInfo.php": {
                StringBuilder b = new StringBuilder("<ROUTES>");
                for (String id : r.p("ids", "").split(",")) {
                    Map<String, Object> rt = st.find("routes", id.trim());
                    if (rt == null) continue;
                    Map<String, Object> a = st.find("users", rt.get("authorId"));
                    b.append("<ROUTE><ID>").append(x(rt.get("id"))).append("</ID><PUBLISHERNAME>")
                            .append(x(a == null ? "" : (str(a.get("firstName")) + " " + str(a.get("lastName"))).trim())).append("</PUBLISHERNAME><DESCRIPTION>")
                            .append(x(rt.get("description") != null ? rt.get("description") : rt.get("shortDescription"))).append("</DESCRIPTION><OWNED>")
                            .append(Api.owns(st, user, rt) ? 1 : 0).append("</OWNED></ROUTE>");
                }
                return Resp.xml(b.append("</ROUTES>").toString());
            }
            case "crashreport.php":
                st.list("crash_reports").add(new LinkedHashMap<>(r.params));
                return Resp.xml("<RESPONSE><BOOL>1</BOOL></RESPONSE>");
            case "getOptionsDetail.php":
                return Resp.xml(onlineMaps(r, st, user));
            case "mapSampleImage.php": {
                Map<String, Object> prompt = Api.map(st.settings(), "mapPrompt");
                String country = r.p("country_id", str(prompt.get("countryId")));
                return Resp.json(obj("image", r.base() + "/img/map-sample-" + country + ".png"));
            }
            case "mapPromptCheck.php": {
                if (uid == null) return notLoggedIn();
                Map<String, Object> mp = Api.map(st.settings(), "mapPrompt");
                // The app sends the days since install with their fraction (instdays=1.5).
                double days = r.d("instdays", 0), runs = r.l("runcnt", 0);
                boolean show = Boolean.TRUE.equals(mp.get("enabled")) && user != null && Api.activeSubscriptions(st, user).isEmpty()
                        && days >= num(mp.get("minInstallDays")) && runs >= num(mp.get("minRunCount"));
                return Resp.xml("<MAPPROMPT><SHOW>" + (show ? 1 : 0) + "</SHOW><CHECK_AGAIN>" + (show ? 0 : 1)
                        + "</CHECK_AGAIN><AB_FREE_TRIAL>0</AB_FREE_TRIAL></MAPPROMPT>");
            }
            case "mapPromptOptions.php":
                return mapPromptOptions(r, st);
            case "mapPromptCountryList.php": {
                StringBuilder b = new StringBuilder("<COUNTRY_LIST>");
                for (Map<String, Object> c : st.list("countries")) {
                    b.append("<COUNTRY><NAME>").append(x(c.get("name"))).append("</NAME><COUNTRY_ID>").append(x(c.get("id")))
                            .append("</COUNTRY_ID></COUNTRY>");
                }
                return Resp.xml(b.append("</COUNTRY_LIST>").toString());
            }
            case "mapPromptTokenList.php": {
                StringBuilder b = new StringBuilder("<TOKEN_LIST><INFO>Credits buy map tiles and routes</INFO><HELP_URL>")
                        .append(x(r.base() + "/help/credits")).append("</HELP_URL>");
                for (Map<String, Object> p : st.list("credit_packs")) {
                    b.append("<TOKEN_PACK><TITLE>").append(x(p.get("title"))).append("</TITLE><DESCRIPTION>").append(x(p.get("description")))
                            .append("</DESCRIPTION><PRICE>").append(x(p.get("price"))).append("</PRICE><APPSTORE_ID>")
                            .append(x(p.get("appstoreProductId"))).append("</APPSTORE_ID><TYPE>")
                            .append(Boolean.TRUE.equals(p.get("highlighted")) ? "HIGHLIGHTED" : "NORMAL").append("</TYPE></TOKEN_PACK>");
                }
                return Resp.xml(b.append("</TOKEN_LIST>").toString());
            }
            case "mapTilePrices.php":
                return tilePrices(r, st, user);
            case "purchaseRoute.php":
                return routePurchaseOptions(r, st, user);
            case "creditBalance.php":
                if (user == null) return Resp.json(obj("balance", obj("errorMessage", "Not logged in")));
                return Resp.json(obj("balance", obj("credit", num(user.get("credits")), "uk_credit", 0, "norway_credit", 0)));
            case "androidMarketplaceTransactionV3.php":
            case "amazonTransactionV3.php":
                // Stands in for the store's verification: nothing is ever paid or verified here.
                st.list("purchase_attempts").add(new LinkedHashMap<>(r.params));
                return Resp.xml("<ORDERS><ERROR>Purchase could not be verified</ERROR><ERRCODE>402</ERRCODE></ORDERS>");
            case "augwsActivate.php":
                // Stands in for the licence server: activation always refuses.
                return Resp.xml("<ACTIVATION><LKEYERRCODE>1</LKEYERRCODE><LKEYERRTEXT>Serial number "
                        + x(r.p("serialnum", "")) + " can't be activated</LKEYERRTEXT></ACTIVATION>");
            case "updateAppRatingVariables.php": {
                long score = r.l("score", 0);
                Map<String, Object> rp = Api.map(st.settings(), "ratingPrompt");
                boolean cancel = Boolean.TRUE.equals(rp.get("cancelled"));
                if (score > 0) rp.put("lastScore", score);
                return Resp.xml("<RatingsVariables>" + (cancel ? "<Cancel>1</Cancel>" : "") + "<InstallDays>" + r.l("instdays", 0)
                        + "</InstallDays><RunCount>" + r.l("runcnt", 0) + "</RunCount><Score>" + score + "</Score></RatingsVariables>");
            }
            case "getGazetteer.php": {
                Map<String, Object> g = cast(Api.map(st.settings(), "gazetteers").get(r.p("country", "")));
                if (g == null) return error("No gazetteer for country " + r.p("country", ""), 404);
                return Resp.xml("<GAZETTEER><PATH>" + x(r.base() + str(g.get("path"))) + "</PATH><SIZE>" + x(g.get("size")) + "</SIZE></GAZETTEER>");
            }
            case "searchPOIPrepare.php":
                return poiPrepare(r, st, sid);
            case "searchPOIGet.php":
                return poiGet(r, st, sid, false);
            case "searchPOIComplete.php":
                return poiGet(r, st, sid, true);
            case "routestart.php":
            case "routeaccept.php":
            case "routecomplete.php":
                return routeDownload(r, name, st, user);
            case "syncInit.php":
                return user == null ? notLoggedIn() : syncInit(r, st, user);
            case "syncReadRoute.php":
                return user == null ? notLoggedIn() : syncRead(r, st, user, true);
            case "syncReadTrack.php":
                return user == null ? notLoggedIn() : syncRead(r, st, user, false);
            case "syncWriteRoute.php":
                return user == null ? notLoggedIn() : syncWriteRoute(r, st, user);
            case "syncTrack.php":
                return user == null ? notLoggedIn() : syncTrack(r, st, user);
            case "syncProperties.php": {
                StringBuilder b = new StringBuilder("<route_subcategories>");
                for (Map<String, Object> c : st.list("sub_categories")) {
                    b.append("<route_subcategory><id>").append(x(c.get("id"))).append("</id><icon>")
                            .append(x(cast(c.get("icon")) == null ? "" : r.base() + cast(c.get("icon")).get("png"))).append("</icon><name><lang id=\"")
                            .append(x(r.p("lang", "en"))).append("\">").append(x(c.get("name"))).append("</lang></name><verb><lang id=\"")
                            .append(x(r.p("lang", "en"))).append("\">").append(x(c.get("verb"))).append("</lang></verb><adjective><lang id=\"")
                            .append(x(r.p("lang", "en"))).append("\">").append(x(c.get("adjective"))).append("</lang></adjective></route_subcategory>");
                }
                return Resp.xml(b.append("</route_subcategories>").toString());
            }
            case "sendPosLatLong2.php":
                return buddies(r, st, user);
            case "mapstartnew2.php":
                return mapStart(r, st, user);
            case "mapaccept.php":
            case "mapcomplete.php":
                // A map file and its licence key can't be made here, so a download is refused.
                return error("Map downloads are not available from this server", 403);
            case "mapreject.php":
                return Resp.xml("<MAPREJECT><BOOL>1</BOOL></MAPREJECT>");
            case "index.php":
                return inAppStore(r, st, user);
            default:
                return error("Unknown service " + name, 404);
        }
    }

    private static Resp error(String text, long code) {
        return Resp.xml("<RESPONSE><ERROR>" + x(text) + "</ERROR><ERRCODE>" + code + "</ERRCODE></RESPONSE>");
    }

    /** Code 101 tells the app that its session is gone; it authenticates again and retries once. */
    private static Resp notLoggedIn() {
        return error("Not logged in", 101);
    }

    /** Facebook, Google and Apple sign-in are outside services that are not rebuilt here. */
    private static Resp socialRefused(String root, Req r) {
        return Resp.xml("<" + root + "><ERROR>Sign-in with " + x(r.p("provider", "this provider"))
                + " is not available on this server</ERROR><ERRCODE>3</ERRCODE></" + root + ">");
    }

    private static Resp authenticate(Req r, State st) {
        if (r.p("token") != null) return socialRefused("AUTH", r);
        String uid = r.p("uid", "");
        String id = "";
        boolean newUser = false;
        if (!uid.isEmpty()) {
            Map<String, Object> u = st.userByName(uid);
            if (!State.passwordMatches(u, r.p("spwd", ""))) {
                return Resp.xml("<AUTH><ERROR>Invalid username or password</ERROR><ERRCODE>2</ERRCODE></AUTH>");
            }
            id = str(u.get("id"));
            newUser = u.get("lastLogin") == null;
            u.put("lastLogin", System.currentTimeMillis());
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        st.sessions.put(sid, id);
        Resp resp = Resp.xml("<AUTH><AUKEY>" + st.sessions.size() + "</AUKEY><AUTH_ID>" + (id.isEmpty() ? 0 : id)
                + "</AUTH_ID><HANDSET_ACTIVE>1</HANDSET_ACTIVE><NEW_USER>" + (newUser ? 1 : 0) + "</NEW_USER></AUTH>");
        resp.headers.put("Set-Cookie", "PHPSESSID=" + sid + "; Path=/");
        return resp;
    }

    // ---- account: devices, licence keys, trials ----

    /**
     * Checks the account and this device (hid). A device of the account gets the account's licence
     * keys from the state (none are made here). Another device gets options, each a validate URL
     * with option=Action=AddNew (below the settings' maxDevices), Action=Replace (one per device of
     * the account, at the limit) or Action=DoNotAdd (signed in without the keys).
     */
    private static Resp validateAccount(Req r, State st) {
        if (r.p("token") != null) return socialRefused("VALIDATE", r);
        Map<String, Object> u = r.p("uid", "").isEmpty() ? null : st.userByName(r.p("uid"));
        if (u == null) return validateError("No account for " + r.p("uid", ""), 114722027);
        if (!State.passwordMatches(u, r.p("spwd", ""))) return validateError("Wrong password for " + r.p("uid"), 114722026);
        String hid = r.p("hid", ""), option = r.p("option", "");
        List<Object> devices = Api.listIn(u, "devices");
        int max = (int) Math.max(1, num(st.settings().getOrDefault("maxDevices", 1L)));
        Map<String, Object> mine = device(devices, hid);
        if (mine == null && option.equals("Action=AddNew")) {
            if (devices.size() >= max) return validateError("This account already has " + devices.size() + " devices", 8);
            devices.add(mine = obj("hid", hid, "name", r.p("devicename", hid)));
        } else if (mine == null && option.equals("Action=Replace")) {
            Map<String, Object> old = device(devices, r.p("replace", ""));
            if (old == null) return validateError("No device " + r.p("replace", "") + " on this account", 9);
            devices.remove(old);
            devices.add(mine = obj("hid", hid, "name", r.p("devicename", hid)));
        }
        StringBuilder b = new StringBuilder("<VALIDATE><BOOL>1</BOOL><LICENSEKEYS>");
        if (mine != null) {
            for (Map<String, Object> k : st.list("licences")) if (same(k.get("userId"), u.get("id"))) b.append("<KEY>").append(x(k.get("key"))).append("</KEY>");
        }
        b.append("</LICENSEKEYS><OPTIONLIST>");
        if (mine == null && !option.equals("Action=DoNotAdd")) {
            StringBuilder url = new StringBuilder(r.base()).append(r.path).append('?');
            for (Map.Entry<String, String> e : r.params.entrySet()) {
                if (!e.getKey().equals("option") && !e.getKey().equals("replace")) {
                    url.append(enc(e.getKey())).append('=').append(enc(e.getValue())).append('&');
                }
            }
            if (devices.size() < max) {
                option(b, "Add this device", r.p("devicename", hid), url + "option=Action=AddNew");
            } else {
                for (Object d : devices) {
                    option(b, str(cast(d).get("name")), str(cast(d).get("hid")), url + "option=Action=Replace&replace=" + enc(str(cast(d).get("hid"))));
                }
            }
            option(b, "Don't add this device", "Maps of this account stay locked on it", url + "option=Action=DoNotAdd");
        }
        return Resp.xml(b.append("</OPTIONLIST></VALIDATE>").toString());
    }

    private static Resp validateError(String text, long code) {
        return Resp.xml("<VALIDATE><ERROR>" + x(text) + "</ERROR><ERRCODE>" + code + "</ERRCODE></VALIDATE>");
    }

    private static Map<String, Object> device(List<Object> devices, String hid) {
        for (Object d : devices) if (same(cast(d).get("hid"), hid)) return cast(d);
        return null;
    }

    private static void option(StringBuilder b, String primary, String secondary, String code) {
        b.append("<OPTION><PRIMARYTEXT>").append(x(primary)).append("</PRIMARYTEXT><SECONDARYTEXT>").append(x(secondary))
                .append("</SECONDARYTEXT><OPTIONCODE>").append(x(code)).append("</OPTIONCODE></OPTION>");
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** A new account (user name = e-mail) holding only the password's SHA-1; this device becomes its first. */
    private static Resp createUser(Req r, State st) {
        String email = r.p("email", "").trim(), hash = r.p("spwd", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("Enter a valid e-mail address", 3002);
        if (hash.isEmpty()) return error("Enter a password", 5);
        if (st.userByName(email) != null) return error("An account for " + email + " already exists", 3003);
        Map<String, Object> u = obj("id", st.nextId("users"), "username", email, "email", email, "passwordSha1", hash.toLowerCase(Locale.ROOT),
                "firstName", "", "lastName", "", "picture", null, "privacy", "public", "followers", new ArrayList<>(),
                "following", new ArrayList<>(), "credits", 0L, "buddyPin", String.format(Locale.ROOT, "%04d", new java.util.Random().nextInt(10000)),
                "units", "metric", "purchasedRoutes", new ArrayList<>());
        if (!r.p("hid", "").isEmpty()) Api.listIn(u, "devices").add(obj("hid", r.p("hid"), "name", r.p("devicename", r.p("hid"))));
        st.list("users").add(u);
        return Resp.xml("<RESPONSE><BOOL>1</BOOL><NEW_USER>1</NEW_USER></RESPONSE>");
    }

    /** A trial is given only where the state offers it (isTrial) to this user (trialsAllowed), once. */
    static boolean trialAllowed(State st, Map<String, Object> user, Map<String, Object> sub) {
        if (user == null || sub == null || !Boolean.TRUE.equals(sub.get("isTrial"))) return false;
        if (list(user.get("trialsAllowed")).stream().noneMatch(t -> same(t, sub.get("id")))) return false;
        return st.list("my_subscriptions").stream().noneMatch(ms -> same(ms.get("userId"), user.get("id")) && same(ms.get("subscriptionId"), sub.get("id")));
    }

    private static Resp unlockableFeature(Req r, State st, Map<String, Object> user) {
        Map<String, Object> sub = st.find("subscriptions", r.p("id"));
        String refused = user == null ? "Log in to start a trial" : sub == null ? "No feature " + r.p("id", "")
                : !trialAllowed(st, user, sub) ? "No trial of " + sub.get("name") + " for this account" : null;
        if (refused != null) return Resp.xml("<RESPONSE><completed>0</completed><ERROR>" + x(refused) + "</ERROR><ERRCODE>403</ERRCODE></RESPONSE>");
        long now = System.currentTimeMillis();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        st.list("my_subscriptions").add(obj("id", st.nextId("my_subscriptions"), "userId", user.get("id"), "subscriptionId", sub.get("id"),
                "validFrom", day.format(new Date(now)), "validTo", day.format(new Date(now + (long) num(sub.get("length")) * 1000)), "isTrial", true));
        return Resp.xml("<RESPONSE><completed>1</completed></RESPONSE>");
    }

    // ---- online maps ----

    /**
     * The layers of online_maps.json as the app's two parsers read them (the SAX handler reads the
     * attributes, the Simple XML model reads the elements): bounds in the layer's own grid units,
     * the pre-cache presets, and the unrestricted feature a subscription adds. A user whose
     * subscriptions give that feature gets its larger presets instead of the offer. A layer behind
     * a subscription the user holds carries that subscription's expiry (seconds) and what the
     * details pages read beside it.
     */
    private static String onlineMaps(Req r, State st, Map<String, Object> user) {
        if (user == null) user = st.userForAuth(r.auth);
        List<Map<String, Object>> active = Api.activeSubscriptions(st, user);
        Map<String, Object> features = Api.features(st, user);
        StringBuilder b = new StringBuilder("<maps>");
        String force = r.p("forceCountry");
        for (Map<String, Object> m : st.list("online_maps")) {
            if (force != null && !same(m.get("symCountryCode"), force) && !same(m.get("symCountryCode"), 0)) continue;
            b.append("<map name=\"").append(x(m.get("name"))).append("\" symCountryCode=\"").append(x(m.get("symCountryCode"))).append("\">");
            for (Object lo : list(m.get("layers"))) {
                Map<String, Object> l = cast(lo);
                Object subId = l.get("subscriptionId");
                Map<String, Object> held = null;
                for (Map<String, Object> a : active) if (same(a.get("subscriptionId"), subId)) held = a;
                boolean canDraw = subId == null || held != null;
                Map<String, Object> unr = cast(l.get("unrestrictedFeature"));
                boolean unlocked = unr != null && Boolean.TRUE.equals(features.get(str(unr.get("feature"))));
                b.append("<layer layerID=\"").append(x(l.get("layerID"))).append('"');
                for (String k : new String[] {"name", "label", "desc", "type", "minLayer", "maxLayer", "tileSize", "numScale",
                        "avTileSizeBytes", "maxPreCacheZoom", "protectTile"}) {
                    if (l.get(k) != null) b.append(' ').append(k).append("=\"").append(x(l.get(k))).append('"');
                }
                Object maxTiles = unlocked ? unr.get("maxPreCacheTiles") : l.get("maxPreCacheTiles");
                if (maxTiles != null) b.append(" maxPreCacheTiles=\"").append(x(maxTiles)).append('"');
                b.append(" URL=\"").append(x(r.base() + "/tiles/" + l.get("layerID") + "/%VRZ/%VRI/%VRJ.png")).append('"');
                b.append(" canDrawMap=\"").append(canDraw ? 1 : 0).append('"');
                Map<String, Object> sub = st.find("subscriptions", subId);
                if (!canDraw) b.append(" canDrawPurchaseURL=\"").append(x(r.base() + "/maps/" + subId + "?startPanel=cover")).append('"');
                if (sub != null) b.append(" subscriptionName=\"").append(x(sub.get("name"))).append("\" subscriptionID=\"").append(x(subId)).append('"');
                if (held != null) {
                    b.append(" subscriptionType=\"").append(x(sub == null ? "subscription" : sub.get("type"))).append("\" expires=\"")
                            .append(Api.parseDate(str(held.get("validTo"))) / 1000).append("\" subscriptionManagement=\"\" expiryWarnDays=\"")
                            .append((long) num(sub == null ? 7L : sub.getOrDefault("expiryWarnDays", 7L))).append("\" renewalDeeplink=\"")
                            .append(x(r.base() + "/products/subscription/" + enc(str(sub == null ? subId : sub.get("name"))).replace("+", "%20"))).append('"');
                }
                b.append('>');
                // Bounds first: the SAX handler makes a new item at <bounds> and copies only some
                // fields (not the copyright or preview) from the one before.
                Map<String, Object> bounds = cast(l.get("bounds"));
                if (bounds != null) {
                    b.append("<bounds north=\"").append((long) num(bounds.get("north"))).append("\" south=\"").append((long) num(bounds.get("south")))
                            .append("\" east=\"").append((long) num(bounds.get("east"))).append("\" west=\"").append((long) num(bounds.get("west"))).append("\"/>");
                }
                if (l.get("copyright") != null) b.append("<copyright>").append(x(l.get("copyright"))).append("</copyright>");
                b.append("<preview>").append(x(r.base() + "/img/preview-" + l.get("layerID") + ".png")).append("</preview>");
                List<Object> presets = unlocked ? List.of(obj("name", "Unrestricted", "zoomMin", unr.get("zoomMin"), "zoomMax", unr.get("zoomMax"),
                        "maxTilesAtMin", unr.get("maxTilesAtMin"))) : list(l.get("presetPreCache"));
                if (!presets.isEmpty()) {
                    b.append("<presetPreCacheList>");
                    for (Object po : presets) {
                        Map<String, Object> p = cast(po);
                        b.append("<presetPreCache name=\"").append(x(p.get("name"))).append("\" zoomMin=\"").append(x(p.get("zoomMin")))
                                .append("\" zoomMax=\"").append(x(p.get("zoomMax"))).append("\" maxTilesAtMin=\"").append(x(p.get("maxTilesAtMin"))).append("\"/>");
                    }
                    b.append("</presetPreCacheList>");
                }
                if (unr != null && !unlocked) {
                    // Offered by the first subscription that holds the feature.
                    Object offer = null;
                    for (Map<String, Object> s : st.list("subscriptions")) {
                        if (offer == null && list(s.get("features")).contains(unr.get("feature"))) offer = s.get("id");
                    }
                    String url = x(r.base() + "/maps/" + offer + "?startPanel=" + unr.get("feature"));
                    String[][] kv = {{"unrestrictedPreCacheZoomMin", str(unr.get("zoomMin"))}, {"unrestrictedPreCacheZoomMax", str(unr.get("zoomMax"))},
                            {"unrestrictedMaxTilesAtMin", str(unr.get("maxTilesAtMin"))}, {"unrestrictedMaxPreCacheTiles", str(unr.get("maxPreCacheTiles"))}};
                    b.append("<unrestrictedFeature canSavePurchaseURL=\"").append(url).append('"');
                    for (String[] e : kv) b.append(' ').append(e[0]).append("=\"").append(x(e[1])).append('"');
                    b.append("><canSavePurchaseURL>").append(url).append("</canSavePurchaseURL>");
                    for (String[] e : kv) b.append('<').append(e[0]).append('>').append(x(e[1])).append("</").append(e[0]).append('>');
                    b.append("</unrestrictedFeature>");
                }
                b.append("</layer>");
            }
            b.append("</map>");
        }
        return b.append("</maps>").toString();
    }

    private static Resp mapPromptOptions(Req r, State st) {
        String cid = r.p("country_id", str(Api.map(st.settings(), "mapPrompt").get("countryId")));
        Map<String, Object> c = st.find("countries", cid);
        if (c == null) return error("No map options for country " + cid, 404);
        StringBuilder b = new StringBuilder("<MAP_OPTIONS><TITLE>").append(x("Maps for " + c.get("name"))).append("</TITLE><COUNTRY_ID>")
                .append(x(c.get("id"))).append("</COUNTRY_ID><DESCRIPTION>").append(x(c.get("description"))).append("</DESCRIPTION><LOGO>")
                .append(x(r.base() + "/img/logo-" + cid + ".png")).append("</LOGO><USE_SUBSCRIPTION_PROMPT>")
                .append(st.list("subscriptions").stream().anyMatch(s -> same(s.get("countryId"), cid)) ? 1 : 0)
                .append("</USE_SUBSCRIPTION_PROMPT><COUNTRY_DESC>").append(x(c.get("description"))).append("</COUNTRY_DESC><COUNTRY_IMAGE>")
                .append(x(r.base() + "/img/country-" + cid + ".png")).append("</COUNTRY_IMAGE><CATEGORIES>");
        for (Map<String, Object> s : st.list("subscriptions")) {
            if (!same(s.get("countryId"), cid)) continue;
            b.append("<CATEGORY><NAME>").append(x(s.get("name"))).append("</NAME><IMAGE>").append(x(r.base() + "/img/sub-" + s.get("id") + ".png"))
                    .append("</IMAGE><TYPE>PREMIUM</TYPE><OPTIONS><OPTION><TITLE>").append(x(s.get("name"))).append("</TITLE><DESCRIPTION>")
                    .append(x(s.get("description"))).append("</DESCRIPTION><INDICATIVE_PRICE>")
                    .append(x(cast(s.get("price")) == null ? "" : cast(s.get("price")).get("formatted"))).append("</INDICATIVE_PRICE><URL>")
                    .append(x(r.base() + "/inappstore/v2_5/index.php?os=android&page=folders&folder_id=" + cid)).append("</URL></OPTION></OPTIONS></CATEGORY>");
        }
        return Resp.xml(b.append("</CATEGORIES></MAP_OPTIONS>").toString());
    }

    private static Resp tilePrices(Req r, State st, Map<String, Object> user) {
        if (user == null) return Resp.json(obj("mapTilePrices", obj("errorMessage", "Not logged in", "errorCode", 101)));
        Map<String, Object> layer = layer(st, r.p("layer"));
        if (layer == null) return Resp.json(obj("mapTilePrices", obj("errorMessage", "Unknown layer " + r.p("layer"), "errorCode", 404)));
        String[] pos = r.p("tiles", "").split(",");
        List<Object> tiles = new ArrayList<>();
        for (int k = 0; k + 1 < pos.length; k += 2) {
            String tx = pos[k].trim(), ty = pos[k + 1].trim();
            boolean owned = st.list("my_tiles").stream().anyMatch(t -> same(t.get("userId"), user.get("id"))
                    && same(t.get("layerId"), layer.get("layerID")) && same(t.get("x"), tx) && same(t.get("y"), ty));
            Object price = layer.get("tilePrice");
            tiles.add(obj("x", Long.parseLong(tx), "y", Long.parseLong(ty), "price", price == null ? 0 : price,
                    "status", owned ? "OWNED" : price == null ? "NOT_AVAILABLE" : "AVAILABLE"));
        }
        return Resp.json(obj("mapTilePrices", obj("credit", num(user.get("credits")), "tiles", tiles, "trial", "0")));
    }

    private static Map<String, Object> layer(State st, Object id) {
        for (Map<String, Object> m : st.list("online_maps")) {
            for (Object l : list(m.get("layers"))) if (same(cast(l).get("layerID"), id)) return cast(l);
        }
        return null;
    }

    private static Resp routePurchaseOptions(Req r, State st, Map<String, Object> user) {
        Map<String, Object> route = st.find("routes", r.p("route"));
        if (route == null) return Resp.json(obj("routePurchaseOptions", List.of()));
        double credits = user == null ? 0 : num(user.get("credits")), price = num(route.get("price"));
        boolean owned = Api.owns(st, user, route);
        return Resp.json(obj("routePurchaseOptions", List.of(obj("type", owned ? "owned" : "credits", "name", route.get("name"),
                "description", route.get("shortDescription"), "route", str(route.get("id")), "imageURL", route.get("image"),
                "balanceCredits", credits, "priceCredits", price, "priceString", (long) price + " credits",
                "creditTopUp", credits < price ? "Top up credits" : null, "creditTopUpDeeplink", credits < price ? r.base() + "/topup" : null,
                "detailsPageURL", r.base() + r.path.substring(0, r.path.lastIndexOf('/') + 1) + "inappstore/index.php?os=android&page=0"))));
    }

    // ---- POI search (results held per session between prepare, get and complete) ----

    private static Resp poiPrepare(Req r, State st, String sid) {
        String text = r.p("text", "").toLowerCase(Locale.ROOT);
        double lat = r.d("lat", Double.NaN), lon = r.d("lon", Double.NaN);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> p : st.list("search_pois")) {
            if (!text.isEmpty() && !(str(p.get("name")) + " " + str(p.get("summary"))).toLowerCase(Locale.ROOT).contains(text)) continue;
            if (r.p("cat") != null && !r.p("cat").equals("0") && !same(p.get("classCode"), r.p("cat"))) continue;
            hits.add(p);
        }
        if (!Double.isNaN(lat)) hits.sort((a, b) -> Double.compare(Api.km(lat, lon, num(a.get("lat")), num(a.get("lon"))),
                Api.km(lat, lon, num(b.get("lat")), num(b.get("lon")))));
        Api.map(st.settings(), "poiSearches").put(sid == null ? "" : sid, hits);
        return Resp.xml("<POISEARCH><SEARCHPROFILE>" + hits.size() + "</SEARCHPROFILE></POISEARCH>");
    }

    private static Resp poiGet(Req r, State st, String sid, boolean complete) {
        Map<String, Object> searches = Api.map(st.settings(), "poiSearches");
        List<Object> hits = list(searches.get(sid == null ? "" : sid));
        int start = (int) r.l("start", 0), qty = (int) r.l("qty", hits.size());
        if (complete) {
            start = 0;
            qty = hits.size();
            searches.remove(sid == null ? "" : sid);
        }
        StringBuilder b = new StringBuilder("<POILIST>");
        for (int k = Math.max(0, start); k < Math.min(hits.size(), start + qty); k++) {
            Map<String, Object> p = cast(hits.get(k));
            long[] xy = same(r.p("spaceid"), 1) ? gbGrid(num(p.get("lat")), num(p.get("lon"))) : grid(num(p.get("lat")), num(p.get("lon")));
            b.append("<POI><POIID>").append(x(p.get("id"))).append("</POIID><POINAME>").append(x(p.get("name"))).append("</POINAME><CLASSCODE>")
                    .append(x(p.get("classCode"))).append("</CLASSCODE><POISUMMARY>").append(x(p.get("summary"))).append("</POISUMMARY><POIICONID>")
                    .append(x(p.get("iconId"))).append("</POIICONID><POITYPE>0</POITYPE><COUNT>1</COUNT><LOCPOINTARRAY><COUNT>1</COUNT><X>")
                    .append(xy[0]).append("</X><Y>").append(xy[1]).append("</Y></LOCPOINTARRAY></POI>");
        }
        return Resp.xml(b.append("</POILIST>").toString());
    }

    static long[] grid(double lat, double lon) {
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) / (2 * Math.PI);
        return new long[] {Math.round(lon / 360.0 * WORLD), Math.round(y * WORLD)};
    }

    /** Country 1 grid units: metres of the British National Grid (WGS84 to OSGB36 by Helmert, then Airy's transverse Mercator). */
    static long[] gbGrid(double lat, double lon) {
        double p0 = Math.toRadians(lat), l0 = Math.toRadians(lon), a = 6378137, e2 = 1 - Math.pow(6356752.3142 / a, 2);
        double nu = a / Math.sqrt(1 - e2 * Math.sin(p0) * Math.sin(p0)), s = 1 + 20.4894e-6, sec = Math.PI / 180 / 3600;
        double x = nu * Math.cos(p0) * Math.cos(l0), y = nu * Math.cos(p0) * Math.sin(l0), z = (1 - e2) * nu * Math.sin(p0);
        double rx = -0.1502 * sec, ry = -0.2470 * sec, rz = -0.8421 * sec;
        double x2 = -446.448 + s * x - rz * y + ry * z, y2 = 125.157 + rz * x + s * y - rx * z, z2 = -542.060 - ry * x + rx * y + s * z;
        a = 6377563.396;
        double b = 6356256.909, f0 = 0.9996012717, phi0 = Math.toRadians(49), n = (a - b) / (a + b), pr = Math.hypot(x2, y2);
        e2 = 1 - b * b / (a * a);
        double phi = Math.atan2(z2, pr * (1 - e2));
        for (int i = 0; i < 10; i++) phi = Math.atan2(z2 + e2 * a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi)) * Math.sin(phi), pr);
        double dl = Math.atan2(y2, x2) - Math.toRadians(-2), sin = Math.sin(phi), cos = Math.cos(phi), t2 = Math.pow(Math.tan(phi), 2);
        nu = a * f0 / Math.sqrt(1 - e2 * sin * sin);
        double rho = a * f0 * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5), eta2 = nu / rho - 1, dp = phi - phi0, sp = phi + phi0;
        double m = b * f0 * ((1 + n + 1.25 * n * n + 1.25 * n * n * n) * dp - (3 * n + 3 * n * n + 21.0 / 8 * n * n * n) * Math.sin(dp) * Math.cos(sp)
                + 15.0 / 8 * (n * n + n * n * n) * Math.sin(2 * dp) * Math.cos(2 * sp) - 35.0 / 24 * n * n * n * Math.sin(3 * dp) * Math.cos(3 * sp));
        double north = m - 100000 + nu / 2 * sin * cos * dl * dl + nu / 24 * sin * Math.pow(cos, 3) * (5 - t2 + 9 * eta2) * Math.pow(dl, 4)
                + nu / 720 * sin * Math.pow(cos, 5) * (61 - 58 * t2 + t2 * t2) * Math.pow(dl, 6);
        double east = 400000 + nu * cos * dl + nu / 6 * Math.pow(cos, 3) * (nu / rho - t2) * Math.pow(dl, 3)
                + nu / 120 * Math.pow(cos, 5) * (5 - 18 * t2 + t2 * t2 + 14 * eta2 - 58 * t2 * eta2) * Math.pow(dl, 5);
        return new long[] {Math.round(east), Math.round(north)};
    }

    // ---- route download by credits ----

    private static Resp routeDownload(Req r, String name, State st, Map<String, Object> user) {
        if (user == null) return notLoggedIn();
        Map<String, Object> route = st.find("routes", r.p("rtid"));
        if (route == null) return error("Unknown route " + r.p("rtid", ""), 404);
        double credits = num(user.get("credits")), price = num(route.get("price"));
        boolean owned = Api.owns(st, user, route);
        if (name.equals("routestart.php")) {
            return Resp.xml("<ROUTESTART><CREDITUSE>" + (owned ? 0 : (long) price) + "</CREDITUSE><CREDITLEFT>" + (long) credits
                    + "</CREDITLEFT></ROUTESTART>");
        }
        if (name.equals("routecomplete.php")) {
            return owned ? Resp.xml("<ROUTECOMPLETE><BOOL>1</BOOL></ROUTECOMPLETE>") : error("Route not accepted yet", 409);
        }
        if (!owned) {
            if (credits < price) return error("Not enough credits: " + (long) price + " needed, " + (long) credits + " left", 402);
            user.put("credits", credits - price);
            listIn(user, "purchasedRoutes").add(route.get("id"));
        }
        List<Object> wpts = list(route.get("waypoints"));
        StringBuilder b = new StringBuilder("<ROUTE><ID>").append(x(route.get("id"))).append("</ID><NAME>").append(x(route.get("name")))
                .append("</NAME><DESCRIPTION>").append(x(route.get("shortDescription"))).append("</DESCRIPTION><EDITABLE>0</EDITABLE><CATEGORYID>")
                .append(x(route.get("categoryId"))).append("</CATEGORYID><COUNT>").append(wpts.size()).append("</COUNT>");
        for (Object o : wpts) {
            Map<String, Object> w = cast(o);
            long[] xy = grid(num(w.get("lat")), num(w.get("lon")));
            b.append("<WPT><NAME>").append(x(w.get("name"))).append("</NAME><ID>").append(x(w.get("id"))).append("</ID><X>").append(xy[0])
                    .append("</X><Y>").append(xy[1]).append("</Y><DETAIL>").append(x(w.get("detail"))).append("</DETAIL></WPT>");
        }
        return Resp.xml(b.append("</ROUTE>").toString());
    }

    // ---- sync of the user's own routes and tracks (GPX) ----

    private static String syncTime(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static long syncParse(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static Resp syncInit(Req r, State st, Map<String, Object> user) {
        long since = syncParse(r.p("LastSync", ""));
        StringBuilder b = new StringBuilder("<SYNC><SERVERTIME>").append(syncTime(System.currentTimeMillis())).append("</SERVERTIME>");
        b.append("<LICENSEKEYS>");
        for (Map<String, Object> k : st.list("licences")) if (same(k.get("userId"), user.get("id"))) b.append("<KEY>").append(x(k.get("key"))).append("</KEY>");
        b.append("</LICENSEKEYS><ROUTES>");
        for (Map<String, Object> rt : st.list("sync_routes")) {
            if (same(rt.get("userId"), user.get("id")) && (long) num(rt.get("lastModified")) > since) {
                b.append("<ROUTE><ID>").append(x(rt.get("id"))).append("</ID><LASTMODIFIED>").append(syncTime((long) num(rt.get("lastModified"))))
                        .append("</LASTMODIFIED></ROUTE>");
            }
        }
        b.append("</ROUTES>");
        if (r.p("ShowTracks") != null) {
            b.append("<TRACKS>");
            for (Map<String, Object> t : st.list("tracks")) {
                if (same(t.get("userId"), user.get("id")) && t.get("gpx") != null && (long) num(t.get("lastModified")) > since) {
                    b.append("<TRACK><ID>").append(x(t.get("id"))).append("</ID><LASTMODIFIED>").append(syncTime((long) num(t.get("lastModified"))))
                            .append("</LASTMODIFIED></TRACK>");
                }
            }
            b.append("</TRACKS>");
        }
        if (r.p("ShowSettings") != null || r.p("ShowAccountSettingsOnly") != null) {
            b.append("<BBLIST>");
            for (Map<String, Object> bb : st.list("buddies")) {
                if (same(bb.get("watchedBy"), user.get("id"))) {
                    b.append("<BB><USERNAME>").append(x(bb.get("username"))).append("</USERNAME><PIN>").append(x(bb.get("pin")))
                            .append("</PIN><LASTMODIFIED>").append(syncTime((long) num(bb.get("lastSeen")))).append("</LASTMODIFIED></BB>");
                }
            }
            b.append("</BBLIST><BB_PIN>").append(x(user.get("buddyPin"))).append("</BB_PIN><BB_UPDATE_FREQUENCY>")
                    .append((long) num(user.getOrDefault("buddyUpdateFrequency", 300L))).append("</BB_UPDATE_FREQUENCY><BB_AUTOSTART>0</BB_AUTOSTART><UNITS>")
                    .append(x(user.getOrDefault("units", "metric"))).append("</UNITS><FIRST_NAME>").append(x(user.get("firstName")))
                    .append("</FIRST_NAME><LAST_NAME>").append(x(user.get("lastName"))).append("</LAST_NAME>");
        }
        return Resp.xml(b.append("</SYNC>").toString());
    }

    private static Resp syncRead(Req r, State st, Map<String, Object> user, boolean routes) {
        String ids = r.p(routes ? "RouteID" : "TrackID", "");
        StringBuilder b = new StringBuilder("<SYNC>").append(routes ? "<ROUTES>" : "<TRACKS>");
        for (String id : ids.split(",")) {
            Map<String, Object> o = st.find(routes ? "sync_routes" : "tracks", id.trim());
            if (o == null || !same(o.get("userId"), user.get("id")) || o.get("gpx") == null) continue;
            String gpx = str(o.get("gpx")).replaceFirst("^\\s*<\\?xml[^>]*\\?>", "").trim();
            String time = syncTime((long) num(o.get("lastModified")));
            if (routes) {
                b.append("<ROUTE><ROUTEID>").append(x(o.get("id"))).append("</ROUTEID><EDITABLE>1</EDITABLE><TITLE>").append(x(o.get("name")))
                        .append("</TITLE><DESCRIPTION>").append(x(o.get("description"))).append("</DESCRIPTION><PUBLIC>")
                        .append(Boolean.TRUE.equals(o.get("isPublic")) ? 1 : 0).append("</PUBLIC><CATEGORYID>").append(x(o.getOrDefault("categoryId", 0L)))
                        .append("</CATEGORYID><LATITUDE>").append(num(o.get("lat"))).append("</LATITUDE><LONGITUDE>").append(num(o.get("lon")))
                        .append("</LONGITUDE><LASTMODIFIED>").append(time).append("</LASTMODIFIED><XML>").append(gpx).append("</XML></ROUTE>");
            } else {
                Map<String, Object> sp = cast(o.get("startPoint"));
                b.append("<TRACK><ID>").append(x(o.get("id"))).append("</ID><NAME>").append(x(o.get("name"))).append("</NAME><LATITUDE>")
                        .append(sp == null ? 0 : num(sp.get("latitude"))).append("</LATITUDE><LONGITUDE>").append(sp == null ? 0 : num(sp.get("longitude")))
                        .append("</LONGITUDE><MODIFIED>").append(time).append("</MODIFIED><XML>").append(gpx).append("</XML></TRACK>");
            }
        }
        return Resp.xml(b.append(routes ? "</ROUTES>" : "</TRACKS>").append("</SYNC>").toString());
    }

    private static final Pattern PT = Pattern.compile("<(?:trkpt|rtept|wpt)[^>]*?lat=\"([-0-9.eE]+)\"[^>]*?lon=\"([-0-9.eE]+)\"");
    private static final Pattern PT2 = Pattern.compile("<(?:trkpt|rtept|wpt)[^>]*?lon=\"([-0-9.eE]+)\"[^>]*?lat=\"([-0-9.eE]+)\"");

    /** lat,lon pairs of the GPX points, in order. */
    static List<double[]> gpxPoints(String gpx) {
        List<double[]> out = new ArrayList<>();
        Matcher m = PT.matcher(gpx);
        while (m.find()) out.add(new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
        if (out.isEmpty()) {
            m = PT2.matcher(gpx);
            while (m.find()) out.add(new double[] {Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1))});
        }
        return out;
    }

    private static Resp syncWriteRoute(Req r, State st, Map<String, Object> user) {
        String gpx = r.p("XML");
        List<double[]> pts = gpx == null ? List.of() : gpxPoints(gpx);
        if (pts.isEmpty()) return error("Route XML has no points", 422);
        Map<String, Object> rt = r.p("RouteID") == null ? null : st.find("sync_routes", r.p("RouteID"));
        if (rt != null && !same(rt.get("userId"), user.get("id"))) return error("Route " + r.p("RouteID") + " is not yours", 403);
        if (rt == null) {
            // One id space with the published routes, as the API's /viewin3d/route/{id} reads both.
            rt = obj("id", Math.max(st.nextId("sync_routes"), st.nextId("routes")), "userId", user.get("id"));
            st.list("sync_routes").add(rt);
        }
        long now = System.currentTimeMillis();
        rt.put("name", r.p("Name", ""));
        rt.put("description", r.p("Description", ""));
        rt.put("gpx", gpx);
        rt.put("isPublic", "1".equals(r.p("makepublic")));
        rt.put("lat", pts.get(0)[0]);
        rt.put("lon", pts.get(0)[1]);
        rt.put("lastModified", now);
        return Resp.xml("<SYNC><SERVERTIME>" + syncTime(now) + "</SERVERTIME><ROUTEID>" + rt.get("id") + "</ROUTEID></SYNC>");
    }

    private static Resp syncTrack(Req r, State st, Map<String, Object> user) {
        String gpx = r.p("TrackXML");
        List<double[]> pts = gpx == null ? List.of() : gpxPoints(gpx);
        if (pts.isEmpty()) return error("Track XML has no points", 422);
        Map<String, Object> t = r.p("TrackID") == null ? null : st.find("tracks", r.p("TrackID"));
        if (t != null && !same(t.get("userId"), user.get("id"))) return error("Track " + r.p("TrackID") + " is not yours", 403);
        if (t == null) {
            t = obj("id", st.nextId("tracks"), "userId", user.get("id"), "hasMedia", 0L);
            st.list("tracks").add(t);
        }
        Matcher nm = Pattern.compile("<name>(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</name>", Pattern.DOTALL).matcher(gpx);
        double dist = 0;
        List<Object> points = new ArrayList<>();
        for (int k = 0; k < pts.size(); k++) {
            if (k > 0) dist += Api.km(pts.get(k - 1)[0], pts.get(k - 1)[1], pts.get(k)[0], pts.get(k)[1]) * 1000;
            points.add(obj("lat", pts.get(k)[0], "lon", pts.get(k)[1]));
        }
        long now = System.currentTimeMillis();
        t.put("name", nm.find() ? nm.group(1) : "Track " + t.get("id"));
        t.put("isPublic", "1".equals(r.p("makepublic")));
        t.put("distance", Math.round(dist));
        t.put("startPoint", obj("latitude", pts.get(0)[0], "longitude", pts.get(0)[1]));
        t.put("categoryId", r.l("TrackCategory", 0));
        t.put("points", points);
        t.put("gpx", gpx);
        t.put("lastModified", now);
        return Resp.xml("<SYNC><SERVERTIME>" + syncTime(now) + "</SERVERTIME><TRACKID>" + t.get("id") + "</TRACKID></SYNC>");
    }

    // ---- buddy beacon ----

    private static Resp buddies(Req r, State st, Map<String, Object> user) {
        if (user == null) return notLoggedIn();
        long now = System.currentTimeMillis();
        String pin = r.p("shpin");
        if (pin != null && r.p("lat") != null) {
            // The sender's own beacon: stored under its user name and PIN (the app's encoded form)
            // so buddies can watch it. lat=0&long=0 only keeps the beacon alive: no position.
            String name = str(user.get("username"));
            Map<String, Object> me = null;
            for (Map<String, Object> b : st.list("buddies")) if (same(b.get("username"), name)) me = b;
            if (me == null) {
                me = obj("id", st.nextId("buddies"), "username", name);
                st.list("buddies").add(me);
            }
            me.put("pin", pin);
            if (r.d("lat", 0) != 0 || r.d("long", 0) != 0) {
                me.put("lat", r.d("lat", 0));
                me.put("long", r.d("long", 0));
                if (r.p("alt") != null) me.put("alt", r.d("alt", 0));
                if (r.p("hdg") != null) me.put("hdg", r.d("hdg", 0));
                if (r.p("spd") != null) me.put("spd", r.d("spd", 0));
                me.put("lastSeen", now - r.l("elap", 0) * 1000);
            }
        }
        StringBuilder b = new StringBuilder("<BUDDYLIST>");
        String[] trk = r.p("trk", "").split(",");
        int found = 0;
        for (int k = 0; k + 1 < trk.length; k += 2) {
            for (Map<String, Object> bb : st.list("buddies")) {
                if (!str(bb.get("username")).equalsIgnoreCase(trk[k]) || !str(bb.get("pin")).equals(trk[k + 1]) || bb.get("lat") == null) continue;
                found++;
                b.append("<BUDDY><REF>").append(x(bb.get("username"))).append("</REF><LAT>").append(num(bb.get("lat"))).append("</LAT><LONG>")
                        .append(num(bb.get("long"))).append("</LONG>");
                if (bb.get("alt") != null) b.append("<ALT>").append((long) num(bb.get("alt"))).append("</ALT>");
                if (bb.get("spd") != null) b.append("<SPD>").append(num(bb.get("spd"))).append("</SPD>");
                if (bb.get("hdg") != null) b.append("<HDG>").append((long) num(bb.get("hdg"))).append("</HDG>");
                b.append("<LASTSEEN>").append(Math.max(0, (now - (long) num(bb.get("lastSeen"))) / 1000)).append("</LASTSEEN></BUDDY>");
            }
        }
        if (found == 0 && trk.length >= 2) b.append("No buddy found for that name and PIN");
        return Resp.xml(b.append("</BUDDYLIST>").toString());
    }

    // ---- map download quote and the old in-app store page ----

    private static Resp mapStart(Req r, State st, Map<String, Object> user) {
        if (user == null) return notLoggedIn();
        Map<String, Object> layer = layer(st, r.p("layer"));
        if (layer == null || layer.get("tilePrice") == null) return error("No map for sale on layer " + r.p("layer", ""), 404);
        double w = Math.abs(r.d("right", 0) - r.d("left", 0)), h = Math.abs(r.d("top", 0) - r.d("bottom", 0));
        double tileSize = Math.max(1, num(layer.getOrDefault("saleTileSize", 10000L)));
        long tiles = Math.max(1, (long) (Math.ceil(w / tileSize) * Math.ceil(h / tileSize)));
        long price = tiles * (long) num(layer.get("tilePrice"));
        // CREDITLEFT: the balance after this download (the app adds the cost back to show today's).
        return Resp.xml("<MAPSTART><FILENAME>" + x("layer" + layer.get("layerID") + "_" + tiles + ".VRC") + "</FILENAME><FILESIZE>"
                + tiles * (long) num(layer.getOrDefault("avTileSizeBytes", 20000L)) + "</FILESIZE><PRICE>" + price + "</PRICE><CREDITUSE>" + price
                + "</CREDITUSE><CREDITLEFT>" + ((long) num(user.get("credits")) - price) + "</CREDITLEFT></MAPSTART>");
    }

    private static Resp inAppStore(Req r, State st, Map<String, Object> user) {
        // The page asked for, else the folder of the map country the app sends, else the home page;
        // page=folders: the folder folder_id, else a page listing the store's folders.
        Map<String, Object> page;
        if ("folders".equals(r.p("page"))) {
            page = r.p("folder_id") != null ? st.find("shop", r.p("folder_id")) : folderList(st);
        } else {
            page = st.find("shop", r.p("page", r.p("countryid", "0")));
            if (page == null && r.p("page") == null) page = st.find("shop", 0);
        }
        if (page == null) return error("No store page " + r.p("page", "") + " " + r.p("folder_id", ""), 404);
        StringBuilder b = new StringBuilder("<store cache_control=\"NOT_CACHEABLE\" title=\"").append(x(page.get("title"))).append("\"><groups>");
        b.append("<group title=\"").append(x(user == null ? "Log in to see your credits" : "Credits: " + (long) num(user.get("credits"))))
                .append("\"></group>");
        for (Object sec : list(page.get("sections"))) {
            b.append("<group title=\"").append(x(cast(sec).get("title"))).append("\">");
            for (Object row : list(cast(sec).get("rows"))) {
                Map<String, Object> prod = cast(cast(row).get("Product"));
                Map<String, Object> folder = cast(cast(row).get("Folder"));
                if (prod == null && folder == null) continue;
                b.append("<item><name><line>").append(x(prod != null ? prod.get("name") : folder.get("name"))).append("</line>");
                if (prod != null && cast(prod.get("price")) != null) b.append("<line>").append(x(cast(prod.get("price")).get("formatted"))).append("</line>");
                b.append("</name>");
                if (prod != null && prod.get("image") != null) b.append("<icon path=\"").append(x(prod.get("image"))).append("\"/>");
                if (folder != null) {
                    b.append("<action><link url=\"").append(x("ONLINESTORELINK" + r.base() + r.path + "?os=android&page=folders&folder_id="
                            + str(folder.get("pageId")))).append("\"/></action>");
                }
                b.append("</item>");
            }
            b.append("</group>");
        }
        return Resp.xml(b.append("</groups></store>").toString());
    }

    /** A store page with one row for each folder that the store's pages link to. */
    private static Map<String, Object> folderList(State st) {
        List<Object> rows = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Map<String, Object> pg : st.list("shop")) {
            for (Object sec : list(pg.get("sections"))) {
                for (Object row : list(cast(sec).get("rows"))) {
                    Map<String, Object> folder = cast(cast(row).get("Folder"));
                    if (folder != null && !seen.contains(str(folder.get("pageId")))) {
                        seen.add(str(folder.get("pageId")));
                        rows.add(row);
                    }
                }
            }
        }
        return obj("title", "Folders", "sections", List.of(obj("title", "Folders", "rows", rows)));
    }

    static String x(Object o) {
        String s = str(o);
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
