/*
 * Holds a terms-of-use agreement with its change summary, full terms and privacy statement, plus
 * translated copies of itself. parse reads these fields from JSON and recurses into translations
 * as nested agreements. toHTML uses getLocalizedAgreement to pick the translation that best fits a
 * requested locale, then concatenates the chosen sections into one HTML string. getParams builds
 * the request body for fetching an agreement, and equality depends on id alone.
 */
package com.sap.twogoandroid.model;

import android.content.Context;
import android.util.JsonReader;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.Localization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelAgreement extends AbstractModelPersistentObject {
    private static final long serialVersionUID = 1L;
    
    public String content;
    public String privacyStatement;
    public String changes;
    public Locale locale;
    /**
     * Each translation is a full ModelAgreement parsed by the same method, so it carries its own
     * locale. Only this list is searched when choosing a translation, not translations nested
     * inside it.
     */
    public ArrayList<ModelAgreement> translations;
    
    public static ModelAgreement parse(JsonReader json, Model model) throws IOException {
        ModelAgreement result = null;
        if(json != null) {
            result = new ModelAgreement();
            json.beginObject();
            while (json.hasNext()) {
                String key = json.nextName();
                Attribute attr = getAttribute(key);
                switch (attr) {
                case id:
                    result.id = JSONHelper.optLong(json, -1L);
                    break;
                case content:
                    result.content = JSONHelper.optString(json, null);
                    break;
                case privacyStatement:
                    result.privacyStatement = JSONHelper.optString(json, null);
                    break;
                case changes:
                    result.changes = JSONHelper.optString(json, null);
                    break;
                case locale:
                    String localeAsString = JSONHelper.optString(json, null);
                    if(localeAsString != null) {
                        // If the locale string is null, locale stays null, and such a translation
                        // can then never be chosen by getLocalizedAgreement.
                        result.locale = Localization.toLocale(localeAsString);
                    }
                    break;
                case translations:
                    // The null fallback means a missing list leaves translations null, which
                    // getLocalizedAgreement checks before iterating.
                    result.translations = JSONHelper.optJSONArray(json, model, ModelAgreement.class, null);
                    break;
                default:
                    json.skipValue();
                    break;
                }
            }
            json.endObject();
        }
        return result;
    }
    
    /**
     * Create the JSONObject for an agreement request
     * 
     * @param siteId
     * @return JSONObject
     */
    public static JSONObject getParams(Long siteId, Long contactId, String verifyHash, String siteToken) {
        // JSONHelper.putValue can throw the checked JSONException. It is wrapped in a
        // RuntimeException so callers need no try block.
        try {
            JSONObject params = new JSONObject();
            JSONHelper.putValue(params, "siteId", siteId);
            JSONHelper.putValue(params, "contactId", contactId);
            JSONHelper.putValue(params, "verifyHash", verifyHash);
            JSONHelper.putValue(params, "siteToken", siteToken);
            return params;
        } catch (JSONException json) {
            throw new RuntimeException(json);
        }
    }

    
    @Override
    public String toString() {
        return "Agreement [" + id + "]";
    }

    @Override
    public boolean equals(Object o) {
        // Two agreements are equal when they have the exact same runtime class and the same id,
        // whatever their text or locale. hashCode uses the same id, so hash-based collections stay
        // consistent with equals.
        return (o != null && o.getClass() == this.getClass() && this.id == ((ModelAgreement) o).id);
    }
    
    @Override
    public int hashCode() {
        return Long.valueOf(this.id).hashCode();
    }
    
    /**
     * Selection order is an exact locale match among translations, else the last translation whose
     * language matches, else this record. For candidate de_CH with translations de_DE, fr_FR and
     * de_AT, there is no exact match, so de_AT is returned. If de_CH were anywhere in the list, it
     * would win regardless of its position. A null candidate or null translations returns this.
     */
    private ModelAgreement getLocalizedAgreement(Locale candidate) {
        ModelAgreement result = this;
        if(candidate != null) {
            ModelAgreement exactMatch = null;
            ModelAgreement sameLanguageMatch = null;
            
            if(this.translations != null) {
                for(ModelAgreement tl : this.translations) {
                    if(candidate.equals(tl.locale)) {
                        exactMatch = tl;
                    } else {
                        if(tl.locale != null && candidate.getLanguage().equals(tl.locale.getLanguage())) {
                            sameLanguageMatch = tl;
                        }
                    }
                }
            }
            
            if(exactMatch != null) {
                // an exact match is preferred
                result = exactMatch;
            } else {
                if(sameLanguageMatch != null) {
                    // we have now some match on language level, so don't use the main record
                    result = sameLanguageMatch;
                }
            }
                        
        }
        return result;
    }
    
    public String toHTML(Context context, Locale locale) {
        // Shortcut for all three sections with headers.
        return toHTML(context, Content.ALL, true, locale);
    }
    
    public static enum Content {
        /**
         * every section
         */
        ALL,
        /**
         * the changes
         */
        SUMMARY, 
        /**
         * the full set of terms of use
         */
        TERMS_OF_USE, 
        /**
         * the privacy statement
         */
        PRIVACY_STATEMENT
    }
    
    /**
     * Sections are appended in the fixed order summary, terms of use, privacy statement. A section
     * that is null or only whitespace is left out together with its header, so an agreement with
     * no text returns an empty string. Header text comes from context resources, so context is
     * used only when headers is true and a section is present.
     */
    public String toHTML(Context context, Content desiredContent, boolean headers, Locale locale) {
        String result = "";
        
        // SELECT A TRANSLATION IF NECESSARY
        ModelAgreement agreement = this.getLocalizedAgreement(locale);
        
        if(desiredContent == Content.ALL || desiredContent == Content.SUMMARY) {

            // SUMMARY
            if(agreement.changes != null && agreement.changes.trim().length() > 0) {

                if(headers) {
                    result += "<b>" + context.getString(R.string.title_terms_of_use_summary) +  "</b><br/><br/>";
                }
                result += agreement.changes;
            }
        }
        
        // TERMS OF USE
        if(desiredContent == Content.ALL || desiredContent == Content.TERMS_OF_USE) {
            // TERMS OF USE
            if(agreement.content != null && agreement.content.trim().length() > 0) {
                if(headers) {
                    // The leading breaks separate this header from the summary, but they are added
                    // even when no summary precedes them, so the result can begin with them.
                    result += "<br/><br/><b>" +  context.getString(R.string.title_terms_of_use_tou) + "</b><br/><br/>";
                }
                result += agreement.content; 
            }
        }
        
        // PRIVACY STATEMENT
        if(desiredContent == Content.ALL || desiredContent == Content.PRIVACY_STATEMENT) {
            if(agreement.privacyStatement != null && agreement.privacyStatement.trim().length() > 0) {
                if(headers) {
                    result += "<br/><br/><b>" +  context.getString(R.string.title_terms_of_use_privacy_statement) + "</b><br/><br/>";
                }
                result += agreement.privacyStatement; 
            }
        }
        
        
        return result;
    }

}
