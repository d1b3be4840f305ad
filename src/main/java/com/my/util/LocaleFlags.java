/*
 * Maps lowercase language-region codes to flag drawable ids, in a plain set and a circle (flag_c_)
 * set, and reports the device's current locale as country-language. Both lookups compare whole
 * strings after lowercasing. They fall back to the US flag for unknown codes and return the Canada
 * flag for null. Several codes share a flag, e.g. es-es and es-us, or en-gb-wls and cy-gb.
 */
package com.my.util;

import android.os.Build;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;

import java.util.Locale;

public class LocaleFlags {

    /**
     * This method maps a locale code
     * in format e.g. fr-fr and returns an associated resource
     * id for the application
     */
    public static int getFlagResource(String lang_code) {

        // Null is handled apart from unknown codes: it yields flag_canada, while an unrecognised
        // code yields flag_usa.
        if(lang_code == null) return R.drawable.flag_canada;

        lang_code = lang_code.toLowerCase();
        
        // The chain is a sequence of string comparisons; adding a language means adding a branch
        // here and a matching one in getCircleFlagResource.
        if("en-us".equals(lang_code)) {
            return R.drawable.flag_usa;
        } else if("es-es".equals(lang_code)) {
            return R.drawable.flag_spanish;
        } else if("es-us".equals(lang_code)) {
            return R.drawable.flag_spanish;
        } else if("en-in".equals(lang_code)) {
            return R.drawable.flag_indian;
        } else if("de-de".equals(lang_code)) {
            return R.drawable.flag_german;
        } else if("it-it".equals(lang_code)) {
            return R.drawable.flag_italy;
        } else if("pl-pl".equals(lang_code)) {
            return R.drawable.flag_polish;
        } else if("is-is".equals(lang_code)) {
            return R.drawable.flag_iceland;
        } else if("ja-jp".equals(lang_code)) {
            return R.drawable.flag_japan;
        } else if("ro-ro".equals(lang_code)) {
            return R.drawable.flag_roman;
        } else if("da-dk".equals(lang_code)) {
            return R.drawable.flag_danish;
        } else if("fr-ca".equals(lang_code)) {
            // fr-ca uses the Canada flag, the same id returned for null.
            return R.drawable.flag_canada;
        } else if("pt-pt".equals(lang_code)) {
            return R.drawable.flag_portugal;
        } else if("pt-br".equals(lang_code)) {
            return R.drawable.flag_brazilian;
        } else if("tr-tr".equals(lang_code)) {
            return R.drawable.flag_turk;
        } else if("en-gb-wls".equals(lang_code)) {
            // Matching is exact, so "en-gb-wls" never falls through to the "en-gb" branch below,
            // and branch order does not change results.
            return R.drawable.flag_welsh;
        } else if("cy-gb".equals(lang_code)) {
            return R.drawable.flag_welsh;
        } else if("nb-no".equals(lang_code)) {
            return R.drawable.flag_norway;
        } else if("en-au".equals(lang_code)) {
            return R.drawable.flag_australia;
        } else if("sv-se".equals(lang_code)) {
            return R.drawable.flag_sweden;
        } else if("ko-kr".equals(lang_code)) {
            return R.drawable.flag_korea;
        } else if("en-gb".equals(lang_code)) {
            return R.drawable.flag_english;
        } else if("nl-nl".equals(lang_code)) {
            return R.drawable.flag_dutch;
        } else if("fr-fr".equals(lang_code)) {
            return R.drawable.flag_french;
        } else if("ru-ru".equals(lang_code)) {
            return R.drawable.flag_russia;
        } else if("cmn-cn".equals(lang_code)) {
            // This key has a three-letter language part, so "zh-cn" is not matched and gets the
            // default.
            return R.drawable.flag_china;
        } else if("es-mx".equals(lang_code)) {
            return R.drawable.flag_mexican;
        } else {
        	// Any other code, including a bare language such as "fr", gets flag_usa.
        	return R.drawable.flag_usa;
        }
    }
    
    
    /**
     * Mirrors getFlagResource key for key with the flag_c_ drawables; for null it returns the same
     * flag_canada id as getFlagResource.
     */
    public static int getCircleFlagResource(String lang_code) {

        if(lang_code == null) return R.drawable.flag_canada;

        lang_code = lang_code.toLowerCase();
        
        // Branches follow the same order as getFlagResource, so the two lists can be compared line
        // by line.
        if("en-us".equals(lang_code)) {
            return R.drawable.flag_c_usa;
        } else if("es-es".equals(lang_code)) {
            return R.drawable.flag_c_spanish;
        } else if("es-us".equals(lang_code)) {
            return R.drawable.flag_c_spanish;
        } else if("en-in".equals(lang_code)) {
            return R.drawable.flag_c_indian;
        } else if("de-de".equals(lang_code)) {
            return R.drawable.flag_c_german;
        } else if("it-it".equals(lang_code)) {
            return R.drawable.flag_c_italy;
        } else if("pl-pl".equals(lang_code)) {
            return R.drawable.flag_c_polish;
        } else if("is-is".equals(lang_code)) {
            return R.drawable.flag_c_iceland;
        } else if("ja-jp".equals(lang_code)) {
            return R.drawable.flag_c_japan;
        } else if("ro-ro".equals(lang_code)) {
            return R.drawable.flag_c_roman;
        } else if("da-dk".equals(lang_code)) {
            return R.drawable.flag_c_danish;
        } else if("fr-ca".equals(lang_code)) {
            return R.drawable.flag_c_canada;
        } else if("pt-pt".equals(lang_code)) {
            return R.drawable.flag_c_portugal;
        } else if("pt-br".equals(lang_code)) {
            return R.drawable.flag_c_brazilian;
        } else if("tr-tr".equals(lang_code)) {
            return R.drawable.flag_c_turk;
        } else if("en-gb-wls".equals(lang_code)) {
            return R.drawable.flag_c_welsh;
        } else if("cy-gb".equals(lang_code)) {
            return R.drawable.flag_c_welsh;
        } else if("nb-no".equals(lang_code)) {
            return R.drawable.flag_c_norway;
        } else if("en-au".equals(lang_code)) {
            return R.drawable.flag_c_australia;
        } else if("sv-se".equals(lang_code)) {
            return R.drawable.flag_c_sweden;
        } else if("ko-kr".equals(lang_code)) {
            return R.drawable.flag_c_korea;
        } else if("en-gb".equals(lang_code)) {
            return R.drawable.flag_c_english;
        } else if("nl-nl".equals(lang_code)) {
            return R.drawable.flag_c_dutch;
        } else if("fr-fr".equals(lang_code)) {
            return R.drawable.flag_c_french;
        } else if("ru-ru".equals(lang_code)) {
            return R.drawable.flag_c_russia;
        } else if("cmn-cn".equals(lang_code)) {
            return R.drawable.flag_c_china;
        } else if("es-mx".equals(lang_code)) {
            return R.drawable.flag_c_mexican;
        } else {
        	return R.drawable.flag_c_usa;
        }
    }

    /**
     * This method returns current default
     * country and language of the phone in
     * format: <country code>-<language code>
     * e.g. US-en, FR-fr, etc.
     */
    public static String getCurrentLocale() {

      Locale loc = null;
      // API 24 (N) and later expose a locale list whose first entry is the primary locale; older
      // versions offer only the single configuration.locale field.
      if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
          loc = MyApplication.getInstance().getResources().getConfiguration().getLocales().get(0);
      } else {
          loc = MyApplication.getInstance().getResources().getConfiguration().locale;
      }

        // Country comes first, e.g. "US-en", the reverse of the language-region order the flag
        // lookups compare against; an empty country gives "-en".
        return loc.getCountry() + "-" + loc.getLanguage();
    }

}
