/*
 * Stores the company code and login id in the shared preferences file, encrypted with AesCipher
 * under the key the application object holds, and reads them back decrypted. keyName maps each
 * DeviceKey to its preference name. putValue encrypts and then saves through PrefsUtils, and
 * readValue loads the value and, in Decryption mode, decrypts it. getParams bundles both decrypted
 * values with the application's login token into a parameter map. Cipher errors are logged, not
 * thrown.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

import crypto.AesCipher;

import org.apache.log4j.Logger;

import com.lanravex.android.wizhelper.WizHelperApplication;

/**
 * SharedPreference 에 사용자 정보를 저장/로딩 하기 위한 유틸리티 클래스.
 * 암호화에 사용하는 키는 WizHelperApplication 이 갖고 있다.
 */
public abstract class DeviceInfoStore {
    private final static Logger log = Logger.getLogger(DeviceInfoStore.class);

    static public enum DeviceKey {
        CpCode, LoginId
    }

    public static Map<String, String> getParams(final Context context) {
        final WizHelperApplication app = (WizHelperApplication)context.getApplicationContext();
        // A LinkedHashMap keeps the insertion order cpCode, loginId, loginToken for any caller
        // that serializes the map.
        final Map<String, String> map = new LinkedHashMap<>();
        map.put("cpCode", getValue(context, DeviceKey.CpCode));
        map.put("loginId", getValue(context, DeviceKey.LoginId));
        map.put("loginToken", app.getLoginToken());
        return map;
    }

    /**
     * The stored name can differ from the parameter name: CpCode is saved under companyCode but
     * returned by getParams as cpCode. A null key yields null here, which makes putValue and
     * readValue return without touching preferences.
     */
    private static String keyName(final DeviceKey key) {
        if(key == DeviceKey.CpCode) {
            return "companyCode";
        } else if(key == DeviceKey.LoginId) {
            return "loginId";
        }
        return null;
    }

    static public String getValue(final Context context, final DeviceKey key) {
        return readValue(context, key, CryptMode.Decryption);
    }

    static public void putValue(final Context context, final DeviceKey key, final String value) {
        final String keyName = keyName(key);
        if(keyName == null) {
            return;
        }
        final WizHelperApplication app = (WizHelperApplication)context.getApplicationContext();
        try {
            final String text = AesCipher.getInstance().encrypt(value, app.getKey());
            PrefsUtils.saveValue(context, keyName, text);
        } catch(final Exception ex) {
            // If encryption fails, nothing is saved and any earlier stored value remains.
            log.error("", ex);
        }
    }

    static public String readValue(final Context context, final DeviceKey key, final CryptMode mode) {
        final String keyName = keyName(key);
        if(keyName == null) {
            return null;
        }
        final WizHelperApplication app = (WizHelperApplication)context.getApplicationContext();
        final SharedPreferences prefs = PrefsUtils.getPrefs(context);
        String value = prefs.getString(keyName, null);
        // Encryption mode returns the stored ciphertext as it is. If decryption throws, the error
        // is logged and the ciphertext itself is returned, not null.
        if(value != null && mode == CryptMode.Decryption) {
            try {
                value = AesCipher.getInstance().decrypt(value, app.getKey());
            } catch(final Exception ex) {
                log.error(">>> DeviceUtils error ", ex);
            }
        }
        return value;
    }

    static public enum CryptMode {
        Decryption, Encryption
    }
}
