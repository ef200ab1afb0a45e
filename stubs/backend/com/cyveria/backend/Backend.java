/*
 * Stand-in for the vendor's backend of the Cyveria SDK: in memory, for runs and tests.
 * The apps, users and records, and one method per endpoint. Not thread-safe: BackendServer calls it
 * from one synchronized handler.
 */
package com.cyveria.backend;

import static com.cyveria.backend.Json.*;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Backend {

    /** The endpoint names: the path part after /sdk/v2_0/, and "RI" for the init call. */
    static final Set<String> ENDPOINTS = Set.of("RI", "checkforattribution", "register", "setclickid",
            "saveconversionevent", "getcampaign", "campaignterms", "setreferrercode", "updateappuserinfo",
            "debugregister", "recordappuserstats", "recordsocialactions", "recordimpressionsclicks", "setcustomurl",
            "getuserbalance", "getusercoupons", "getuserrewards", "getcouponpools", "redeemrewards",
            "recorddevprofile", "getfriendslist", "recordproductshares", "recordproductattribution", "submiturl",
            "getallurl");

    /** Endpoints answered without a known user key. */
    private static final Set<String> KEYLESS = Set.of("RI", "checkforattribution", "register", "getallurl");

    /** Display fields of a campaign that the file may leave out. */
    private static final Map<String, Object> CAMPAIGN_DEFAULTS = obj(
            "campaignImage", "No-Image.png", "resourcepath", "https://cdn.cyveria.example",
            "offerTitleColor", "#222222", "offerDescriptionColor", "#555555", "campaignBGColor", "#FFFFFF",
            "launchMessage", "Invite your friends", "launchIconId", "1", "launchBGColor", "#FFFFFF",
            "launchMsgColor", "#222222", "launchButtonBGColor", "#0066CC", "launchButtonText", "Invite",
            "launchButtonTextColor", "#FFFFFF", "remindButtonText", "Remind me later", "userWillChoose", false,
            "customDomain", "", "enableMini", true, "enablePopup", true, "lastModifiedDate", "2024-Jan-01 00:00:00");

    /** Campaign and social action fields that the SDK URL-decodes. */
    private static final List<String> ENCODED = List.of("campaignName", "offerTitle", "offerDescription",
            "launchMessage", "launchButtonText", "remindButtonText");

    /** Fields of the file that stay on the server. */
    private static final Set<String> SERVER_ONLY = Set.of("terms", "couponPools", "welcomeMessage", "friendIncentiveDesc");

    /** DeviceUtils.encrypt's key, also used as the IV. */
    private static final byte[] CIPHER_KEY = "REPLACE_WITH_KEY".getBytes(StandardCharsets.UTF_8);

    /** A failure answered with an HTTP status other than 200. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class User {
        final String key, clickId, joined = now();
        String code, shortCode, name = "", email = "", phone = "", profileImage = "";
        /** Other things the SDK told about the user: store id, push token, location, device. */
        final Map<String, Object> info = new LinkedHashMap<>();
        boolean existing;
        /** Who referred the user, and who shared the product the user came through. */
        User referrer, productReferrer;
        final List<Map<String, Object>> rewards = new ArrayList<>(), coupons = new ArrayList<>();
        /** Answers to conversion events by tskey, so a resent event is not counted twice. */
        final Map<String, Map<String, Object>> conversions = new HashMap<>();

        User(String key, String code, String clickId) {
            this.key = key;
            this.code = code;
            this.clickId = clickId;
            this.shortCode = clickId;
        }
    }

    static final class App {
        final Map<String, Object> def;
        final List<Map<String, Object>> campaigns = new ArrayList<>();
        final Map<String, User> users = new LinkedHashMap<>(), byCode = new HashMap<>(), byClick = new HashMap<>();
        final Map<String, Long> stock = new HashMap<>();
        /** Reward rules already paid, as "campaign|rule|friend's user key". */
        final Set<String> paid = new HashSet<>();
        final Map<String, Map<String, Object>> stats = new HashMap<>();
        final List<Map<String, Object>> shares = new ArrayList<>(), urls = new ArrayList<>(), log = new ArrayList<>();

        App(Map<String, Object> def) {
            this.def = def;
            for (Object c : list(def.get("campaigns"))) {
                campaigns.add(map(c));
                for (Object pool : list(map(c).get("couponPools")))
                    stock.put(text(map(pool).get("poolId")), num(map(pool).get("stock"), 0));
            }
        }
    }

    private final Map<String, App> apps = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;

    Backend(Path campaignsFile) throws IOException {
        Map<String, Object> root = map(Json.parse(Files.readString(campaignsFile)));
        for (Object a : list(root.get("apps"))) {
            Map<String, Object> def = map(a);
            for (Object c : list(def.get("campaigns")))
                for (Object r : list(map(c).get("rewardRules"))) {
                    Map<String, Object> rule = map(r);
                    rule.putIfAbsent("rewardUnit", "Points");
                    rule.putIfAbsent("minTranValue", 0L);
                    rule.putIfAbsent("categories", "");
                    rule.putIfAbsent("inclusionsAndExclusions", new ArrayList<>());
                }
            // Each key gets its own users and stock, from the same definition.
            for (Object k : list(def.get("apiKeys")))
                apps.put(text(k), new App(def));
        }
    }

    Map<String, Object> call(String endpoint, String apiKey, Map<String, Object> p) {
        App app = apps.get(apiKey);
        if (app == null) throw new Fail(401, "Unknown API key.");
        if (!ENDPOINTS.contains(endpoint)) throw new Fail(404, "Request Not Found.");
        if (app.log.size() >= 10000) app.log.remove(0);
        app.log.add(obj("endpoint", endpoint, "time", now(), "body", p));
        switch (endpoint) {
            case "RI": return init(app);
            case "checkforattribution": return checkAttribution(app, p);
            case "register": return register(app, p);
            case "getallurl": return getAllUrl(app, p);
            default: break;
        }
        User u = app.users.get(text(p.get("userkey")));
        if (u == null) throw new Fail(400, "Unknown user key.");
        return switch (endpoint) {
            case "setclickid" -> attribute(app, u, byKey(app, text(p.get("ReferrerKey"))), "click id");
            case "setreferrercode" -> "0".equals(text(app.def.get("attributionSetting")))
                    ? fail("Attribution setting is Only Referral Link.")
                    : attribute(app, u, app.byCode.get(text(p.get("ReferrerCode")).toUpperCase()), "referral code");
            case "getcampaign" -> campaigns(app, u);
            case "campaignterms" -> ok("Message", enc(text(campaign(app, p.get("campaignid"), true).get("terms"))));
            case "setcustomurl" -> customUrl(app, u, text(p.get("customUrlTag")));
            case "saveconversionevent" -> conversion(app, u, p);
            case "getuserbalance" -> balance(app, u, text(p.get("campaignid")));
            case "getuserrewards" -> rewards(u, text(p.get("growthhack")), text(p.get("campaignid")));
            case "getusercoupons" -> ok("coupons", u.coupons);
            case "getcouponpools" -> pools(app, text(p.get("campaignid")));
            case "redeemrewards" -> redeem(app, u, text(p.get("poolId")));
            case "getfriendslist" -> friends(app, u, (int) num(p.get("pageindex"), 1), (int) num(p.get("pagesize"), 10));
            case "updateappuserinfo" -> {
                profile(u, p);
                yield ok();
            }
            case "debugregister" -> {
                u.info.put("debugDeviceId", text(p.get("deviceId")));
                yield ok();
            }
            case "recordimpressionsclicks" -> impression(app, u, p);
            case "recordproductshares" -> productShare(app, u, p);
            case "recordproductattribution" -> productAttribution(app, u, text(p.get("clickid")));
            case "submiturl" -> submitUrl(app, p);
            default -> ok(); // recordsocialactions, recordappuserstats, recorddevprofile: kept in the log
        };
    }

    // ---- init, users and attribution

    private Map<String, Object> init(App app) {
        boolean disabled = flag(app.def.get("disabled"));
        boolean active = !disabled && !app.campaigns.isEmpty();
        return obj("success", active, "disablesdk", disabled,
                "Message", active ? "Success" : disabled ? "The SDK is disabled for this app." : "No active campaigns.");
    }

    private Map<String, Object> checkAttribution(App app, Map<String, Object> p) {
        User ref = referrer(app, text(p.get("referrerKey")), text(p.get("referrerCode")));
        Map<String, Object> out = ok();
        out.putAll(session(app, null, ref));
        // CheckAttributionRequest URL-decodes only welcomeMessage, so these two go out plain here.
        out.put("referrerName", ref == null ? "" : displayName(ref));
        out.put("friendIncentiveDesc", dec(text(out.get("friendIncentiveDesc"))));
        return out;
    }

    private Map<String, Object> register(App app, Map<String, Object> p) {
        String key = text(p.get("userkey"));
        if (key.isEmpty()) throw new Fail(400, "userkey missing.");
        User u = app.users.get(key);
        if (u == null) { // a known key (a resent registration) gets the same user back
            User ref = referrer(app, text(p.get("ReferrerKey")), text(p.get("ReferrerCode")));
            u = new User(key, unique("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6, app.byCode),
                    unique("abcdefghijkmnpqrstuvwxyz23456789", 8, app.byClick));
            app.users.put(key, u);
            app.byCode.put(u.code.toUpperCase(), u);
            app.byClick.put(u.clickId, u);
            u.referrer = ref;
            u.info.put("device", decrypt(p.get("keydid")));
            u.info.put("isAppUpdate", text(p.get("isAppUpdate")));
            profile(u, p);
        }
        Map<String, Object> out = ok("userKey", u.key);
        out.putAll(session(app, u, u.referrer));
        return out;
    }

    /** Takes the profile fields of a register or updateappuserinfo body, decrypting unqkey, keyuid and keylid. */
    private static void profile(User u, Map<String, Object> p) {
        Map<String, Object> f = new LinkedHashMap<>(p);
        f.putAll(decrypt(p.get("unqkey")));
        f.putAll(decrypt(p.get("keyuid")));
        f.putAll(decrypt(p.get("keylid")));
        for (Map.Entry<String, Object> e : f.entrySet()) {
            String v = text(e.getValue());
            if (v.isEmpty()) continue;
            switch (e.getKey()) {
                case "name" -> u.name = v;
                case "AppUserName" -> u.name = dec(v);
                case "EmailId" -> u.email = v;
                case "Phone" -> u.phone = v;
                case "ProfileImage" -> u.profileImage = v;
                case "isExistingUser" -> u.existing |= flag(v);
                case "storeid", "UserIdInstore" -> u.info.put("storeId", v);
                case "deviceId", "pushDeviceToken", "city", "state", "country" -> u.info.put(e.getKey(), v);
                default -> { }
            }
        }
    }

    /** Attributes a user to a referrer found by click id or referral code (setclickid, setreferrercode). */
    private Map<String, Object> attribute(App app, User u, User ref, String what) {
        if (ref == null) return fail("Unknown " + what + ".");
        if (ref == u) return fail("You cannot use your own " + what + ".");
        if (u.referrer != null) return fail("User already attributed.");
        u.referrer = ref;
        Map<String, Object> out = ok();
        out.putAll(session(app, u, ref));
        return out;
    }

    /** The fields that DeviceUtils.saveUserSession saves, for a user (null before registration) and a referrer. */
    private Map<String, Object> session(App app, User u, User ref) {
        Map<String, Object> c = app.campaigns.stream()
                .filter(x -> "Word_of_Mouth".equals(x.get("growthHackType"))).findFirst()
                .orElse(app.campaigns.isEmpty() ? new LinkedHashMap<>() : app.campaigns.get(0));
        Map<String, Object> friendRule = list(c.get("rewardRules")).stream().map(Json::map)
                .filter(r -> "Friend".equalsIgnoreCase(text(r.get("rewardUserType")))).findFirst().orElse(new HashMap<>());
        String welcome = ref == null ? "Welcome to " + text(app.def.get("name")) + "!"
                : text(c.getOrDefault("welcomeMessage", "Your friend REFERRER_NAME has invited you to explore this app!"))
                .replace("REFERRER_NAME", displayName(ref));
        return obj("hasReferrer", ref != null, "isReferrerConfirmed", ref != null && u != null,
                "isExistingUser", u != null && u.existing, "attributionSetting", text(app.def.get("attributionSetting")),
                "referrerCode", ref == null ? "" : ref.code, "referrerName", enc(ref == null ? "" : displayName(ref)),
                "profileImage", ref == null ? "" : ref.profileImage, "welcomeMessage", enc(welcome),
                "growthhack", text(c.get("growthHackType")), "rewardType", String.valueOf(rewardType(c)),
                "friendReward", text(friendRule.get("reward")), "friendRewardUnit", text(friendRule.get("rewardUnit")),
                "friendRewardEvent", text(friendRule.get("eventName")),
                "friendIncentiveDesc", enc(text(c.get("friendIncentiveDesc"))),
                "offerTitleColor", field(c, "offerTitleColor"), "offerDescriptionColor", field(c, "offerDescriptionColor"),
                "campaignBGColor", field(c, "campaignBGColor"));
    }

    /** A click id (the part before '-' in avclk=clickId-referralCode), or else a referral code. */
    private static User byKey(App app, String key) {
        if (key.isEmpty()) return null;
        User u = app.byClick.get(key.toLowerCase());
        return u != null ? u : app.byCode.get(key.toUpperCase());
    }

    /** The referrer that a click id, or else a referral code, names. */
    private static User referrer(App app, String clickId, String code) {
        User ref = byKey(app, clickId);
        return ref != null ? ref : app.byCode.get(code.toUpperCase());
    }

    /** A random text that no key of the map has yet. */
    private String unique(String alphabet, int length, Map<String, User> taken) {
        String c;
        do c = randomText(alphabet, length); while (taken.containsKey(c));
        return c;
    }

    private String randomText(String alphabet, int length) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < length; k++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return b.toString();
    }

    private static String displayName(User u) {
        return u.name.isEmpty() ? u.code : u.name;
    }

    // ---- campaigns

    private Map<String, Object> campaigns(App app, User u) {
        List<Object> current = new ArrayList<>(), data = new ArrayList<>();
        if (!flag(app.def.get("disabled")))
            for (Map<String, Object> c : app.campaigns) {
                current.add(obj("campaignId", text(c.get("campaignId")), "growthHackType", text(c.get("growthHackType"))));
                data.add(campaignData(c, u));
            }
        return ok("currentCampaigns", current, "campaignData", data,
                "whiteLabel", flag(app.def.get("whiteLabel")) ? "True" : "False");
    }

    /** A campaign as CyveRia.loadCampaignsFromCache reads it, with this user's codes. */
    private static Map<String, Object> campaignData(Map<String, Object> c, User u) {
        Map<String, Object> out = new LinkedHashMap<>(CAMPAIGN_DEFAULTS);
        c.forEach((k, v) -> {
            if (!SERVER_ONLY.contains(k)) out.put(k, v);
        });
        for (String k : List.of("enableMini", "enablePopup", "userWillChoose"))
            out.put(k, flag(out.get(k)) ? "True" : "False");
        out.put("campaignId", text(c.get("campaignId")));
        out.put("launchIconId", text(out.get("launchIconId")));
        for (String k : ENCODED) out.put(k, enc(text(out.get(k))));
        List<Object> actions = new ArrayList<>();
        for (Object a : list(c.get("socialActions"))) {
            Map<String, Object> action = obj("displayName", map(a).get("socialActionName"),
                    "shareTitle", c.get("campaignName"), "shareImageUrl", "No-Image.png", "shareMessageType", 1L);
            action.putAll(map(a));
            for (String k : List.of("socialActionId", "displayOrder", "socialActionName", "displayName", "shareImageUrl"))
                action.put(k, text(action.get(k)));
            action.put("shareMessage", enc(text(action.get("shareMessage"))));
            action.put("shareTitle", enc(text(action.get("shareTitle"))));
            action.put("shareMessageType", num(action.get("shareMessageType"), 1));
            actions.add(action);
        }
        out.put("socialActions", actions);
        List<Object> targets = new ArrayList<>();
        for (Object t : list(c.get("campaignUserTargettingDetails")))
            targets.add(obj("targetName", text(map(t).get("targetName")), "targetValue", text(map(t).get("targetValue"))));
        out.put("campaignUserTargettingDetails", targets);
        out.put("rewardRules", list(c.get("rewardRules")));
        out.put("rewardType", String.valueOf(rewardType(c)));
        out.put("referralCode", u.code);
        out.put("shortCode", u.shortCode);
        return out;
    }

    /** 0: no reward, 1: the referrer only, 2: the friend only, 3: both. */
    private static int rewardType(Map<String, Object> c) {
        int type = 0;
        for (Object r : list(c.get("rewardRules")))
            type |= "Referrer".equalsIgnoreCase(text(map(r).get("rewardUserType"))) ? 1 : 2;
        return type;
    }

    private static Map<String, Object> campaign(App app, Object id, boolean required) {
        for (Map<String, Object> c : app.campaigns)
            if (text(c.get("campaignId")).equals(text(id))) return c;
        if (required) throw new Fail(404, "Unknown campaign.");
        return null;
    }

    private static String field(Map<String, Object> c, String name) {
        return text(c.containsKey(name) ? c.get(name) : CAMPAIGN_DEFAULTS.get(name));
    }

    /** The tag becomes the referral code; the short code keeps the click id after a '-', as the SDK does locally. */
    private static Map<String, Object> customUrl(App app, User u, String tag) {
        if (!tag.matches("[A-Za-z0-9]{1,10}")) return fail("Invalid referral code: use 1 to 10 letters or digits.");
        User owner = app.byCode.get(tag.toUpperCase());
        if (owner != null && owner != u) return fail("This referral code is already taken.");
        u.code = tag;
        u.shortCode = tag + "-" + u.clickId;
        app.byCode.put(tag.toUpperCase(), u);
        return ok("referralCode", u.code, "shortCode", u.shortCode);
    }

    // ---- conversions, rewards and coupons

    private Map<String, Object> conversion(App app, User u, Map<String, Object> p) {
        String event = text(p.get("eventName")), tskey = text(p.get("tskey")), hack = text(p.get("growthHack"));
        if (event.isEmpty()) throw new Fail(400, "eventName missing.");
        if (!tskey.isEmpty() && u.conversions.containsKey(tskey)) return u.conversions.get(tskey);
        boolean onlyReferrer = "1".equals(text(p.get("onlyref")));
        long value = num(p.get("transactionValue"), 0);
        List<Object> conversions = new ArrayList<>();
        for (Map<String, Object> c : app.campaigns) {
            String cHack = text(c.get("growthHackType"));
            if (!hack.isEmpty() && !hack.equalsIgnoreCase(cHack)) continue;
            // Product_Sharing rewards the sharer of the product the user came through; other campaigns the referrer.
            User referrer = "Product_Sharing".equals(cHack) ? u.productReferrer : u.referrer;
            Map<String, Object> user = obj("rewarddtlid", null), friend = obj("rewarddtlid", null);
            boolean matched = false;
            List<Object> rules = list(c.get("rewardRules"));
            for (int k = 0; k < rules.size(); k++) {
                Map<String, Object> rule = map(rules.get(k));
                if (!event.equalsIgnoreCase(text(rule.get("eventName"))) || value < num(rule.get("minTranValue"), 0)) continue;
                matched = true;
                boolean toReferrer = "Referrer".equalsIgnoreCase(text(rule.get("rewardUserType")));
                if (referrer == null || (!toReferrer && onlyReferrer)) continue;
                if (!flag(rule.get("repeat")) && !app.paid.add(text(c.get("campaignId")) + "|" + k + "|" + u.key)) continue;
                Map<String, Object> reward = obj("rewarddtlid", nextId++, "campaignId", text(c.get("campaignId")),
                        "growthHack", cHack, "eventName", event, "amount", num(rule.get("reward"), 0),
                        "unit", text(rule.get("rewardUnit")), "rewardFor", toReferrer ? "Referrer" : "Friend",
                        "friendName", displayName(toReferrer ? u : referrer), "date", now());
                (toReferrer ? referrer : u).rewards.add(reward);
                (toReferrer ? user : friend).putAll(obj("rewarddtlid", reward.get("rewarddtlid"),
                        "reward", reward.get("amount"), "rewardUnit", reward.get("unit")));
            }
            if (matched)
                conversions.add(obj("campaignId", text(c.get("campaignId")), "growthHack", cHack, "eventName", event,
                        "user", user, "friend", friend));
        }
        Map<String, Object> out = ok("conversions", conversions);
        if (!tskey.isEmpty()) u.conversions.put(tskey, out);
        return out;
    }

    private static long sum(List<Map<String, Object>> records, String campaignId, String field) {
        return records.stream().filter(r -> campaignId.isEmpty() || campaignId.equals(r.get("campaignId")))
                .mapToLong(r -> num(r.get(field), 0)).sum();
    }

    private static Map<String, Object> balance(App app, User u, String campaignId) {
        Map<String, Object> c = campaignId.isEmpty() ? (app.campaigns.isEmpty() ? null : app.campaigns.get(0))
                : campaign(app, campaignId, false);
        if (!campaignId.isEmpty() && c == null) return fail("Unknown campaign.");
        long earned = sum(u.rewards, campaignId, "amount"), redeemed = sum(u.coupons, campaignId, "cost");
        return ok("campaignId", campaignId, "earned", earned, "redeemed", redeemed, "available", earned - redeemed,
                "unit", unit(c));
    }

    private static String unit(Map<String, Object> c) {
        List<Object> rules = c == null ? List.of() : list(c.get("rewardRules"));
        return rules.isEmpty() ? "Points" : text(map(rules.get(0)).get("rewardUnit"));
    }

    private static Map<String, Object> rewards(User u, String hack, String campaignId) {
        List<Object> out = new ArrayList<>();
        long total = 0;
        for (Map<String, Object> r : u.rewards)
            if ((hack.isEmpty() || hack.equalsIgnoreCase(text(r.get("growthHack"))))
                    && (campaignId.isEmpty() || campaignId.equals(r.get("campaignId")))) {
                out.add(r);
                total += num(r.get("amount"), 0);
            }
        return ok("rewards", out, "totalCount", (long) out.size(), "totalAmount", total);
    }

    private static Map<String, Object> pools(App app, String campaignId) {
        if (!campaignId.isEmpty() && campaign(app, campaignId, false) == null) return fail("Unknown campaign.");
        List<Object> pools = new ArrayList<>();
        for (Map<String, Object> c : app.campaigns) {
            if (!campaignId.isEmpty() && !campaignId.equals(text(c.get("campaignId")))) continue;
            for (Object o : list(c.get("couponPools"))) {
                Map<String, Object> pool = map(o);
                pools.add(obj("poolId", text(pool.get("poolId")), "poolName", text(pool.get("poolName")),
                        "campaignId", text(c.get("campaignId")), "cost", num(pool.get("cost"), 0), "unit", unit(c),
                        "available", app.stock.get(text(pool.get("poolId")))));
            }
        }
        return ok("campaignId", campaignId, "couponPools", pools);
    }

    private Map<String, Object> redeem(App app, User u, String poolId) {
        for (Map<String, Object> c : app.campaigns)
            for (Object o : list(c.get("couponPools"))) {
                Map<String, Object> pool = map(o);
                if (!poolId.equals(text(pool.get("poolId")))) continue;
                String campaignId = text(c.get("campaignId"));
                long cost = num(pool.get("cost"), 0);
                if (app.stock.get(poolId) <= 0) return fail("This coupon pool is out of stock.");
                long available = sum(u.rewards, campaignId, "amount") - sum(u.coupons, campaignId, "cost");
                if (available < cost) return fail("Insufficient balance: " + available + " available, " + cost + " needed.");
                app.stock.merge(poolId, -1L, Long::sum);
                Map<String, Object> coupon = obj("couponCode", poolId + "-" + randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 8),
                        "poolId", poolId, "poolName", text(pool.get("poolName")), "campaignId", campaignId,
                        "cost", cost, "unit", unit(c), "redeemedDate", now());
                u.coupons.add(coupon);
                return ok("coupon", coupon);
            }
        return fail("Unknown coupon pool.");
    }

    private static Map<String, Object> friends(App app, User u, int pageIndex, int pageSize) {
        if (pageIndex < 1) pageIndex = 1;
        if (pageSize < 1) pageSize = 10;
        List<User> all = app.users.values().stream().filter(f -> f.referrer == u).toList();
        List<Object> page = new ArrayList<>();
        for (int k = (pageIndex - 1) * pageSize; k < Math.min(all.size(), pageIndex * pageSize); k++)
            page.add(obj("name", displayName(all.get(k)), "joinDate", all.get(k).joined));
        return ok("totalCount", (long) all.size(), "pageindex", (long) pageIndex, "pagesize", (long) pageSize, "friends", page);
    }

    // ---- stats, product shares and URLs

    private Map<String, Object> impression(App app, User u, Map<String, Object> p) {
        if (flag(p.get("impression"))) {
            String id = String.valueOf(nextId++);
            app.stats.put(id, obj("statsId", id, "userkey", u.key, "campaignId", text(p.get("CampaignId")), "clicked", false));
            return ok("statsId", id);
        }
        Map<String, Object> stat = app.stats.get(text(p.get("CampaignStatsId")));
        if (flag(p.get("click")) && stat != null) stat.put("clicked", true);
        return ok("statsId", stat == null ? "" : stat.get("statsId"));
    }

    /** The product link carries avclk=clickId-referralCode and pcode=productCode. */
    private Map<String, Object> productShare(App app, User u, Map<String, Object> p) {
        Map<String, Object> share = obj("shareId", nextId++, "userkey", u.key, "clickId", u.clickId,
                "referrerCode", text(p.getOrDefault("referrerCode", u.code)), "campaignId", text(p.get("campaignId")),
                "socialActionId", text(p.get("socialActionId")), "productCode", text(p.get("productCode")),
                "productName", text(p.get("productName")), "productImageURL", text(p.get("productImageURL")),
                "productCategory", text(p.get("productCategory")), "date", now());
        app.shares.add(share);
        return ok("shareId", share.get("shareId"));
    }

    /** A click id, optionally followed by "-productCode", matched to the sharer's latest share (of that product). */
    private static Map<String, Object> productAttribution(App app, User u, String clickId) {
        String[] parts = clickId.split("-");
        for (int k = 0; k < parts.length; k++) {
            User sharer = app.byClick.get(parts[k].toLowerCase());
            if (sharer == null) continue;
            String product = k + 1 < parts.length ? parts[k + 1] : "";
            for (int j = app.shares.size() - 1; j >= 0; j--) {
                Map<String, Object> s = app.shares.get(j);
                if (!sharer.key.equals(s.get("userkey")) || !(product.isEmpty() || product.equalsIgnoreCase(text(s.get("productCode")))))
                    continue;
                if (sharer == u) return fail("This is your own product link.", "clickId", clickId);
                u.productReferrer = sharer;
                return ok("clickId", clickId, "productCode", s.get("productCode"), "productName", s.get("productName"),
                        "productImageURL", s.get("productImageURL"), "productCategory", s.get("productCategory"),
                        "referrerCode", s.get("referrerCode"), "referrerName", displayName(sharer), "campaignId", s.get("campaignId"));
            }
        }
        return fail("Unknown click id.", "clickId", clickId);
    }

    private Map<String, Object> submitUrl(App app, Map<String, Object> p) {
        Map<String, Object> entry = obj("id", nextId++, "emailid", text(p.get("emailid")), "name", text(p.get("name")),
                "phone", text(p.get("phone")), "url", text(p.get("url")), "campaignid", text(p.get("campaignid")),
                "appid", text(p.get("appid")), "date", now());
        app.urls.add(entry);
        return ok("Data", entry);
    }

    private static Map<String, Object> getAllUrl(App app, Map<String, Object> p) {
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> e : app.urls)
            if (text(e.get("emailid")).equalsIgnoreCase(text(p.get("emailId"))) && text(e.get("appid")).equals(text(p.get("appId"))))
                data.add(e);
        return ok("Status", "Success", "Data", data);
    }

    // ---- helpers

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("success", true, "Message", "Success");
        m.putAll(obj(kv));
        return m;
    }

    private static Map<String, Object> fail(String message, Object... kv) {
        Map<String, Object> m = obj("success", false, "Message", message);
        m.putAll(obj(kv));
        return m;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** Reads a field made by DeviceUtils.encrypt: a JSON object, AES/CBC, Base64 URL-safe. Absent gives {}. */
    static Map<String, Object> decrypt(Object field) {
        String t = text(field);
        if (t.isEmpty()) return new LinkedHashMap<>();
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CIPHER_KEY, "AES"), new IvParameterSpec(CIPHER_KEY));
            return map(Json.parse(new String(cipher.doFinal(Base64.getUrlDecoder().decode(t)), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new Fail(400, "Cannot decrypt an encrypted field.");
        }
    }
}
