/*
 * Stand-in part: the JSON REST API that the app reaches at VRConfigure.getApiEndpoint() (Retrofit
 * services in cnv.network.api.*). Paths are absolute ("/oauth", "/routes", ...). Every answer is
 * computed from the request and the server's State; a bearer token issued by POST /oauth names
 * the user. Purchases are never made here: licence/code activation refuses.
 */
package stubserver;

import stubserver.Server.Req;
import stubserver.Server.Resp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import static stubserver.Json.obj;
import static stubserver.State.str;

final class Api {
    private static final long TOKEN_SECONDS = 3600;
    private static final int PAGE_SIZE = 10;

    private Api() {
    }

    static Resp handle(Req r, State st) {
        List<String> s = r.segs;
        String m = r.method;
        String p0 = s.isEmpty() ? "" : s.get(0);
        Map<String, Object> me = st.userForAuth(r.auth);
        int n = s.size();
        switch (p0) {
            case "oauth":
                return oauth(r, st);
            case "allow-access":
                return Resp.json(obj("allowAccess", !Boolean.FALSE.equals(st.settings().get("allowAccess"))));
            case "me":
                return me == null ? unauthorized() : Resp.json(userJson(st, me, me, true));
            case "oa-token":
                if (me == null) return unauthorized();
                return Resp.json(oaToken(me, true));
            case "user-prompts":
                if (n == 2 && "GET".equals(m)) return consentPrompt(r, st, me);
                if (me == null) return unauthorized();
                Map<String, Object> answers = map(me, "consentAnswers");
                for (Map.Entry<String, List<String>> e : r.multi.entrySet()) {
                    if (!e.getKey().equals("type")) answers.put(e.getKey(), e.getValue().get(e.getValue().size() - 1));
                }
                me.put("consentAnswered", r.p("type", "consent"));
                return Resp.empty(204);
            case "users":
                return users(r, st, me);
            case "my":
                return my(r, st, me);
            case "social-account-check":
                return Resp.json(obj("Flickr", r.p("flickrAccount") == null ? null : "ok",
                        "Twitter", r.p("twitterAccount") == null ? null : "ok"));
            case "routes":
                return routes(r, st, me);
            case "route-view": {
                Map<String, Object> route = st.find("routes", r.p("routeId"));
                if (route == null) return notFound("route");
                route.put("views", num(route.get("views")) + 1);
                return Resp.empty(204);
            }
            case "viewin3d": {
                Map<String, Object> item = flyoverItem(st, s);
                if (item == null) return notFound("item");
                boolean can = me != null && features(st, me).get("can3DView") == Boolean.TRUE;
                Object offer = null;
                for (Map<String, Object> sub : st.list("subscriptions")) if (offer == null && list(sub.get("features")).contains("can3DView")) offer = sub.get("name");
                return Resp.json(obj("can3DView", can,
                        "sceneUrl", can ? r.base() + "/flyover/" + s.get(1) + "/" + s.get(2) : null,
                        "menuText", "3D flyover", "shareText", str(item.get("name")),
                        "shopLink", can || offer == null ? null : r.base() + "/products/subscription/" + enc(str(offer)),
                        "shopMarketingText", can ? null : "Subscribe to fly over routes in 3D"));
            }
            case "flyover": {
                // The scene the flyover's web view opens: the item's name and its path, as text.
                Map<String, Object> item = flyoverItem(st, s);
                if (item == null) return Resp.html(404, "<p>No such route or track</p>");
                StringBuilder pts = new StringBuilder();
                for (Object p : list(item.get("points"))) pts.append(num(cast(p).get("lat"))).append(',').append(num(cast(p).get("lon"))).append(' ');
                if (pts.length() == 0 && item.get("gpx") != null) {
                    for (double[] p : OldService.gpxPoints(str(item.get("gpx")))) pts.append(p[0]).append(',').append(p[1]).append(' ');
                }
                return Resp.html(200, "<h1>3D flyover: " + OldService.x(item.get("name")) + "</h1><p id=\"path\">" + pts.toString().trim() + "</p>");
            }
            case "discover":
                return discover(r, st);
            case "groups":
                return groups(r, st);
            case "subcategories":
                return Resp.json(embedded("sub_categories", list(links(r, Json.parse(Json.write(st.list("sub_categories"))))), 1, st.list("sub_categories").size()));
            case "categories":
                return Resp.json(embedded("categories", st.list("track_categories"), 1, st.list("track_categories").size()));
            case "place-search": {
                String text = r.p("text", "").toLowerCase(Locale.ROOT);
                List<Map<String, Object>> hits = new ArrayList<>();
                for (Map<String, Object> pl : st.list("places")) {
                    if (!text.isEmpty() && str(pl.get("location")).toLowerCase(Locale.ROOT).contains(text)) hits.add(pl);
                }
                return Resp.json(embedded("place_search", hits, 1, hits.size()));
            }
            case "tracks":
                return tracks(r, st, me);
            case "track-media":
                return trackMedia(r, st, me);
            case "my-photos":
            case "report-photo":
                return photos(r, st, me);
            case "pois":
                return pois(r, st, me);
            case "saved-online-maps":
                return savedMaps(r, st, me);
            case "retain-saved-online-maps":
                return retain(r, st, me);
            case "my-maps":
                return myMaps(st, me);
            case "my-tiles": {
                if (me == null) return unauthorized();
                List<Object> tiles = new ArrayList<>();
                for (Map<String, Object> t : st.list("my_tiles")) {
                    if (same(t.get("userId"), me.get("id")) && (r.p("country") == null || same(t.get("countryId"), r.p("country")))
                            && (r.p("scale") == null || same(t.get("scale"), r.p("scale")))) {
                        tiles.add(obj("x", t.get("x"), "y", t.get("y"), "filesize", t.get("filesize")));
                    }
                }
                return Resp.json(obj("total_items", tiles.size(), "_embedded", obj("my_tiles", tiles)));
            }
            case "shop":
                return shop(r, st, me);
            case "paywall":
                return paywall(r, st, me);
            case "subscriptions": {
                // The offers of a country (all without one); type and appstore don't narrow this data.
                List<Object> subs = new ArrayList<>();
                for (Map<String, Object> sub : st.list("subscriptions")) {
                    if (r.p("country") == null || same(sub.get("countryId"), r.p("country"))) subs.add(subscriptionJson(r, st, sub, me));
                }
                return Resp.json(embedded("subscriptions", subs, 1, subs.size()));
            }
            case "experiments": {
                List<Object> items = new ArrayList<>();
                String handset = r.p("handsetId", "");
                for (Map<String, Object> e : st.list("experiments")) {
                    int groups = (int) Math.max(1, num(e.get("groups")));
                    int group = Math.floorMod((handset + e.get("experimentId")).hashCode(), groups);
                    List<?> names = (List<?>) e.get("groupNames");
                    items.add(obj("experimentId", e.get("experimentId"), "userTestGroup", group,
                            "userTestGroupName", names != null && group < names.size() ? names.get(group) : "group" + group));
                }
                return Resp.json(obj("_embedded", obj("experiments", items)));
            }
            case "feature-settings": {
                Map<String, Object> fs = map(st.settings(), "featureSettings");
                Map<String, Object> out = embedded("feature_settings", new ArrayList<>(), 1, 0);
                out.put("disableMapShop", Boolean.TRUE.equals(fs.get("disableMapShop")));
                out.put("disableSubscriptionPurchase", Boolean.TRUE.equals(fs.get("disableSubscriptionPurchase")));
                out.put("disabledFeatureMessage", fs.get("disabledFeatureMessage"));
                return Resp.json(out);
            }
            case "promo-panel": {
                List<Map<String, Object>> hits = new ArrayList<>();
                double minLat = r.d("minLat", -90), maxLat = r.d("maxLat", 90), minLng = r.d("minLng", -180), maxLng = r.d("maxLng", 180);
                for (Map<String, Object> pp : st.list("promo_panels")) {
                    double lat = num(pp.get("lat")), lng = num(pp.get("lng"));
                    if (lat >= minLat && lat <= maxLat && lng >= minLng && lng <= maxLng) hits.add(cast(links(r, Json.parse(Json.write(strip(pp, "lat", "lng"))))));
                }
                return Resp.json(embedded("promo_panel", hits, 1, hits.size()));
            }
            case "user-feed":
                return feed(r, st, me);
            case "notifications":
                return notificationSettings(r, st);
            case "app-token": {
                Map<String, Object> t = obj("token", r.p("token"), "appstore", r.p("appstore"), "handsetId", r.p("handsetId"), "locale", r.p("locale"));
                st.list("push_tokens").removeIf(x -> same(x.get("handsetId"), r.p("handsetId")));
                st.list("push_tokens").add(t);
                return Resp.json(t);
            }
            case "push-tracking":
                st.list("push_events").add(obj("vrTrackingId", r.p("vrTrackingId"), "token", r.p("token"), "action", r.p("action")));
                return Resp.empty(204);
            case "challenges":
                return challenges(r, st, me);
            case "challenge-page": {
                // The web page a challenge's details link to.
                Map<String, Object> c = st.find("challenges", n > 1 ? s.get(1) : null);
                if (c == null) return Resp.html(404, "<p>No such challenge</p>");
                return Resp.html(200, "<h1>" + OldService.x(c.get("name")) + "</h1><p>" + OldService.x(c.get("terms")) + "</p><p>"
                        + list(c.get("participants")).size() + " taking part</p>");
            }
            case "help":
                // The help page that the shop's credits row and the credit packs link to.
                if (n > 1 && s.get(1).equals("credits")) {
                    return Resp.html(200, "<h1>Credits</h1><p>Credits buy map tiles and routes.</p>"
                            + (me == null ? "" : "<p>You have " + (long) num(me.get("credits")) + " credits.</p>"));
                }
                return notFound(r.path);
            case "code-activation":
                return codeActivation(r, st);
            case "appsee":
                return Resp.json(obj("enabled", Boolean.TRUE.equals(st.settings().get("appsee"))));
            case "apple": {
                // Sign in with Apple is an outside service: its page refuses, and its redirect hands
                // the app's web client a callback without a token.
                if (n > 1 && s.get(1).equals("redirect")) {
                    Resp back = Resp.empty(302);
                    back.headers.put("Location", "/apple/auth?error=unavailable");
                    return back;
                }
                return Resp.html(200, "<p>Sign in with Apple is not available on this server.</p>"
                        + "<p><a href=\"/apple/auth?error=unavailable\">Back</a></p>");
            }
            case "rate":
                // The app store page that the rating prompt opens; no store here takes ratings.
                return Resp.html(200, "<p>No app store on this server: ratings are not taken here.</p>");
            case "app-tracking":
                st.list("app_tracking").add(new LinkedHashMap<>(r.params));
                return Resp.json(obj("success", true));
            default:
                return notFound(r.path);
        }
    }

