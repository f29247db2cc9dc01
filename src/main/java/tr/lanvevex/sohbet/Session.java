/*
 * Keeps the login session in the private session preferences. The bearer token is encrypted with
 * an AES-GCM key held in the Android Keystore and stored as base64 IV, a colon and base64
 * ciphertext; the user JSON is stored as plain text. save writes both, token decrypts on every
 * read, uid and username read fields of the user object, and clear wipes the preferences but
 * leaves the Keystore key.
 */
package tr.lanvevex.sohbet;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Oturum belleği: token Android Keystore anahtarıyla şifrelenir. */
public final class Session {
    public static final String SERVER = System.getProperty("sohbet.server", BuildConfig.SERVER_URL);

    /**
     * Creates the key the first time it is needed under the alias odax.session; later calls load
     * that same key from the Keystore.
     */
    static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("odax.session")) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("odax.session",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("odax.session", null);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static String token(Context context) {
        try {
            String combined = prefs(context).getString("token", "");
            if (combined.isEmpty()) return "";
            // Base64 output contains no ':', so the split gives the IV in parts[0] and the
            // ciphertext with its 128-bit tag in parts[1].
            String[] parts = combined.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.DEFAULT)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    public static void save(Context context, JSONObject response) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the Keystore picks a fresh random one; getIV reads it back to store
        // beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String encrypted = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(response.getString("token").getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // commit writes synchronously, so the new token can be read as soon as save returns.
        prefs(context).edit().putString("token", encrypted).putString("user", response.getJSONObject("user").toString()).commit();
    }

    public static String uid(Context context) {
        try { return new JSONObject(prefs(context).getString("user", "{}")).optString("id"); } catch (Exception error) { return ""; }
    }

    public static String username(Context context) {
        try { return new JSONObject(prefs(context).getString("user", "{}")).optString("username"); } catch (Exception error) { return ""; }
    }

    public static void clear(Context context) { prefs(context).edit().clear().commit(); }
}
