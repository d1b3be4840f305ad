// Replacement server for the app's hosts, for tests and the start: the api.php commands, with their
// state in memory, seeded from stubs/server/data. Requests and replies travel in the StringCipher
// envelope the protocol uses (DES, Base64). Payment orders are recorded unpaid and never add coins;
// no gift card exists until a test's own call adds one (addGiftCard).
package replacement.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class ApiCommands {
    /** One account: its login, profile, coins, owned music and order history. */
    public static class Account {
        public String userid, authtype, authname, passwordHash, tempPassword, sid;
        public String name = "", qq = "", telephone = "", weixin = "", email = "", photo = "";
        public int sex, coins, speaker, updateIndex;
        public boolean delads, usedRecommend;
        public final Set<String> musicids = new LinkedHashSet<>();
        public final List<JsonObject> history = new ArrayList<>();
        public final List<JsonObject> music = new ArrayList<>();
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, String> usedCards = new ConcurrentHashMap<>();
    private final Map<String, Integer> giftCards = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> shares = new ConcurrentHashMap<>();
    /** The remote config (GrayControl) served as is; tests may change it. */
    public final JsonObject config;
    private final JsonObject server, catalog;
    private final Map<String, JsonObject> anchors = new LinkedHashMap<>();
    private final Map<String, Supplier<byte[]>> audio = new HashMap<>();
    private final Map<String, byte[]> audioCache = new ConcurrentHashMap<>();
    private final String alipayKey;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    ApiCommands(File dataDir) throws IOException {
        config = json(new File(dataDir, "config.json"));
        server = json(new File(dataDir, "server.json"));
        catalog = json(new File(dataDir, "catalog.json"));
        String sampleHost = catalog.get("sampleHost").getAsString();
        JsonObject languages = catalog.getAsJsonObject("languages");
        for (JsonElement e : catalog.getAsJsonArray("anchors")) {
            JsonArray a = e.getAsJsonArray();
            String name = a.get(0).getAsString(), id = a.get(1).getAsString(), lang = a.get(2).getAsString();
            JsonArray language = languages.getAsJsonArray(lang);
            String text = String.format(language.get(2).getAsString(), name);
            String path = "/audio/voicepersion/sample_" + (lang.replace('-', '_') + "_" + id).toLowerCase() + ".mp3";
            String voice = voiceFor(lang, a.get(3).getAsString());
            audio.put(path, () -> Audio.mp3(speech(text, voice), Audio.ESPEAK_RATE));
            JsonObject anchor = new JsonObject();
            anchor.addProperty("id", name);
            anchor.addProperty("name", name);
            anchor.addProperty("country", language.get(0).getAsString());
            anchor.addProperty("character", a.get(3).getAsString() + ", " + language.get(1).getAsString());
            anchor.addProperty("desc", text);
            anchor.addProperty("url", sampleHost + path);
            anchor.addProperty("price", a.size() > 4 ? a.get(4).getAsString() : catalog.get("defaultPrice").getAsString());
            anchor.addProperty("lang", lang);
            anchor.addProperty("gender", a.get(3).getAsString());
            anchors.put(name, anchor);
        }
        for (JsonElement e : catalog.getAsJsonArray("samples")) {
            JsonArray s = e.getAsJsonArray();
            JsonObject anchor = anchors.get(s.get(1).getAsString());
            String voice = voiceFor(anchor.get("lang").getAsString(), anchor.get("gender").getAsString());
            String text = s.get(3).getAsString();
            audio.put("/audio/samples/" + s.get(0).getAsString() + ".mp3", () -> Audio.mp3(speech(text, voice), Audio.ESPEAK_RATE));
        }
        for (JsonElement type : catalog.getAsJsonArray("music")) {
            for (JsonElement e : type.getAsJsonObject().getAsJsonArray("item")) {
                JsonObject m = e.getAsJsonObject();
                double tone = m.get("tone").getAsDouble();
                int seconds = m.get("seconds").getAsInt();
                audio.put("/music/" + m.get("id").getAsString() + ".mp3", () -> Audio.mp3(Audio.tone(tone, seconds, 44100), 44100));
            }
        }
        // The Alipay private key handed out with each order is a new RSA key made at every start,
        // not one that any Alipay partner account is registered with.
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            alipayKey = Base64.getEncoder().encodeToString(gen.generateKeyPair().getPrivate().getEncoded());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static JsonObject json(File file) throws IOException {
        return JsonParser.parseString(ReplacementServer.read(file)).getAsJsonObject();
    }

    private static short[] speech(String text, String voice) {
        try {
            return Audio.speak(text, voice);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** espeak-ng voice for a language code ("en-US" → "en-us"), female voices with variant f3. */
    static String voiceFor(String lang, String gender) {
        String voice = lang.toLowerCase().replace("es-us", "es-419").replace("es-mx", "es-419");
        return "Female".equals(gender) ? voice + "+f3" : voice;
    }

    /** The voice for the speech endpoint: the requested language, the anchor's gender. */
    String espeakVoice(String voiceId, String languageCode) {
        JsonObject anchor = null;
        for (JsonObject a : anchors.values()) {
            if (a.get("name").getAsString().equalsIgnoreCase(String.valueOf(voiceId))
                    || stripAccents(a.get("name").getAsString()).equalsIgnoreCase(String.valueOf(voiceId))) anchor = a;
        }
        String lang = languageCode != null ? languageCode : anchor != null ? anchor.get("lang").getAsString() : "en-US";
        return voiceFor(lang, anchor == null ? "" : anchor.get("gender").getAsString());
    }

    private static String stripAccents(String s) {
        return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /** A gift card that ActivateGiftCard then redeems once; only a test's own call adds one. */
    public void addGiftCard(String number, int coins) {
        giftCards.put(number.toUpperCase(), coins);
    }

    /** The app's https:// hosts, which the https endpoint's certificate names. */
    List<String> httpsHosts() {
        List<String> hosts = new ArrayList<>();
        server.getAsJsonArray("httpsHosts").forEach(h -> hosts.add(h.getAsString()));
        return hosts;
    }

    /** The MP3 at an audio path the lists name, made on first request; null when none. */
    byte[] audio(String path) {
        Supplier<byte[]> maker = audio.get(path);
        return maker == null ? null : audioCache.computeIfAbsent(path, p -> maker.get());
    }

    byte[] sharePage(String id) {
        JsonObject share = id == null ? null : shares.get(id);
        if (share == null) return null;
        String title = str(share, "title").replace("<", "&lt;");
        return ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
                + str(share, "description").replace("<", "&lt;") + "</p><audio controls src=\""
                + share.get("audiourl").getAsString().replace("\"", "&quot;") + "\"></audio></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    // ---- envelope ----

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(
                new DESKeySpec(("KEY_PREFIX_PLACEHOLDER" + key + "texttomp3").getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }

    public static String encrypt(String text, String key) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String text, String key) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /** Decrypts one api.php body, runs its command and returns the encrypted reply. */
    String handle(String body, String key) throws Exception {
        JsonObject req = JsonParser.parseString(decrypt(body, key)).getAsJsonObject();
        JsonObject base = req.has("base") ? req.getAsJsonObject("base") : new JsonObject();
        JsonObject param = req.has("param") ? req.getAsJsonObject("param") : null;
        JsonObject reply;
        synchronized (this) {
            reply = run(req.get("cmd").getAsString(), base, param);
        }
        return encrypt(reply.toString(), key);
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString().trim();
    }

    private static Integer num(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject ok(String descinfo) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "0");
        o.addProperty("descinfo", descinfo);
        return o;
    }

    private static JsonObject fail(String descinfo) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "1");
        o.addProperty("descinfo", descinfo);
        return o;
    }

    private String hash(String userid, String password) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest((userid + ":" + password).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(d);
    }

    private String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private Account byAuth(String authtype, String authname) {
        for (Account a : accounts.values()) {
            if (a.authtype.equals(authtype) && a.authname.equalsIgnoreCase(authname)) return a;
        }
        return null;
    }

    private Account create(String authtype, String authname) {
        Account a = new Account();
        a.userid = String.valueOf(100000 + accounts.size() + 1);
        a.authtype = authtype;
        a.authname = authname;
        a.sid = token();
        int bonus = server.get("registerBonus").getAsInt();
        if (bonus > 0) credit(a, 1, bonus, "Register bonus");
        accounts.put(a.userid, a);
        return a;
    }

    private void credit(Account a, int type, double coins, String description) {
        if (type == 0) a.coins -= (int) coins;
        if (type == 1) a.coins += (int) coins;
        a.updateIndex++;
        JsonObject row = new JsonObject();
        row.addProperty("type", String.valueOf(type));
        row.addProperty("coins", type <= 1 ? String.valueOf((int) coins) : String.format(java.util.Locale.US, "%.2f", coins));
        row.addProperty("description", description);
        row.addProperty("tradeno", "T" + System.currentTimeMillis() + (nextId++));
        row.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        a.history.add(0, row);
    }

    private JsonObject profile(Account a, String descinfo) {
        JsonObject o = ok(descinfo);
        o.addProperty("userid", a.userid);
        o.addProperty("sid", a.sid);
        o.addProperty("name", a.name);
        o.addProperty("sex", String.valueOf(a.sex));
        o.addProperty("qq", a.qq);
        o.addProperty("weixin", a.weixin);
        o.addProperty("telephone", a.telephone);
        o.addProperty("email", a.email);
        o.addProperty("photo", a.photo);
        return o;
    }

    /** A payment order: recorded unpaid on the account; only a payment notice could credit it. */
    private JsonObject order(Account a, int type, JsonObject param) {
        double fee;
        try {
            fee = Double.parseDouble(str(param, "fee").replace(',', '.'));
        } catch (NumberFormatException e) {
            return fail("Invalid amount");
        }
        // Unlike a real payment, the fee never reaches the coins, because credit moves coins only
        // for types 0 and 1. Types 2 to 4 only add a history row: a fee of "4,99" becomes 4.99,
        // and the row shows "4.99" with "(unpaid)" after its description.
        credit(a, type, fee, str(param, "descinfo") + " (unpaid)");
        JsonObject o = ok("");
        o.addProperty("tradeno", a.history.get(0).get("tradeno").getAsString());
        return o;
    }

    private JsonObject run(String cmd, JsonObject base, JsonObject p) throws Exception {
        Account user = accounts.get(str(base, "userid"));
        switch (cmd) {
            case "UserRegister": {
                String name = str(p, "authname"), password = str(p, "authpassword");
                if (name.isEmpty() || password.isEmpty()) return fail("E-mail and password are required");
                if (byAuth(str(p, "authtype"), name) != null) return fail("This e-mail is already registered");
                Account a = create(str(p, "authtype"), name);
                a.passwordHash = hash(a.userid, password);
                if ("email".equals(a.authtype)) a.email = name;
                JsonObject o = ok("Registered");
                o.addProperty("userid", a.userid);
                o.addProperty("sid", a.sid);
                return o;
            }
            case "UserLogin": {
                Account a = byAuth(str(p, "authtype"), str(p, "authname"));
                if (a == null || a.passwordHash == null) return fail("Unknown e-mail");
                String password = str(p, "authpassword");
                if (password.equals(a.tempPassword)) a.passwordHash = hash(a.userid, password);
                if (!hash(a.userid, password).equals(a.passwordHash)) return fail("Wrong password");
                a.tempPassword = null;
                a.sid = token();
                return profile(a, "Logged in");
            }
            case "ThirdPartyLogin": {
                String type = str(p, "authtype"), uid = str(p, "authpassword");
                if (uid.isEmpty()) return fail("Sign-in was not completed");
                Account a = byAuth(type, uid);
                if (a == null) {
                    a = create(type, uid);
                    a.name = str(p, "name");
                    String sex = str(p, "sex").toLowerCase();
                    a.sex = sex.startsWith("m") || sex.equals("1") ? 1 : sex.startsWith("f") || sex.equals("2") ? 2 : 0;
                    a.photo = str(p, "photo");
                    if (type.equals("weixin")) a.weixin = str(p, "authname");
                }
                a.sid = token();
                return profile(a, "Logged in");
            }
            case "ForgetPassword": {
                Account a = byAuth("email", str(p, "authname"));
                if (a == null || a.passwordHash == null) return fail("Unknown e-mail");
                // The temporary password, written in base 36, only goes to standard output: no
                // mail is sent, though the reply says one was.
                a.tempPassword = Long.toString(random.nextInt(Integer.MAX_VALUE), 36);
                System.out.println("Replacement server: mail to " + a.authname + ": temporary password " + a.tempPassword);
                return ok("A temporary password has been sent to " + a.authname);
            }
            case "GrayControl": {
                JsonObject o = ok("");
                for (Map.Entry<String, JsonElement> e : config.entrySet()) o.add(e.getKey(), e.getValue());
                return o;
            }
            case "QueryOnlineMusicList": {
                JsonObject o = ok("");
                JsonArray items = new JsonArray();
                for (JsonElement type : catalog.getAsJsonArray("music")) {
                    JsonObject t = new JsonObject();
                    t.add("typename", type.getAsJsonObject().get("typename"));
                    JsonArray list = new JsonArray();
                    for (JsonElement e : type.getAsJsonObject().getAsJsonArray("item")) {
                        JsonObject m = e.getAsJsonObject(), item = new JsonObject();
                        for (String k : new String[]{"id", "name", "score"}) item.add(k, m.get(k));
                        item.addProperty("url", catalog.get("musicHost").getAsString() + "/music/" + m.get("id").getAsString() + ".mp3");
                        item.addProperty("size", String.format(java.util.Locale.US, "%.1fM", m.get("seconds").getAsInt() * 8000 / 1048576.0));
                        list.add(item);
                    }
                    t.add("item", list);
                    items.add(t);
                }
                o.add("items", items);
                return o;
            }
            case "GetAnchorDetail": {
                if (p == null) {
                    JsonObject o = ok("");
                    JsonArray items = new JsonArray();
                    for (String name : anchors.keySet()) items.add(anchorDetail(name));
                    o.add("items", items);
                    return o;
                }
                JsonObject a = anchorDetail(str(p, "anchorid"));
                return a != null ? a : fail("Unknown anchor");
            }
            case "GetLanguageSamples": {
                JsonObject o = ok("");
                JsonArray items = new JsonArray();
                for (JsonElement e : catalog.getAsJsonArray("samples")) {
                    JsonArray s = e.getAsJsonArray();
                    JsonObject item = new JsonObject();
                    item.add("id", s.get(0));
                    item.add("anchorName", s.get(1));
                    item.add("title", s.get(2));
                    item.addProperty("url", catalog.get("sampleHost").getAsString() + "/audio/samples/" + s.get(0).getAsString() + ".mp3");
                    items.add(item);
                }
                o.add("items", items);
                return o;
            }
            case "ShareDataUpload": {
                if (str(p, "audiourl").isEmpty()) return fail("No audio to share");
                String id = String.valueOf(shares.size() + 1);
                JsonObject share = p.deepCopy();
                share.addProperty("userid", str(base, "userid"));
                shares.put(id, share);
                JsonObject o = ok("");
                o.addProperty("ID", id);
                return o;
            }
        }
        if (user == null) return fail("Please log in first");
        switch (cmd) {
            case "UpdateUserInfo": {
                for (String k : new String[]{"name", "qq", "telephone", "weixin", "email", "photo"}) {
                    if (p != null && p.has(k) && !p.get(k).isJsonNull()) Account.class.getField(k).set(user, str(p, k));
                }
                Integer sex = num(str(p, "sex"));
                if (sex != null) user.sex = sex;
                return ok("Profile saved");
            }
            case "UpdateCoinsInfo": {
                for (String id : str(p, "clientmusicids").split("[,;|]")) {
                    if (isMusic(id.trim()) && user.musicids.add(id.trim())) user.updateIndex++;
                }
                // This command can only lower the coins and the speaker count, never raise them;
                // only credits of type 1 elsewhere add coins.
                Integer serverCoins = num(str(p, "servercoinsinclient")), clientCoins = num(str(p, "clientcoins"));
                if (serverCoins != null && clientCoins != null && clientCoins < serverCoins && user.coins > 0) {
                    String what = str(p, "descinfo");
                    credit(user, 0, Math.min(serverCoins - clientCoins, user.coins), what.isEmpty() ? "Coins spent" : what);
                }
                Integer speaker = num(str(p, "clientspeaker"));
                if (speaker != null && speaker >= 0 && speaker < user.speaker) user.speaker = speaker;
                JsonObject o = ok("");
                o.addProperty("delads", user.delads ? "1" : "0");
                o.addProperty("coins", String.valueOf(user.coins));
                o.addProperty("musicids", String.join(",", user.musicids));
                o.addProperty("speaker", String.valueOf(user.speaker));
                o.addProperty("coinsupdateindex", String.valueOf(user.updateIndex));
                return o;
            }
            case "ActivateRecommendCode": {
                String code = str(p, "recommenduserid");
                if (user.usedRecommend) return fail("You have already used a recommend code");
                if (code.equals(user.userid)) return fail("You cannot use your own recommend code");
                Account recommender = accounts.get(code);
                int award = server.get("recommendAward").getAsInt();
                if (recommender == null) return fail("Unknown recommend code");
                user.usedRecommend = true;
                credit(user, 1, award, "Recommend code " + code);
                credit(recommender, 1, award, "Recommended user " + user.userid);
                return ok("You got " + award + " coins");
            }
            case "ActivateGiftCard": {
                String code = str(p, "code").toUpperCase();
                if (!giftCards.containsKey(code)) return fail("Unknown gift card");
                if (usedCards.containsKey(code)) return fail("This gift card has already been used");
                usedCards.put(code, user.userid);
                int value = giftCards.get(code);
                credit(user, 1, value, "Gift card");
                JsonObject o = ok("");
                o.addProperty("value", value);
                return o;
            }
            case "PaypalOrder": {
                JsonObject o = order(user, 2, p);
                // A recorded order comes back as a failure, so the app always sees an incomplete
                // PayPal payment while the unpaid row stays in the history.
                return o.get("status").getAsString().equals("0") ? fail("The PayPal payment was not completed") : o;
            }
            case "ALiPayOrder": {
                JsonObject o = order(user, 3, p), alipay = server.getAsJsonObject("alipay");
                if (!o.has("tradeno")) return o;
                for (String k : new String[]{"partnerid", "selleraccount", "notifyurl"}) o.add(k, alipay.get(k));
                o.addProperty("privatekey", alipayKey);
                return o;
            }
            case "WXPayOrder": {
                JsonObject o = order(user, 4, p);
                if (!o.has("tradeno")) return o;
                o.add("partnerid", server.getAsJsonObject("wechat").get("partnerid"));
                // The prepay id is built from the trade number rather than obtained from WeChat
                // Pay. The sign is an MD5 over prepayid, noncestr and the Alipay key alone, unlike
                // WeChat Pay's signature over all the sorted parameters with the merchant key.
                o.addProperty("prepayid", "wx" + o.get("tradeno").getAsString());
                o.addProperty("noncestr", token());
                o.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                o.addProperty("packagevalue", "Sign=WXPay");
                StringBuilder sign = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest((o.get("prepayid").getAsString()
                        + o.get("noncestr").getAsString() + alipayKey).getBytes(StandardCharsets.UTF_8))) sign.append(String.format("%02X", b));
                o.addProperty("sign", sign.toString());
                return o;
            }
            case "GetOrderHistory": {
                JsonObject o = ok("");
                JsonArray history = new JsonArray();
                user.history.forEach(history::add);
                o.add("history", history);
                return o;
            }
            case "QueryUserMusicList": {
                JsonObject o = ok("");
                JsonArray items = new JsonArray();
                user.music.forEach(items::add);
                o.add("items", items);
                return o;
            }
            case "AddUserMusic": {
                if (str(p, "url").isEmpty()) return fail("No music file");
                JsonObject m = p.deepCopy();
                m.addProperty("id", String.valueOf(nextId++));
                user.music.add(m);
                JsonObject o = ok("");
                o.addProperty("ID", m.get("id").getAsString());
                return o;
            }
        }
        return fail("Unknown command " + cmd);
    }

    private boolean isMusic(String id) {
        for (JsonElement type : catalog.getAsJsonArray("music")) {
            for (JsonElement e : type.getAsJsonObject().getAsJsonArray("item")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) return true;
            }
        }
        return false;
    }

    private JsonObject anchorDetail(String name) {
        JsonObject a = anchors.get(name);
        if (a == null) return null;
        JsonObject o = ok(""), anchor = a.deepCopy(), sample = new JsonObject();
        anchor.remove("lang");
        anchor.remove("gender");
        o.add("anchor", anchor);
        sample.addProperty("name", name);
        sample.add("desc", a.get("desc"));
        sample.add("url", a.get("url"));
        JsonArray samples = new JsonArray();
        samples.add(sample);
        o.add("sample", samples);
        return o;
    }
}