    /** The route (published, else uploaded by sync) or track that /viewin3d/{kind}/{id} and /flyover/{kind}/{id} name. */
    private static Map<String, Object> flyoverItem(State st, List<String> s) {
        if (s.size() < 3) return null;
        if (s.get(1).equals("track")) return st.find("tracks", s.get(2));
        Map<String, Object> route = st.find("routes", s.get(2));
        return route != null ? route : st.find("sync_routes", s.get(2));
    }

    static String enc(String v) {
        return java.net.URLEncoder.encode(v, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ---- auth ----

    private static Resp oauth(Req r, State st) {
        Map<String, Object> b = r.json instanceof Map ? cast(r.json) : new LinkedHashMap<>(r.params);
        String clientId = str(b.get("client_id")), secret = str(b.get("client_secret"));
        boolean clientOk = false;
        for (Map<String, Object> c : st.list("clients")) {
            if (str(c.get("id")).equals(clientId) && str(c.get("secret")).equals(secret)) clientOk = true;
        }
        if (!clientOk) return oauthError(401, "invalid_client", "Unknown client or wrong client secret");
        String grant = str(b.get("grant_type"));
        Object userId = null;
        switch (grant) {
            case "password": {
                Map<String, Object> u = st.userByName(str(b.get("username")));
                if (!State.passwordMatches(u, str(b.get("password")))) {
                    return oauthError(401, "invalid_grant", "Invalid username or password");
                }
                userId = u.get("id");
                break;
            }
            case "client_credentials":
                break;
            case "refresh_token": {
                String uid = st.refreshTokens.remove(str(b.get("refresh_token")));
                if (uid == null) return oauthError(401, "invalid_grant", "Unknown refresh token");
                userId = uid.isEmpty() ? null : st.find("users", uid).get("id");
                break;
            }
            default:
                // Facebook, Google and Apple sign-in are outside services that are not rebuilt here.
                return oauthError(400, "unsupported_grant_type", "Grant type " + grant + " is not available");
        }
        String access = st.issueToken(userId, TOKEN_SECONDS);
        // Every grant here, client_credentials too, gets a refresh token; when there is no user,
        // it is stored under an empty user id. A usual OAuth 2 server gives no refresh token for
        // the client-credentials grant.
        String refresh = State.sha1(access + "refresh");
        st.refreshTokens.put(refresh, userId == null ? "" : str(userId));
        return Resp.json(obj("access_token", access, "token_type", "Bearer", "scope", str(b.get("scope")),
                "expires_in", TOKEN_SECONDS, "refresh_token", refresh));
    }

    private static Resp oauthError(int status, String error, String detail) {
        return Resp.json(status, obj("error", error, "error_description", detail, "title", error, "status", status, "detail", detail));
    }

    private static Resp unauthorized() {
        return Resp.json(401, obj("title", "Unauthorized", "status", 401, "detail", "Log in first"));
    }

    private static Resp notFound(String what) {
        return Resp.json(404, obj("title", "Not Found", "status", 404, "detail", "No " + what));
    }

    // ---- users ----

    static Map<String, Object> features(State st, Map<String, Object> user) {
        Map<String, Object> f = obj("moreTracksWithPhotos", false, "sendingBuddyBeacon", false, "saveOfflineMaps", false,
                "can3DView", false, "isPremiumUser", false, "skyline", false);
        for (Map<String, Object> ms : activeSubscriptions(st, user)) {
            Map<String, Object> sub = st.find("subscriptions", ms.get("subscriptionId"));
            if (sub == null) continue;
            f.put("isPremiumUser", true);
            for (Object feat : list(sub.get("features"))) f.put(str(feat), true);
        }
        return f;
    }

    static List<Map<String, Object>> activeSubscriptions(State st, Map<String, Object> user) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (user == null) return out;
        for (Map<String, Object> ms : st.list("my_subscriptions")) {
            if (same(ms.get("userId"), user.get("id")) && parseDate(str(ms.get("validTo"))) > System.currentTimeMillis()) out.add(ms);
        }
        return out;
    }

    private static Map<String, Object> userJson(State st, Map<String, Object> u, Map<String, Object> viewer, boolean full) {
        Map<String, Object> o = strip(u, "password", "passwordSha1", "devices", "trialsAllowed", "followers", "following", "credits", "consentAnswers", "consentAnswered",
                "buddyPin", "email", "units", "purchasedRoutes", "lastLogin", "retainedAreas", "buddyUpdateFrequency", "oaSessionToken");
        if (full) {
            o.put("email", u.get("email"));
            o.put("subscriptionFeatures", features(st, u));
            Map<String, Object> fs = map(st.settings(), "featureSettings");
            o.put("disableMapShop", Boolean.TRUE.equals(fs.get("disableMapShop")));
            o.put("disableSubscriptionPurchase", Boolean.TRUE.equals(fs.get("disableSubscriptionPurchase")));
            o.put("showConsentPanel", u.get("consentAnswered") == null ? 1 : 0);
            o.put("oaSessionToken", oaToken(u, false));
        }
        o.put("isFollowing", viewer != null && list(viewer.get("following")).stream().anyMatch(x -> same(x, u.get("id"))));
        return o;
    }

    private static Resp users(Req r, State st, Map<String, Object> me) {
        List<String> s = r.segs;
        if (s.size() == 1) {
            String text = r.p("text", "").toLowerCase(Locale.ROOT);
            List<Map<String, Object>> hits = new ArrayList<>();
            for (Map<String, Object> u : st.list("users")) {
                String name = (str(u.get("username")) + " " + str(u.get("firstName")) + " " + str(u.get("lastName"))).toLowerCase(Locale.ROOT);
                if (!text.isEmpty() && name.contains(text)) hits.add(userJson(st, u, me, false));
            }
            return Resp.json(page("users", hits, r));
        }
        Map<String, Object> u = st.find("users", s.get(1));
        if (u == null) return notFound("user");
        if (s.size() == 2) {
            if ("PUT".equals(r.method)) {
                if (me == null || !same(me.get("id"), u.get("id"))) return Resp.json(403, obj("title", "Forbidden", "status", 403));
                for (String k : new String[] {"firstName", "lastName", "profileDescription", "bannerTitle", "twitterAccount",
                        "picasaEmail", "flickrEmail", "privacy"}) {
                    if (r.p(k) != null) u.put(k, r.p(k));
                }
                if (r.p("personalisation") != null) u.put("personalisation", "true".equals(r.p("personalisation")) || "1".equals(r.p("personalisation")));
                if (r.p("picture") != null) u.put("picture", r.base() + "/img/user-" + u.get("id") + "-" + System.currentTimeMillis() + ".png");
                if (r.p("bannerImage") != null) u.put("bannerImage", r.base() + "/img/banner-" + u.get("id") + "-" + System.currentTimeMillis() + ".png");
                return Resp.json(userJson(st, u, me, true));
            }
            return Resp.json(userJson(st, u, me, me != null && same(me.get("id"), u.get("id"))));
        }
        switch (s.get(2)) {
            case "routes": {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> route : st.list("routes")) if (same(route.get("authorId"), u.get("id"))) out.add(routeJson(r, st, route, me, false));
                return Resp.json(page("routes", out, r));
            }
            case "tracks": {
                List<Map<String, Object>> out = new ArrayList<>();
                boolean own = me != null && same(me.get("id"), u.get("id"));
                for (Map<String, Object> t : st.list("tracks")) {
                    if (same(t.get("userId"), u.get("id")) && (own || Boolean.TRUE.equals(t.get("isPublic")))) out.add(trackInfo(r, st, t));
                }
                return Resp.json(page("tracks", out, r));
            }
            case "followers":
                return Resp.json(page("my_followers", people(st, u, "followers", me), r));
            case "following":
                return Resp.json(page("my_following", people(st, u, "following", me), r));
            default:
                return notFound(r.path);
        }
    }

    private static List<Map<String, Object>> people(State st, Map<String, Object> u, String key, Map<String, Object> viewer) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object id : list(u.get(key))) {
            Map<String, Object> o = st.find("users", id);
            if (o != null) out.add(userJson(st, o, viewer, false));
        }
        return out;
    }

    private static Resp my(Req r, State st, Map<String, Object> me) {
        if (me == null) return unauthorized();
        List<String> s = r.segs;
        String what = s.size() > 1 ? s.get(1) : "";
        if (what.equals("followers")) return Resp.json(page("my_followers", people(st, me, "followers", me), r));
        if (what.equals("following")) {
            if ("POST".equals(r.method)) {
                Map<String, Object> other = st.find("users", r.p("id"));
                if (other == null) return notFound("user");
                follow(me, other, true);
                return Resp.json(userJson(st, other, me, false));
            }
            if ("DELETE".equals(r.method) && s.size() > 2) {
                Map<String, Object> other = st.find("users", s.get(2));
                if (other == null) return notFound("user");
                follow(me, other, false);
                return Resp.empty(204);
            }
            return Resp.json(page("my_following", people(st, me, "following", me), r));
        }
        if (what.equals("tracks")) {
            if (s.size() > 2 && s.get(2).equals("routesfollowed")) {
                Map<String, Object> b = r.json instanceof Map ? cast(r.json) : new LinkedHashMap<>(r.params);
                st.list("routes_followed").add(obj("userId", me.get("id"), "routeId", b.get("routeId"), "trackId", b.get("trackId")));
                return Resp.empty(204);
            }
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> t : st.list("tracks")) if (same(t.get("userId"), me.get("id"))) out.add(trackInfo(r, st, t));
            return Resp.json(page("tracks", out, r));
        }
        if (what.equals("subscriptions")) {
            List<Object> mine = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Map<String, Object> ms : st.list("my_subscriptions")) {
                Map<String, Object> sub = st.find("subscriptions", ms.get("subscriptionId"));
                if (!same(ms.get("userId"), me.get("id")) || sub == null) continue;
                long to = parseDate(str(ms.get("validTo")));
                boolean expired = to <= now, renewable = Boolean.TRUE.equals(ms.get("isRenewable"));
                long days = expired ? 0 : (to - now + 86_399_999L) / 86_400_000L;
                mine.add(obj("id", (long) num(ms.get("id")), "type", sub.get("type"), "isRenewable", renewable, "expired", expired,
                        "showExpiryPrompt", !expired && !renewable && days <= 7, "isTrial", Boolean.TRUE.equals(ms.get("isTrial")),
                        "isInGracePeriod", Boolean.TRUE.equals(ms.get("isInGracePeriod")), "daysRemaining", days,
                        "validFrom", validRange(parseDate(str(ms.get("validFrom")))), "validTo", validRange(to),
                        "includedCountries", list(sub.get("includedCountries")), "_embedded", obj("subscription", subscriptionJson(r, st, sub, me))));
            }
            return Resp.json(embedded("my_subscriptions", mine, 1, mine.size()));
        }
        if (what.equals("routes") && s.size() > 2) {
            Map<String, Object> route = st.find("routes", s.get(2));
            if (route == null || !(same(route.get("authorId"), me.get("id")) || owns(st, me, route))) return notFound("route");
            return Resp.json(routeJson(r, st, route, me, true));
        }
        return notFound(r.path);
    }

    private static void follow(Map<String, Object> me, Map<String, Object> other, boolean on) {
        List<Object> following = listIn(me, "following"), followers = listIn(other, "followers");
        following.removeIf(x -> same(x, other.get("id")));
        followers.removeIf(x -> same(x, me.get("id")));
        if (on) {
            following.add(other.get("id"));
            followers.add(me.get("id"));
        }
    }

    private static Resp consentPrompt(Req r, State st, Map<String, Object> me) {
        Map<String, Object> prompt = map(st.settings(), "consentPrompt");
        long v = r.l("v", 0);
        if (num(prompt.get("version")) < v || (me != null && me.get("consentAnswered") != null)) {
            return Resp.json(obj());
        }
        return Resp.json(prompt);
    }

    // ---- routes ----

    static boolean owns(State st, Map<String, Object> me, Map<String, Object> route) {
        if (me == null) return false;
        if (num(route.get("price")) == 0) return true;
        return list(me.get("purchasedRoutes")).stream().anyMatch(x -> same(x, route.get("id")));
    }

    private static Map<String, Object> routeJson(Req r, State st, Map<String, Object> route, Map<String, Object> me, boolean points) {
        Map<String, Object> o = strip(route, "authorId", "categoryId", "difficultyId", "surfaceId", "points", "waypoints", "views");
        double sum = 0;
        int count = 0, reviews = 0;
        List<Object> revs = new ArrayList<>();
        for (Map<String, Object> rv : st.list("reviews")) {
            if (!same(rv.get("routeId"), route.get("id"))) continue;
            sum += num(rv.get("rating"));
            count++;
            if (!str(rv.get("review")).isEmpty()) reviews++;
            revs.add(reviewJson(st, rv));
        }
        o.put("rating", count == 0 ? 0 : Math.round(sum / count * 10) / 10.0);
        o.put("ratingCount", count);
        o.put("reviewCount", reviews);
        if (points) {
            o.put("points", route.get("points"));
            o.put("reviews", revs);
        }
        o.put("isOwned", owns(st, me, route));
        Map<String, Object> author = st.find("users", route.get("authorId"));
        Map<String, Object> cat = category(r, st, route.get("categoryId"));
        Map<String, Object> diff = st.find("difficulties", route.get("difficultyId"));
        o.put("_embedded", obj("author", author == null ? null : userJson(st, author, me, false), "category", cat,
                "difficulty", diff, "surface", st.find("surfaces", route.get("surfaceId"))));
        return o;
    }

    private static Map<String, Object> reviewJson(State st, Map<String, Object> rv) {
        Map<String, Object> u = st.find("users", rv.get("userId"));
        return obj("id", str(rv.get("id")), "rating", rv.get("rating"), "review", rv.get("review"),
                "author", u == null ? null : obj("user_id", u.get("id"), "user_firstname", u.get("firstName"),
                        "user_lastname", u.get("lastName"), "user_link", "/users/" + u.get("id"), "user_pic", u.get("picture")),
                "ratedDate", rv.get("ratedDate"));
    }

    private static Resp routes(Req r, State st, Map<String, Object> me) {
        List<String> s = r.segs;
        if (s.size() == 1) return searchRoutes(r, st, me);
        Map<String, Object> route = st.find("routes", s.get(1));
        if (route == null) return notFound("route");
        if (s.size() == 2) return Resp.json(routeJson(r, st, route, me, "true".equals(r.p("points"))));
        switch (s.get(2)) {
            case "rating":
                if ("POST".equals(r.method)) {
                    if (me == null) return unauthorized();
                    long rating = r.l("rating", -1);
                    if (rating < 1 || rating > 5) return Resp.json(422, obj("title", "Unprocessable", "status", 422, "detail", "rating must be 1 to 5"));
                    Map<String, Object> rv = null;
                    for (Map<String, Object> x : st.list("reviews")) {
                        if (same(x.get("routeId"), route.get("id")) && same(x.get("userId"), me.get("id"))) rv = x;
                    }
                    if (rv == null) {
                        rv = obj("id", st.nextId("reviews"), "routeId", route.get("id"), "userId", me.get("id"));
                        st.list("reviews").add(rv);
                    }
                    rv.put("rating", rating);
                    rv.put("review", r.p("review", ""));
                    rv.put("ratedDate", date(System.currentTimeMillis()));
                    return Resp.json(obj("id", str(rv.get("id")), "rating", rating, "review", rv.get("review")));
                } else {
                    List<Map<String, Object>> out = new ArrayList<>();
                    for (Map<String, Object> x : st.list("reviews")) if (same(x.get("routeId"), route.get("id"))) out.add(reviewJson(st, x));
                    return Resp.json(page("routes_rating", out, r));
                }
            case "myrating":
                if (me == null) return unauthorized();
                for (Map<String, Object> x : st.list("reviews")) {
                    if (same(x.get("routeId"), route.get("id")) && same(x.get("userId"), me.get("id"))) return Resp.json(reviewJson(st, x));
                }
                return notFound("rating");
            default:
                return notFound(r.path);
        }
    }

    private static Resp searchRoutes(Req r, State st, Map<String, Object> me) {
        String text = r.p("text", "").toLowerCase(Locale.ROOT);
        double lat = r.d("latitude", Double.NaN), lon = r.d("longitude", Double.NaN), radius = r.d("radius", 50);
        List<String> cats = ids(r.p("categories")), diffs = ids(r.p("difficulties")), excl = ids(r.p("exclude"));
        double minRating = r.d("rating", 0);
        double[] len = range(r.p("length"));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> route : st.list("routes")) {
            Map<String, Object> o = routeJson(r, st, route, me, false);
            String hay = (str(route.get("name")) + " " + str(route.get("shortDescription")) + " " + str(route.get("location"))).toLowerCase(Locale.ROOT);
            if (!text.isEmpty() && !hay.contains(text)) continue;
            if (!cats.isEmpty() && !cats.contains(str(route.get("categoryId")))) continue;
            if (!diffs.isEmpty() && !diffs.contains(str(route.get("difficultyId")))) continue;
            if (excl.contains(str(route.get("id")))) continue;
            if (num(o.get("rating")) < minRating) continue;
            if (len != null && (num(route.get("length")) < len[0] || num(route.get("length")) > len[1])) continue;
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                Map<String, Object> sp = cast(route.get("startPoint"));
                if (sp == null || km(lat, lon, num(sp.get("latitude")), num(sp.get("longitude"))) > radius) continue;
            }
            hits.add(o);
        }
        Map<String, Object> out = page("routes", hits, r);
        out.put("latitude", Double.isNaN(lat) ? 0 : lat);
        out.put("longitude", Double.isNaN(lon) ? 0 : lon);
        return Resp.json(out);
    }

    private static Resp discover(Req r, State st) {
        double lat = r.d("latitude", Double.NaN), lon = r.d("longitude", Double.NaN);
        List<String> cats = ids(r.p("categories"));
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Map<String, Object> g : st.list("groups")) {
            if (!cats.isEmpty() && g.get("categoryId") != null && !cats.contains(str(g.get("categoryId")))) continue;
            if (!Double.isNaN(lat) && g.get("center") != null) {
                Map<String, Object> c = cast(g.get("center"));
                if (km(lat, lon, num(c.get("latitude")), num(c.get("longitude"))) > num(g.getOrDefault("radiusKm", 200L))) continue;
            }
            groups.add(groupJson(st, g, r));
        }
        return Resp.json(page("discover", groups, r));
    }

    private static Map<String, Object> groupJson(State st, Map<String, Object> g, Req r) {
        String type = str(g.get("type"));
        String id = str(g.get("id"));
        Map<String, Object> links = obj("self", obj("href", "/groups/" + type + "/" + id),
                "routes", obj("href", "/groups/" + type + "/" + id + ("curated".equals(type) ? "/curated-routes" : "/routes")));
        Map<String, Object> inner;
        if ("curated".equals(type)) {
            Map<String, Object> author = st.find("users", g.get("authorId"));
            inner = obj("id", id, "_links", links, "image", g.get("image") != null ? g.get("image") : r.base() + "/img/group-" + id + ".png",
                    "name", g.get("name"), "_embedded", obj("author", author == null ? null : userJson(st, author, null, false)));
            return obj("type", "groups_curated", "_embedded", obj("groups_curated", inner));
        }
        inner = obj("id", id, "_links", links, "center", g.get("center"), "title", g.get("title"),
                "_embedded", obj("category", category(r, st, g.get("categoryId"))));
        return obj("type", "groups_recommended", "_embedded", obj("groups_recommended", inner));
    }

    private static Resp groups(Req r, State st) {
        List<String> s = r.segs;
        if (s.size() < 3) return notFound(r.path);
        Map<String, Object> g = null;
        for (Map<String, Object> x : st.list("groups")) if (same(x.get("type"), s.get(1)) && same(x.get("id"), s.get(2))) g = x;
        if (g == null) return notFound("group");
        List<Map<String, Object>> routes = new ArrayList<>();
        for (Object id : list(g.get("routeIds"))) {
            Map<String, Object> route = st.find("routes", id);
            if (route != null) routes.add(routeJson(r, st, route, st.userForAuth(r.auth), false));
        }
        if (s.size() == 3) {
            Map<String, Object> author = st.find("users", g.get("authorId"));
            return Resp.json(obj("id", str(g.get("id")), "name", g.get("name"), "image", g.get("image"), "numberOfRoutes", routes.size(),
                    "_embedded", obj("author", author == null ? null : userJson(st, author, null, false))));
        }
        if ("curated-routes".equals(s.get(3))) { // curated groups list route_info cards
            List<Map<String, Object>> cards = new ArrayList<>();
            for (Map<String, Object> route : routes) cards.add(obj("type", "route_info", "_embedded", obj("route_info", obj("id", route.get("id"), "route", route))));
            return Resp.json(page("curated_routes", cards, r));
        }
        return Resp.json(page("routes", routes, r));
    }

    // ---- tracks ----

    private static Map<String, Object> trackInfo(Req r, State st, Map<String, Object> t) {
        Map<String, Object> o = strip(t, "userId", "categoryId", "points");
        o.put("distance", num(t.get("distance")) / 1000); // the app's track summary reads km
        int photos = list(t.get("photos")).size();
        o.put("media", obj("PicasaCount", 0, "FlickrCount", 0, "TwitterCount", 0, "UserPhotosCount", photos, "TotalCount", photos));
        Map<String, Object> u = st.find("users", t.get("userId"));
        o.put("_embedded", obj("author", u == null ? null : userJson(st, u, null, false), "category", category(r, st, t.get("categoryId"))));
        return o;
    }

    private static Resp tracks(Req r, State st, Map<String, Object> me) {
        List<String> s = r.segs;
        if ("POST".equals(r.method) && s.size() == 1) {
            if (me == null) return unauthorized();
            Map<String, Object> t = st.find("tracks", r.p("id"));
            if (t == null) return notFound("track");
            if (!same(t.get("userId"), me.get("id"))) return Resp.json(403, obj("title", "Forbidden", "status", 403));
            t.put("isPublic", "1".equals(r.p("public")) || "true".equals(r.p("public")));
            return Resp.json(trackModel(t, false));
        }
        if (s.size() < 2) return notFound(r.path);
        Map<String, Object> t = st.find("tracks", s.get(1));
        boolean own = t != null && me != null && same(t.get("userId"), me.get("id"));
        if (t == null || !(own || Boolean.TRUE.equals(t.get("isPublic")))) return notFound("track");
        return Resp.json(trackModel(t, "true".equals(r.p("points"))));
    }

    private static Map<String, Object> trackModel(Map<String, Object> t, boolean points) {
        return obj("id", str(t.get("id")), "name", t.get("name"), "isPublic", t.get("isPublic"),
                "points", points ? obj("segments", List.of(obj("points", t.get("points") == null ? List.of() : t.get("points")))) : null);
    }

    private static Resp trackMedia(Req r, State st, Map<String, Object> me) {
        List<String> s = r.segs;
        String trackId = s.size() > 1 ? s.get(1) : r.p("trackId");
        Map<String, Object> t = st.find("tracks", trackId);
        if (t == null) return notFound("track");
        List<Object> photos = listIn(t, "photos");
        boolean own = me != null && same(t.get("userId"), me.get("id"));
        if ("GET".equals(r.method)) {
            if (!own && !Boolean.TRUE.equals(t.get("isPublic"))) return notFound("track");
            return Resp.json(obj("TrackId", str(trackId), "TotalCount", photos.size(), "TwitterCount", 0, "FlickrCount", 0,
                    "PicasaCount", 0, "UserMedia", obj("UserPhotos", photos)));
        }
        if (me == null) return unauthorized();
        if (!own) return Resp.json(403, obj("title", "Forbidden", "status", 403));
        if ("POST".equals(r.method)) {
            List<String> gone = ids(r.p("deletedIds"));
            photos.removeIf(x -> gone.contains(str(cast(x).get("id"))));
            t.put("hasMedia", photos.isEmpty() ? 0 : 1);
            return Resp.json(obj("type", r.p("type"), "deletedIds", String.join(",", gone), "trackId", str(trackId)));
        }
        Map<String, Object> ph = null;
        for (Object o : photos) if (r.p("uuid") != null && same(cast(o).get("uuid"), r.p("uuid"))) ph = cast(o);
        if (ph == null) {
            long id = 1;
            for (Map<String, Object> tr : st.list("tracks")) for (Object o : list(tr.get("photos"))) id = Math.max(id, (long) num(cast(o).get("id")) + 1);
            ph = obj("id", str(id), "uuid", r.p("uuid"), "latitude", 0, "longitude", 0, "width", 1024, "height", 768);
            photos.add(ph);
        }
        if (r.p("title") != null) ph.put("title", r.p("title"));
        if (r.p("comment") != null) ph.put("description", r.p("comment"));
        if (r.p("timeTaken") != null) ph.put("timeTaken", obj("date", r.p("timeTaken"), "timezone_type", "3", "timezone", "UTC"));
        ph.put("featured", r.l("featured", 0));
        ph.put("main", r.l("main", 0));
        if (r.p("photo") != null) {
            ph.put("photo", r.base() + "/img/photo-" + ph.get("id") + ".png");
            ph.put("Icon", r.base() + "/img/photo-" + ph.get("id") + "-small.png");
        }
        t.put("hasMedia", 1);
        return Resp.json(obj("Photo", ph));
    }

    private static Resp photos(Req r, State st, Map<String, Object> me) {
        if (me == null) return unauthorized();
        if (r.segs.get(0).equals("report-photo")) {
            st.list("photo_reports").add(obj("userId", me.get("id"), "photoId", r.p("photoId"), "comment", r.p("comment")));
            return Resp.empty(204);
        }
        String photoId = r.segs.size() > 1 ? r.segs.get(1) : "";
        for (Map<String, Object> t : st.list("tracks")) {
            if (!same(t.get("userId"), me.get("id"))) continue;
            for (Object o : listIn(t, "photos")) {
                Map<String, Object> ph = cast(o);
                if (!same(ph.get("id"), photoId)) continue;
                if ("DELETE".equals(r.method)) {
                    listIn(t, "photos").remove(o);
                    t.put("hasMedia", listIn(t, "photos").isEmpty() ? 0 : 1);
                    return Resp.empty(204);
                }
                if (r.p("comment") != null) ph.put("description", r.p("comment"));
                if (r.p("timeTaken") != null) ph.put("timeTaken", obj("date", r.p("timeTaken"), "timezone_type", "3", "timezone", "UTC"));
                if (r.p("photo") != null) ph.put("photo", r.base() + "/img/photo-" + photoId + "-" + System.currentTimeMillis() + ".png");
                return Resp.json(ph);
            }
        }
        return notFound("photo");
    }

    // ---- POIs and saved online map regions (synced per user) ----

    private static Resp pois(Req r, State st, Map<String, Object> me) {
        if (me == null) return unauthorized();
        List<Map<String, Object>> all = st.list("pois");
        String method = r.method;
        if ("GET".equals(method)) {
            List<Object> mine = new ArrayList<>(), deleted = new ArrayList<>();
            for (Map<String, Object> p : all) if (same(p.get("userId"), me.get("id"))) mine.add(strip(p, "userId"));
            for (Map<String, Object> d : st.list("deleted_pois")) if (same(d.get("userId"), me.get("id"))) deleted.add(d.get("id"));
            return Resp.json(obj("pois", mine, "deleted", deleted));
        }
        if ("DELETE".equals(method)) {
            List<Map<String, Object>> gone = new ArrayList<>();
            for (Map<String, Object> p : all) {
                if (same(p.get("userId"), me.get("id")) && (r.segs.size() == 1 || same(p.get("id"), r.segs.get(1)))) gone.add(p);
            }
            if (gone.isEmpty() && r.segs.size() > 1) return notFound("poi");
            for (Map<String, Object> p : gone) {
                all.remove(p);
                st.list("deleted_pois").add(obj("id", p.get("id"), "userId", me.get("id")));
            }
            return Resp.json(true);
        }
        Map<String, Object> body = r.json instanceof Map ? cast(cast(r.json).get("poi")) : null;
        if (body == null || body.get("location") == null) {
            return Resp.json(422, obj("title", "Unprocessable", "status", 422, "detail", "poi with a location expected"));
        }
        Map<String, Object> p;
        if ("POST".equals(method)) {
            p = obj("id", st.nextId("pois"), "userId", me.get("id"), "versionNumber", 0L);
            all.add(p);
        } else {
            p = r.segs.size() > 1 ? st.find("pois", r.segs.get(1)) : null;
            if (p == null || !same(p.get("userId"), me.get("id"))) return notFound("poi");
        }
        for (String k : new String[] {"location", "name", "icon", "description", "visibleOnMap", "metadata"}) {
            if (body.containsKey(k)) p.put(k, body.get(k));
        }
        p.put("versionNumber", num(p.get("versionNumber")) + 1);
        p.put("modifiedTime", System.currentTimeMillis() / 1000.0);
        return Resp.json(strip(p, "userId"));
    }

    private static Map<String, Object> findArea(State st, Object id) {
        for (Map<String, Object> a : st.list("saved_online_maps")) if (same(a.get("area_id"), id)) return a;
        return null;
    }

    private static Resp savedMaps(Req r, State st, Map<String, Object> me) {
        if (me == null) return unauthorized();
        List<Map<String, Object>> all = st.list("saved_online_maps");
        String id = r.segs.size() > 1 ? r.segs.get(1) : null;
        Map<String, Object> a = id == null ? null : findArea(st, id);
        if (a != null && !same(a.get("userId"), me.get("id"))) a = null;
        switch (r.method) {
            case "GET":
                if (id != null) return a == null ? notFound("saved map") : Resp.json(strip(a, "userId"));
                List<Object> mine = new ArrayList<>(), deleted = new ArrayList<>();
                for (Map<String, Object> x : all) if (same(x.get("userId"), me.get("id"))) mine.add(strip(x, "userId"));
                for (Map<String, Object> d : st.list("deleted_saved_online_maps")) if (same(d.get("userId"), me.get("id"))) deleted.add(d.get("area_id"));
                return Resp.json(obj("saved_online_maps", mine, "deleted", deleted));
            case "DELETE":
                if (a == null) return notFound("saved map");
                all.remove(a);
                st.list("deleted_saved_online_maps").add(obj("area_id", a.get("area_id"), "userId", me.get("id")));
                return Resp.json(true);
            default: {
                if (!(r.json instanceof Map)) return Resp.json(422, obj("title", "Unprocessable", "status", 422, "detail", "JSON body expected"));
                Map<String, Object> b = cast(r.json);
                if ("POST".equals(r.method)) {
                    long next = 1;
                    for (Map<String, Object> x : all) next = Math.max(next, (long) num(x.get("area_id")) + 1);
                    a = obj("area_id", next, "userId", me.get("id"), "version_number", 0L);
                    all.add(a);
                } else if (a == null) {
                    return notFound("saved map");
                }
                for (String k : new String[] {"name", "map_layer_id", "min_zoom", "max_zoom", "area_tiles", "bounds"}) {
                    if (b.containsKey(k)) a.put(k, b.get(k));
                }
                a.put("version_number", num(a.get("version_number")) + 1);
                a.put("modified_time", System.currentTimeMillis() / 1000.0);
                return Resp.json(strip(a, "userId"));
            }
        }
    }

    private static Resp retain(Req r, State st, Map<String, Object> me) {
        if (me == null) return unauthorized();
        List<Object> retained = listIn(me, "retainedAreas");
        if ("POST".equals(r.method)) {
            List<Object> ok = new ArrayList<>();
            Object areas = r.p("areas") == null ? List.of() : Json.parse(r.p("areas"));
            for (Object o : list(areas)) {
                Object id = o instanceof Map ? cast(o).get("area_id") : o;
                Map<String, Object> a = findArea(st, id);
                if (a != null && same(a.get("userId"), me.get("id"))) {
                    retained.removeIf(x -> same(x, id));
                    retained.add(a.get("area_id"));
                    ok.add(a.get("area_id"));
                }
            }
            return Resp.json(obj("success", ok));
        }
        List<Object> items = new ArrayList<>();
        for (Object id : retained) items.add(obj("area_id", id));
        return Resp.json(obj("_embedded", obj("retain_saved_online_maps", items)));
    }

    // ---- maps, shop, subscriptions ----

    private static Resp myMaps(State st, Map<String, Object> me) {
        if (me == null) return unauthorized();
        List<Object> cats = new ArrayList<>();
        for (Map<String, Object> c : st.list("my_maps")) if (same(c.get("userId"), me.get("id"))) cats.add(strip(c, "userId"));
        return Resp.json(obj("total_items", cats.size(), "_embedded", obj("my_maps", cats)));
    }

    private static Map<String, Object> credits(Req r, Map<String, Object> me) {
        String help = r.base() + "/help/credits";
        if (me == null) return obj("text", "Log in to see your credits", "helpText", "Credits buy map tiles and routes", "helpLink", help);
        return obj("text", "You have " + (long) num(me.get("credits")) + " credits", "helpText", "Credits buy map tiles and routes", "helpLink", help);
    }

    @SuppressWarnings("unchecked")
    private static Resp shop(Req r, State st, Map<String, Object> me) {
        List<String> s = r.segs;
        Map<String, Object> page;
        if (s.size() > 2 && s.get(1).equals("folder")) {
            page = st.find("shop", s.get(2));
            if (page == null) return notFound("shop folder");
        } else if (s.size() > 1 && s.get(1).equals("credits")) {
            page = st.find("shop", "credits");
        } else if (r.p("search") != null) {
            String q = r.p("search").toLowerCase(Locale.ROOT);
            List<Object> rows = new ArrayList<>();
            Set<String> seen = new HashSet<>(); // a product shows on several pages: one hit each
            for (Map<String, Object> f : st.list("shop")) {
                for (Object sec : list(f.get("sections"))) {
                    for (Object row : list(cast(sec).get("rows"))) {
                        Map<String, Object> prod = cast(cast(row).get("Product"));
                        if (prod != null && str(prod.get("name")).toLowerCase(Locale.ROOT).contains(q) && seen.add(str(prod.get("id")))) rows.add(row);
                    }
                }
            }
            if (rows.isEmpty()) rows.add(obj("Message", obj("text", "Nothing found for \"" + r.p("search") + "\"")));
            page = obj("id", -1L, "title", "Search", "sections", List.of(obj("title", "Results", "rows", rows)));
        } else {
            page = st.find("shop", 0);
        }
        if (page == null) return notFound("shop page");
        // Copy so that "owned" reflects this user only.
        Map<String, Object> copy = cast(Json.parse(Json.write(page)));
        for (Object sec : list(copy.get("sections"))) {
            for (Object row : list(cast(sec).get("rows"))) {
                Map<String, Object> prod = cast(cast(row).get("Product"));
                if (prod != null) prod.put("owned", ownsMap(st, me, str(prod.get("mapRegistryId"))));
            }
        }
        Object id = copy.remove("id");
        copy.put("pageId", id instanceof Number ? id : -2L);
        copy.put("userCredits", credits(r, me));
        links(r, copy);
        return Resp.json(obj("ShopPage", copy));
    }

    static boolean ownsMap(State st, Map<String, Object> me, String registryId) {
        if (me == null || registryId.isEmpty()) return false;
        for (Map<String, Object> c : st.list("my_maps")) {
            if (!same(c.get("userId"), me.get("id"))) continue;
            for (Object mp : list(c.get("maps"))) if (same(cast(mp).get("registryId"), registryId)) return true;
        }
        return false;
    }

    private static Resp paywall(Req r, State st, Map<String, Object> me) {
        List<String> s = r.segs;
        List<Map<String, Object>> subs = new ArrayList<>(st.list("subscriptions"));
        if (s.size() > 2) {
            String key = s.get(2);
            subs.removeIf(x -> !(same(x.get("id"), key) || same(x.get("name"), key) || same(x.get("mapLayerId"), key)
                    || (s.get(1).equals("map") && list(x.get("mapIds")).stream().anyMatch(y -> same(y, key)))));
            if (subs.isEmpty()) return notFound("subscription");
        }
        boolean no3d = "true".equals(r.p("no3dFlyover")), noSky = "true".equals(r.p("noSkyline"));
        List<Object> products = new ArrayList<>();
        List<Map<String, Object>> active = activeSubscriptions(st, me);
        for (Map<String, Object> sub : subs) {
            List<Object> feats = list(sub.get("features"));
            if ((no3d && feats.contains("can3DView") && feats.size() == 1) || (noSky && feats.contains("skyline") && feats.size() == 1)) continue;
            boolean owned = active.stream().anyMatch(x -> same(x.get("subscriptionId"), sub.get("id")));
            products.add(obj("id", str(sub.get("id")), "type", "subscription", "price", sub.get("price"),
                    "buttonText", owned ? "Owned" : sub.get("buyButtonText"), "highlighted", Boolean.TRUE.equals(sub.get("highlighted")),
                    "buttonAction", obj("type", "appstorePurchase", "countryId", num(sub.get("countryId")),
                            "appstorePurchase", obj("productId", str(sub.get("id")), "appstoreProductId", sub.get("appstoreProductId"),
                                    "countryId", num(sub.get("countryId")), "isAppstoreTrial", false))));
        }
        String start = r.p("startPanel", "cover");
        // The cover panel, then the data's panels with their images on this server.
        List<Object> panels = new ArrayList<>(List.of(obj("coverPanel", obj("panelId", 1, "title", "Premium", "subTitle", "Start at " + start,
                "bodyText", obj("string", products.size() + " option(s)")))));
        panels.addAll(list(links(r, Json.parse(Json.write(st.list("paywall_panels"))))));
        Map<String, Object> pw = obj("id", s.size() > 2 ? (long) num(subs.get(0).get("id")) : 0L, "title", "Go premium", "type", s.size() > 1 ? s.get(1) : "default",
                "countryId", subs.isEmpty() ? 0 : num(subs.get(0).get("countryId")),
                "panels", panels,
                "products", products,
                "paywallFooter", obj("beforeTermsText", "", "subscriptionTermsTitle", "Terms", "subscriptionTermsText", "Renews until cancelled"));
        return Resp.json(obj("paywall", pw));
    }

    /** A SubscriptionModel: the offer's own fields, its country, and what this user may do with it. */
    private static Map<String, Object> subscriptionJson(Req r, State st, Map<String, Object> sub, Map<String, Object> me) {
        Map<String, Object> o = strip(sub, "countryId", "includedCountries");
        Object cid = sub.get("countryId");
        Map<String, Object> c = st.find("countries", cid);
        boolean owned = activeSubscriptions(st, me).stream().anyMatch(x -> same(x.get("subscriptionId"), sub.get("id")));
        boolean trial = Boolean.TRUE.equals(sub.get("isTrial"));
        o.put("id", str(sub.get("id")));
        o.put("mapLayerId", (long) num(sub.get("mapLayerId")));
        o.put("listName", sub.get("name"));
        o.put("previewUrl", r.base() + "/img/sub-" + sub.get("id") + ".png");
        o.put("coverageUrl", r.base() + "/img/coverage-" + sub.get("id") + ".png");
        o.put("country", obj("countryId", (long) num(cid), "countryCode", c == null ? null : c.get("code"),
                "countryImage", r.base() + "/img/country-" + cid + ".png", "countryName", c == null ? "All countries" : c.get("name"),
                "marketingText", c == null ? null : c.get("description"),
                "supplier", obj("image", obj("image", r.base() + "/img/supplier-" + cid + ".png"))));
        o.put("owned", owned);
        o.put("isTrial", trial);
        o.put("isAppstoreTrial", false);
        o.put("canPurchase", trial ? OldService.trialAllowed(st, me, sub) : !owned);
        o.put("canPurchaseWithCredits", false);
        return o;
    }

    private static Map<String, Object> validRange(long ms) {
        return obj("date", date(ms).get("date"), "timezoneType", 3, "timezone", "UTC");
    }

    // ---- feed, notifications, challenges, activation ----

    private static Resp feed(Req r, State st, Map<String, Object> me) {
        String start = r.p("feedStart");
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> f : st.list("feed")) {
            if (f.get("userId") != null && (me == null || !same(f.get("userId"), me.get("id")))) continue;
            if (start != null && str(f.get("cardDate")).compareTo(start) >= 0) continue;
            Map<String, Object> card = cast(links(r, Json.parse(Json.write(strip(f, "userId")))));
            followed(card, me);
            items.add(card);
        }
        boolean meta = "true".equals(r.p("metaOnly"));
        return Resp.json(obj("feedMetadata", obj("totalCards", items.size(), "feedCards", items.size(), "showNewContentDot", !items.isEmpty(), "page", 1),
                "items", meta ? List.of() : items));
    }

    private static Resp notificationSettings(Req r, State st) {
        String handset = r.p("handsetId", "");
        Map<String, Object> mine = map(map(st.settings(), "notificationValues"), handset);
        if ("POST".equals(r.method)) {
            for (Map.Entry<String, String> e : r.params.entrySet()) if (!e.getKey().equals("handsetId")) mine.put(e.getKey(), "true".equals(e.getValue()));
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map<String, Object> n : st.list("notifications")) {
                String k = str(n.get("key"));
                out.put(k, String.valueOf(mine.containsKey(k) ? mine.get(k) : n.get("value")));
            }
            return Resp.json(out);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> n : st.list("notifications")) {
            Map<String, Object> o = new LinkedHashMap<>(n);
            if (mine.containsKey(str(n.get("key")))) o.put("value", mine.get(str(n.get("key"))));
            out.add(o);
        }
        return Resp.json(embedded("notifications", out, 1, out.size()));
    }

    private static Resp challenges(Req r, State st, Map<String, Object> me) {
        if ("POST".equals(r.method)) {
            if (me == null) return unauthorized();
            Map<String, Object> c = st.find("challenges", r.p("challenge_id"));
            if (c == null) return notFound("challenge");
            List<Object> parts = listIn(c, "participants");
            if (parts.stream().noneMatch(x -> same(x, me.get("id")))) parts.add(me.get("id"));
            return Resp.empty(204);
        }
        boolean miles = "miles".equalsIgnoreCase(r.p("units", "")) || "imperial".equalsIgnoreCase(r.p("units", ""));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : st.list("challenges")) {
            Map<String, Object> o = cast(links(r, Json.parse(Json.write(strip(c, "participants", "goalKm")))));
            List<Object> parts = list(c.get("participants"));
            o.put("totalParticipants", parts.size());
            if (me != null && parts.stream().anyMatch(x -> same(x, me.get("id")))) {
                double done = 0, goal = num(c.get("goalKm"));
                for (Map<String, Object> t : st.list("tracks")) if (same(t.get("userId"), me.get("id"))) done += num(t.get("distance")) / 1000.0;
                double f = miles ? 0.621371 : 1;
                String u = miles ? " mi" : " km";
                o.put("userProgress", obj("id", me.get("id"), "name", me.get("username"), "userPic", me.get("picture"),
                        "distanceComplete", String.format(Locale.ROOT, "%.1f%s", done * f, u),
                        "distanceToGo", String.format(Locale.ROOT, "%.1f%s", Math.max(0, goal - done) * f, u),
                        "percentageComplete", goal <= 0 ? 100 : (int) Math.min(100, done * 100 / goal),
                        "position", 1 + parts.indexOf(parts.stream().filter(x -> same(x, me.get("id"))).findFirst().get()),
                        "positionChange", 0, "processingNewSignup", 0));
            }
            out.add(o);
        }
        return Resp.json(embedded("challenges", out, 1, out.size()));
    }

    private static Resp codeActivation(Req r, State st) {
        // Stands in for a licence/activation server: it never grants anything.
        if ("POST".equals(r.method)) {
            return Resp.json(obj("instruction", obj("action", "error", "text", "This code can't be activated.", "screen", null,
                    "deeplink", null, "selected_layer", null, "layer_id", null)));
        }
        // The app shows a refused code for an HTTP 422 answer.
        return Resp.json(422, obj("title", "Unprocessable Entity", "status", 422, "detail", "Unknown activation code " + r.p("code", "")));
    }

    // ---- helpers ----

    /** Data links and images given as paths ("/img/...", "/products/...") made absolute on this server. */
    static Object links(Req r, Object v) {
        if (v instanceof Map) {
            for (Map.Entry<String, Object> e : cast(v).entrySet()) {
                if (e.getValue() instanceof String && ((String) e.getValue()).startsWith("/")) e.setValue(r.base() + e.getValue());
                else links(r, e.getValue());
            }
        } else if (v instanceof List) {
            for (Object o : list(v)) links(r, o);
        }
        return v;
    }

    /** A route category with its icon's address on this server. */
    private static Map<String, Object> category(Req r, State st, Object id) {
        Map<String, Object> c = st.find("sub_categories", id);
        return c == null ? null : cast(links(r, Json.parse(Json.write(c))));
    }

    /** Follow buttons in a feed card show whether the viewer follows that profile now. */
    private static void followed(Object v, Map<String, Object> me) {
        if (v instanceof Map) {
            Map<String, Object> m = cast(v);
            Map<String, Object> fa = cast(m.get("FollowAction"));
            if (fa != null) fa.put("isFollowed", me != null && list(me.get("following")).stream().anyMatch(x -> same(x, fa.get("followProfile"))));
            for (Object o : m.values()) followed(o, me);
        } else if (v instanceof List) {
            for (Object o : list(v)) followed(o, me);
        }
    }

    /**
     * The user's partner hand-over token, kept in the state as the user's "oaSessionToken": made
     * when the user has none or when a fresh one is asked for (/oa-token), valid for an hour.
     */
    private static Map<String, Object> oaToken(Map<String, Object> u, boolean fresh) {
        Map<String, Object> t = cast(u.get("oaSessionToken"));
        if (t == null || fresh) {
            t = obj("token", State.sha1("oa" + u.get("id") + System.nanoTime()), "expiry", date(System.currentTimeMillis() + 3600_000L));
            u.put("oaSessionToken", t);
        }
        return t;
    }

    static Map<String, Object> embedded(String key, List<?> items, int page, int total) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("_embedded", obj(key, items));
        o.put("total_items", total);
        o.put("page", page);
        o.put("page_count", total == 0 ? 0 : 1);
        o.put("page_size", Math.max(total, PAGE_SIZE));
        return o;
    }

    private static Map<String, Object> page(String key, List<? extends Map<String, Object>> items, Req r) {
        int size = (int) Math.max(1, r.l("pageSize", PAGE_SIZE));
        int page = (int) Math.max(1, r.l("page", 1));
        int from = Math.min(items.size(), (page - 1) * size), to = Math.min(items.size(), from + size);
        List<Map<String, Object>> slice = new ArrayList<>();
        for (Map<String, Object> it : items.subList(from, to)) {
            Map<String, Object> c = new LinkedHashMap<>(it);
            c.put("page", page);
            slice.add(c);
        }
        Map<String, Object> o = new LinkedHashMap<>();
        int pages = (items.size() + size - 1) / size;
        String self = r.path + "?page=";
        o.put("_links", obj("self", obj("href", self + page), "first", obj("href", self + 1), "last", obj("href", self + Math.max(1, pages)),
                "next", page < pages ? obj("href", self + (page + 1)) : null));
        o.put("_embedded", obj(key, slice));
        o.put("total_items", items.size());
        o.put("page", page);
        o.put("page_count", pages);
        o.put("page_size", size);
        return o;
    }

    static Map<String, Object> date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.000000", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return obj("date", f.format(new Date(ms)), "timezone_type", 3, "timezone", "UTC");
    }

    static long parseDate(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** "[1,2]" (the app's Gson list) or "1,2" -> ["1","2"]. */
    private static List<String> ids(String v) {
        List<String> out = new ArrayList<>();
        if (v == null) return out;
        for (String x : v.replace("[", "").replace("]", "").replace("\"", "").split(",")) if (!x.trim().isEmpty()) out.add(x.trim());
        return out;
    }

    private static double[] range(String v) {
        List<String> p = ids(v == null ? null : v.replace("-", ","));
        if (p.size() != 2) return null;
        try {
            return new double[] {Double.parseDouble(p.get(0)), Double.parseDouble(p.get(1))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) return false;
        String x = String.valueOf(a), y = String.valueOf(b);
        if (x.equals(y)) return true;
        try {
            return Double.parseDouble(x) == Double.parseDouble(y);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return Double.parseDouble(String.valueOf(o)); } catch (Exception e) { return 0; }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> listIn(Map<String, Object> m, String key) {
        if (!(m.get(key) instanceof List)) m.put(key, new ArrayList<>());
        return (List<Object>) m.get(key);
    }

    static Map<String, Object> map(Map<String, Object> m, String key) {
        if (!(m.get(key) instanceof Map)) m.put(key, new LinkedHashMap<String, Object>());
        return cast(m.get(key));
    }

    static Map<String, Object> strip(Map<String, Object> m, String... keys) {
        Map<String, Object> o = new LinkedHashMap<>(m);
        for (String k : keys) o.remove(k);
        return o;
    }
}
