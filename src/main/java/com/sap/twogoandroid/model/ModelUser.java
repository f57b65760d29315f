/*
 * Holds one user's profile as read from server JSON and answers the questions the app asks about
 * that user. parse walks a JsonReader object key by key, maps each key to an Attribute and fills
 * the matching field, skipping unknown keys. The other methods then read these fields. The
 * terms-of-use checks and sharing options depend on the features set and the gamification data.
 * Company details come either from a parsed company object or from the flat company fields.
 * Contact edits keep phone and email in step with the contacts list, identity is the id alone,
 * sorting goes by display name with company, and the static getParams builds a request JSON object
 * from plain arguments.
 */
package com.sap.twogoandroid.model;

import android.telephony.PhoneNumberUtils;
import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.misc.Misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelUser extends AbstractModelPersistentObject implements Comparable<ModelUser>
{
    private static final long serialVersionUID = 1L;

    /**
     * Registers with initTemplate which Attribute keys belong to the "User" and "Account"
     * templates; this runs once when the class is loaded, before any parse call on it.
     */
    static
    {
        initTemplate(ModelUser.class, "User", new Attribute[] { Attribute.id, Attribute.externalId, Attribute.firstName, Attribute.lastName, Attribute.nickName, Attribute.primaryPhone, Attribute.primaryEmail, Attribute.logonName, Attribute.locale, Attribute.dateLocale, Attribute.timeLocale, Attribute.unitOfLengthLocale, Attribute.gender, Attribute.imageURL, Attribute.companyName, Attribute.companyLogoURL, Attribute.site, Attribute.company, Attribute.contacts, Attribute.realtimeRecordDate, Attribute.realtimePosition, Attribute.features, Attribute.groups, Attribute.account, Attribute.billing, Attribute.gamification, Attribute.achievements, Attribute.blocked, Attribute.b2cFree });
        initTemplate(ModelUser.class, "Account", new Attribute[] { Attribute.created, Attribute.lastActivityDate, Attribute.locked, Attribute.active, Attribute.expires, Attribute.lockReason, Attribute.locale, Attribute.termsOfUseAcceptanceDate, Attribute.termsOfUseId, Attribute.waiverAcceptanceDate, Attribute.inviteCode, Attribute.role });
    }

    public String externalId;
    public C.GENDER gender;
    /**
     * phone and email hold the primary SMS number and email address; addOrUpdateContact rewrites
     * them when matching contacts are added or changed.
     */
    public String firstName, lastName, nickName, phone, email;
    public String logonName;
    public String locale, dateLocale, timeLocale, unitOfLengthLocale;
    public String imageURL;
    /**
     * Private so that readers go through getCompanyName, which turns an empty value or a hidden
     * company into null.
     */
    private String companyName;
    public String companyLogoURL;
    public ArrayList<ModelContact> contacts;
    /**
     * hasFeature reads this set with no null check, so it must never be set to null; parse
     * replaces it when the features key is present.
     */
    public HashSet<C.FeatureType> features = new HashSet<C.FeatureType>();
    public HashSet<ModelGroup> groups = new HashSet<ModelGroup>();
    public ModelSite site;
    /**
     * Source of termsOfUseId and inviteCode for getAcceptedTOUId, isB2CFreeUser and
     * isCompanyUserWithNonCompanyEmail, each of which treats null as no account.
     */
    private ModelAccount account;
    public ModelBilling billing = null;
    public boolean blocked;
    public boolean b2cFree;
    private ModelCompany company = null; // created on demand from the company* properties when not parsed
    /**
     * Timestamp of realtimePosition; updateRealtimePosition compares on it to keep only the newer
     * position.
     */
    public long realtimeRecordDate;
    public ModelLocation realtimePosition;
    /**
     * While this is null, every needsToAccept check returns false.
     */
    public ModelGamification gamification = null;
    public HashSet<C.AchievementType> achievements = new HashSet<C.AchievementType>();
    public String companyLogo2URL;


    /**
     * Returns null for a null reader. Otherwise it consumes exactly one JSON object (beginObject,
     * one value per key, endObject), leaving the reader just past it so a caller can keep reading
     * the surrounding JSON; model is handed on to nested parsers.
     */
    public static ModelUser parse(JsonReader jsonObject, Model model) throws IOException
    {
        if (jsonObject == null)
            return null;
        
        ModelUser result = new ModelUser();
        
        jsonObject.beginObject();
        while (jsonObject.hasNext())
        {
            String the_field = jsonObject.nextName();
            // Every case below must consume exactly one value for this key, or the next nextName
            // call would land on a value instead of a name.
            Attribute attribute = getAttribute(the_field);
            switch (attribute)
            {
                case id:
                {
                    // -1 is the default handed to JSONHelper for this key.
                    result.id = JSONHelper.optLong(jsonObject, -1L);
                    continue;
                }
                case externalId:
                {
                    result.externalId = JSONHelper.optString(jsonObject, null);
                    continue;
                }
                case firstName:
                {
                    result.firstName = JSONHelper.optString(jsonObject, null);
                    continue;
                }
                case lastName:
                {
                    result.lastName = JSONHelper.optString(jsonObject, null);
                    continue;
                }
                case nickName:
                {
                    result.nickName = JSONHelper.optString(jsonObject, null);
                    continue;
                }
                case primaryPhone:
                {
                    // The default is "" rather than null, so the well-formed check below always
                    // gets a string.
                    result.phone = JSONHelper.optString(jsonObject, "");
                    // correct potentially incorrect phone numbers from the server
                    if (!PhoneNumberUtils.isWellFormedSmsAddress(result.phone))
                    {
                        // Only numbers that fail the SMS-address check are rewritten; well-formed
                        // ones are kept exactly as sent.
                        result.phone = Misc.getValidPhoneNumber(AppGlobal._context, result.phone);
                    }
                    continue;
                }
                case primaryEmail:
                {
                    result.email = JSONHelper.optString(jsonObject, "");
                    continue;
                }
                case logonName:
                {
                    result.logonName = JSONHelper.optString(jsonObject, "");
                    continue;
                }
                case locale:
                {
                    result.locale = JSONHelper.optString(jsonObject, null);
                    continue;
                }
                case dateLocale:
                {
                    result.dateLocale = JSONHelper.optString(jsonObject, null);
                    continue;
                }
                case timeLocale:
                {
                    result.timeLocale = JSONHelper.optString(jsonObject, null);
                    continue;
                }
                case unitOfLengthLocale:
                {
                    result.unitOfLengthLocale = JSONHelper.optString(jsonObject, null);
                    continue;
                }
                case gender:
                {
                    result.gender = C.getEnumValue(C.GENDER.class, jsonObject);
                    continue;
                }
                case blocked:
                {
                    result.blocked = JSONHelper.optBoolean(jsonObject, false);
                    continue;
                }
                case imageURL:
                {
                    result.imageURL = JSONHelper.optString(jsonObject, null);
                    continue;
                }
                case companyName:
                {
                    // Defaults to "" rather than null. getCompanyName shows "" as no company, but
                    // the company case below only fills companyName while it is still null, so a
                    // "" read here blocks that fallback.
                    result.companyName = JSONHelper.optString(jsonObject, "");
                    continue;
                }
                case companyLogoURL:
                {
                    result.companyLogoURL = JSONHelper.optString(jsonObject, null);
                    continue;
                }
                case companyLogo2URL:
                {
                    result.companyLogo2URL = JSONHelper.optString(jsonObject, null);
                    continue;
                }
                case site:
                {
                    result.site = JSONHelper.optJSONObject(jsonObject, model, ModelSite.class, null);
                    continue;
                }
                case company:
                {
                    // Keys arrive in server order. The fallbacks below only fill fields still null
                    // at this point, and a companyName, companyLogoURL or companyLogo2URL key read
                    // afterwards overwrites what was taken from the company object.
                    result.company = JSONHelper.optJSONObject(jsonObject, model, ModelCompany.class, null);

                    if(result.company != null)
                    {
                        // take over company attributes that are still missing
                        if(result.companyName == null)
                            result.companyName = result.company.name;
                        
                        if(result.companyLogoURL == null)
                            result.companyLogoURL = result.company.getLogoURL();
                        if(result.companyLogo2URL == null)
                            result.companyLogo2URL = result.company.getLogo2URL();
                    }
                    
                    continue;
                }
                case contacts:
                {
                    // If the key never appears, contacts stays null. getContactSMS and
                    // addOrUpdateContact handle that case.
                    result.contacts = JSONHelper.optJSONArray(jsonObject, model, ModelContact.class, JSONHelper.getEmptyArrayList());
                    continue;
                }
                case realtimeRecordDate:
                {
                    result.realtimeRecordDate = Model.parseTime(jsonObject, false);
                    continue;
                }
                case realtimePosition:
                {
                    result.realtimePosition = JSONHelper.optJSONObject(jsonObject, model, ModelLocation.class, null);
                    continue;
                }
                case features:
                {
                    // Replaces the empty set from the field initializer with the parsed set,
                    // rather than adding to it.
                    result.features = JSONHelper.optJSONArray(jsonObject, C.FeatureType.class, JSONHelper.getEmptyHashSet());
                    continue;
                }
                case achievements:
                {
                    result.achievements = JSONHelper.optJSONArray(jsonObject, C.AchievementType.class, JSONHelper.getEmptyHashSet());
                    continue;
                }
                case groups:
                {
                    // Unlike features and achievements, groups are added into the set already held
                    // by result instead of replacing it.
                    JSONHelper.optJSONArrayFill(jsonObject, model, ModelGroup.class,  result.groups);
                    continue;
                }
                case account:
                {
                    result.account = JSONHelper.optJSONObject(jsonObject, model, ModelAccount.class, null);
                    continue;
                }
                case billing:
                {
                    result.billing = JSONHelper.optJSONObject(jsonObject, model, ModelBilling.class, null);
                    continue;
                }
                case gamification:
                {
                    result.gamification = JSONHelper.optJSONObject(jsonObject, model, ModelGamification.class, null);
                    continue;
                }
                case b2cFree:
                {
                    result.b2cFree = JSONHelper.optBoolean(jsonObject, false);
                    continue;
                }
                default:
                {
                    // Unknown keys have their value skipped so the reader stays aligned on the
                    // next key.
                    jsonObject.skipValue();
                    continue;
                }
            }
        }
        
        // Closes the object opened by beginObject; without it the reader would stay inside this
        // user object.
        jsonObject.endObject();

        return result;
        
    }


    public boolean hasOwnImage()
    {
        // False when imageURL is null, or when urlContainsParameterValues reports a match for the
        // logonName parameter against the listed default names.
        return imageURL != null && !urlContainsParameterValues(imageURL, "logonName", "DefaultUnspecified", "DefaultMale", "DefaultFemale");
    }


    public long getAcceptedTOUId()
    {
        // -1 when no account was parsed.
        return account != null ? account.termsOfUseId : -1;
    }

    /**
     * Checks if (serverside!) the user has opted out from lottery participation and if not - checks if he/she already accepted / declined the lottery participation TOU or not.
     * 
     * @return true if lottery participation TOU should be shown to this user, false otherwise.
     */
    public boolean needsToAcceptLotteryTOU()
    {
        // Example: gamification present, no GamificationOptOut_Lottery feature and lotteryStatus
        // still null gives true; a recorded status, the opt-out feature or missing gamification
        // gives false.
        return gamification != null && !hasFeature(C.FeatureType.GamificationOptOut_Lottery) && gamification.lotteryStatus == null;
    }


    /**
     * Checks if (serverside!) the user has opted out from experience participation and if not - checks if he/she already accepted / declined the experience participation TOU or not.
     * 
     * @return true if experience participation TOU should be shown to this user, false otherwise.
     */
    public boolean needsToAcceptExperienceTOU()
    {
        // Same rule as the lottery check, applied to the experience opt-out feature and
        // experienceStatus.
        return gamification != null && !hasFeature(C.FeatureType.GamificationOptOut_Experience) && gamification.experienceStatus == null;
    }


    /**
     * Checks if (serverside!) the user has accepted / declined the leaderboard TOU or not.
     * 
     * @return true if leaderboard TOU should be shown to this user, false otherwise.
     */
    public boolean needsToAcceptLeaderboardTOU()
    {
        // Unlike the other checks, this one needs the Gamification_UILeaderboard feature to be
        // present, rather than an opt-out feature to be absent.
        return gamification != null && hasFeature(C.FeatureType.Gamification_UILeaderboard) && gamification.leaderboardStatus == null;
    }

    /**
     * True only with gamification data, no GamificationOptOut_SharedDistance feature and no
     * sharedDistanceStatus recorded yet.
     */
    public boolean needsToAcceptSharedDistanceTOU()
    {
        return gamification != null && !hasFeature(C.FeatureType.GamificationOptOut_SharedDistance) && gamification.sharedDistanceStatus == null;
    }
    
    /**
     * Adds a new contact or updates the associated with the contact type (phone or email) property (phone, email) if it's the primary contact.
     * 
     * @param _contact
     */
    public synchronized void addOrUpdateContact(ModelContact _contact)
    {
        // Creates the list on first use so the loop and the add below never see null.
        if (contacts == null)
            contacts = new ArrayList<ModelContact>();
        // The primary email is replaced before the lookup, whether or not the contact already
        // exists. The primary phone is replaced below, for an existing contact only when it is the
        // primary one, and for a new SMS contact always. Other contact types leave both alone.
        switch (_contact.type)
        {
            case EMail:
            {
                email = _contact.detail;
                break;
            }
        }
        // contact already existing?
        for (ModelContact the_contact : contacts)
        {
            // Contacts are matched by id, not by detail; the first match is updated in place and
            // the method returns, so a known id is never added a second time.
            if (the_contact.id == _contact.id)
            {
                // is primary contact?
                if (the_contact.detail.equals(phone))
                {
                    // Example: phone "111" and an existing contact whose detail is "111", now
                    // changed to "222", moves phone to "222"; a non-primary contact leaves phone
                    // alone.
                    phone = _contact.detail;
                }
                the_contact.detail = _contact.detail;
                the_contact.verified = _contact.verified;
                the_contact.usageTypes = _contact.usageTypes;
                return;
            }
        }
        // Reached only for an id not yet in the list; a new SMS contact becomes the primary phone
        // even if one was already set.
        if (C.ContactType.SMS == _contact.type)
            phone = _contact.detail;
        contacts.add(_contact);
    }


    /**
     * Only a strictly later realtimeRecordDate replaces both position and date, so an equal or
     * older record keeps the current one. Like addOrUpdateContact, it locks on this instance.
     */
    public synchronized void updateRealtimePosition(ModelUser that)
    {
        if (that.realtimeRecordDate > realtimeRecordDate)
        {
            realtimePosition = that.realtimePosition;
            realtimeRecordDate = that.realtimeRecordDate;
        }
    }


    public void log()
    {
        Logger.d(getClass(), toString());
    }


    @Override
    public String toString()
    {
        return "User [" + id + "] (" + firstName + " " + lastName + ")";
    }

    @Override
    public boolean equals(Object that)
    {
        // Equality uses only id plus the exact runtime class, so an instance of a subclass never
        // equals a ModelUser with the same id; hashCode hashes the same id to stay consistent.
        return that != null && that.getClass() == this.getClass() && this.id == ((ModelUser) that).id;
    }


    @Override
    public int hashCode()
    {
        return Long.valueOf(this.id).hashCode();
    }

    public boolean hasFeature(C.FeatureType feature)
    {
        return features.contains(feature);
    }
    
    public boolean hasAchievement(C.AchievementType achievement)
    {
        // Guards against null, since parse replaces achievements with whatever JSONHelper returns.
        return achievements != null && achievements.contains(achievement);
    }

    public int compareTo(ModelUser that)
    {
        // Orders by getFullNameWithCompany, ignoring case through Misc.compareToIgnoreCase; two
        // users with different ids but the same name and company compare as 0 while not being
        // equal.
        return Misc.compareToIgnoreCase(this.getFullNameWithCompany(), that.getFullNameWithCompany());
    }


    public String getFullName()
    {
        return firstName + " " + lastName;
    }
    

    public String getFullNameWithCompany()
    {
        // Example: firstName "Ann", lastName "Lee" and company "Acme" give "Ann Lee (Acme)"; with
        // a null company name the result is just "Ann Lee".
        String company = getCompanyName();
        String result = getFullName();
        if(company != null)
            result += " (" + company + ")";
        
        return result;
    }
    

    public String getCompanyName()
    {
        // Returns null both for "" and when the HideCompanyInformation feature is set, so callers
        // treat a hidden company like having none; a null companyName also stays null.
        return "".equals(companyName) || hasFeature(C.FeatureType.HideCompanyInformation) ? null : companyName;
    }

    
    public String getCompanyLogoURL()
    {
        // The flat URL field wins; company.getLogoURL is consulted only when the field is null and
        // a company object exists.
        return companyLogoURL != null ? companyLogoURL : company != null ? company.getLogoURL() : null;
    }
    
    
    public String getCompanyLogo2URL()
    {
        return companyLogo2URL != null ? companyLogo2URL : company != null ? company.getLogo2URL() : null;
    }

    
    public ModelContact getContactSMS()
    {
        // Returns the first SMS contact in list order, or null when there is none.
        if (this.contacts == null)
            return null;
        for (ModelContact contact : this.contacts)
        {
            if (C.ContactType.SMS == contact.type)
                return contact;
        }

        return null;
    }
    
    
    public List<C.Sharing> getSharingOptions(Model model)
    {
        List<C.Sharing> result = new ArrayList<C.Sharing>();
        
        // external
        boolean enableSharingFacebook = !hasFeature(C.FeatureType.SocialSharingOptOut_Facebook);
        boolean enableSharingGoogle = !hasFeature(C.FeatureType.SocialSharingOptOut_Google);
        boolean enableSharingTwitter = !hasFeature(C.FeatureType.SocialSharingOptOut_Twitter);
        boolean enableSharingEMail = !hasFeature(C.FeatureType.SocialSharingOptOut_eMail);

        // External is offered while at least one of the four external channels is not opted out;
        // only all four opt-out features together remove it.
        if(enableSharingFacebook || enableSharingGoogle || enableSharingTwitter || enableSharingEMail)
            result.add(C.Sharing.External);

        // With a null model, only External can be returned.
        if(model != null)
        {
            ModelCommunity follower = model.getCommunity("Follower");
            // Follower sharing needs a Follower community with at least one member plus the opt-in
            // feature.
            if(follower != null && follower.members.size() > 0)
            {
                if(hasFeature(C.FeatureType.SocialSharingOptIn_TwoGoCommunity))
                    result.add(C.Sharing.FollowerFollowing);
            }
            
            // Any community other than Follower and Following counts toward Community sharing.
            List<ModelCommunity> _comms = model.getCommunitiesExcept("Follower", "Following");
            if(_comms.size() > 0 && hasFeature(C.FeatureType.SocialSharingOptIn_TwoGoCommunityExt))
            {
                result.add(C.Sharing.Community);
            }
        }
        
        return result;
    }
    

    public boolean isB2CFreeUser()
    {
        // All three must hold: an account exists, its inviteCode equals "B2C_FREE", and the
        // b2cFree flag parsed from the user object is true.
        return account != null && "B2C_FREE".equals(account.inviteCode) && b2cFree;
    }
    

    public boolean matchesSearchTerm(String _searchTerm)
    {
        // A null or blank term matches every user. Example: "  LEE " is trimmed and lowercased to
        // "lee", which matches lastName "Lee" as a substring.
        boolean result = true;
        
        if(_searchTerm != null)
        {
            _searchTerm = _searchTerm.trim();
            // search independent of upper and lower case
            if (_searchTerm.length() != 0)
            {
                // An English locale keeps the lowercasing independent of the device locale.
                _searchTerm = _searchTerm.toLowerCase(Locale.ENGLISH);
                String _firstName = firstName != null ? firstName.toLowerCase(Locale.ENGLISH) : "";
                // test first name match
                if(_firstName.indexOf(_searchTerm) == -1)
                {
                    // test last name match
                    String _lastName  = lastName  != null ? lastName.toLowerCase(Locale.ENGLISH)  : "";
                    if(_lastName.indexOf(_searchTerm) == -1)
                    {
                        // test phone  match
                        String  _phone = phone !=  null ? phone.toLowerCase(Locale.ENGLISH) : "";
                        if(_phone.indexOf(_searchTerm) == -1)
                        {
                            // test email match
                            String _email = email != null ? email.toLowerCase(Locale.ENGLISH) : "";
                            if(_email.indexOf(_searchTerm) == -1)
                            {
                                // test company match
                                String _companyName = getCompanyName() != null ? getCompanyName().toLowerCase(Locale.ENGLISH) : "";
                                if(_companyName.indexOf(_searchTerm) == -1)
                                {
                                    result = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    
    public ModelCompany getCompany()
    {
        ModelCompany result = null;
        // B2C free users always get null, and nothing is cached for them.
        if (!isB2CFreeUser())
        {
            if (company != null)
            {
                result = company;
            }
            else if (companyName != null)
            {
                // Builds a company with id -1 from companyName. If either logo URL is set, it adds
                // a branding that carries both URLs.
                result = new ModelCompany();
                result.id = -1;
                result.name = companyName;

                if (companyLogoURL != null || companyLogo2URL != null) {
                    ModelBranding branding = new ModelBranding();
                    branding.logoURL  = companyLogoURL;
                    branding.logo2URL = companyLogo2URL;

                    result.branding  = branding;
                }
                // Cached in company, so later calls return the same object and getPrimaryColor and
                // getSecondaryColor can use it.
                company = result;
            }
        }
        return result;        
    }
    
    
    public boolean isCompanyUserWithNonCompanyEmail()
    {
        // True for any account with a non-null inviteCode unless the user is B2C free.
        return account != null && account.inviteCode != null && !isB2CFreeUser();
    }

    public ModelFriend toModelFriend()
    {
        // The primary phone and email go first, then SMS and email contact details not already
        // present, so neither list holds the same detail twice; other contact types are ignored.
        ModelFriend _result = new ModelFriend();
        
        _result.id = Long.toString(id);
        _result.source = ModelFriend.ContactSource.TWOGO;
        _result.displayName = getFullName();
        _result.firstName = firstName;
        _result.lastName = lastName;
        if (phone != null) _result.phones.add(phone);
        if (email != null) _result.emails.add(email);
        if (contacts != null)
        {
            for (ModelContact contact : contacts)
            {
                switch (contact.type)
                {
                    case SMS:
                    {
                        if (!_result.phones.contains(contact.detail))
                            _result.phones.add(contact.detail);
                        break;
                    }
                    case EMail:
                    {
                        if (!_result.emails.contains(contact.detail))
                            _result.emails.add(contact.detail);
                        break;
                    }
                }
            
            }
        }
        
        return _result;
    }


    public boolean usesMiles()
    {
        // True only when unitOfLengthLocale converts through Localization.toLocale to exactly
        // Locale.US; null or any other locale, such as en_GB, gives false.
        return this.unitOfLengthLocale != null && Locale.US.equals(Localization.toLocale(this.unitOfLengthLocale));
    }


    
    public Integer getPrimaryColor()
    {
        Integer primaryColor = null;
        // Reads the company field directly rather than calling getCompany, so this is null until a
        // company is parsed or built by getCompany.
        if (this.company != null)
        {
            primaryColor = this.company.getPrimaryColor();
        }

        return primaryColor;
    }


    
    public Integer getSecondaryColor()
    {
        Integer secondaryColor = null;
        // Same rule as getPrimaryColor: null until the company field is set.
        if (this.company != null)
        {
            secondaryColor = this.company.getSecondaryColor();
        }

        return secondaryColor;
    }

    public static JSONObject getParams(String _email, String _phone, String _password, String _firstName,
            String _lastName, String _addressLabelHome, String _addressCommentHome,
            double _addressLatitudeHome, double _addressLongitudeHome, boolean _addressLocationModifiedHome,
            String _addressLabelWork, String _addressCommentWork, Double _addressLatitudeWork,
            Double _addressLongitudeWork, Boolean _addressLocationModifiedWork, String _site, Locale _locale,
            Long _campaignId, String _externalUserId)
    {
        try
        {
            // Each argument goes into a new JSONObject under a fixed key through
            // JSONHelper.putValue; how a null argument is written is up to putValue.
            JSONObject params = new JSONObject();

            JSONHelper.putValue(params, "email", _email);
            JSONHelper.putValue(params, "smsNumber", _phone);
            JSONHelper.putValue(params, "password", _password);
            JSONHelper.putValue(params, "firstName", _firstName);
            JSONHelper.putValue(params, "lastName", _lastName);
            
            JSONHelper.putValue(params, "homeAddressLabel", _addressLabelHome);
            JSONHelper.putValue(params, "homeAddressComment", _addressCommentHome);
            // The home coordinates and modified flag are primitives, so they always carry a value,
            // while the work ones are boxed and may be null.
            JSONHelper.putValue(params, "homeAddressLatitude", _addressLatitudeHome);
            JSONHelper.putValue(params, "homeAddressLongitude", _addressLongitudeHome);
            JSONHelper.putValue(params, "homeAddressLocationModified", _addressLocationModifiedHome);
            
            JSONHelper.putValue(params, "workAddressLabel", _addressLabelWork);
            JSONHelper.putValue(params, "workAddressComment", _addressCommentWork);
            JSONHelper.putValue(params, "workAddressLatitude", _addressLatitudeWork);
            JSONHelper.putValue(params, "workAddressLongitude", _addressLongitudeWork);
            JSONHelper.putValue(params, "workAddressLocationModified", _addressLocationModifiedWork);
            
            JSONHelper.putValue(params, "siteToken", _site);
            
            JSONHelper.putValue(params, "locale", _locale);
            JSONHelper.putValue(params, "campaignId", _campaignId);
            JSONHelper.putValue(params, "externalUserId", _externalUserId);
            
            return params;
        }
        catch (JSONException jsonEx)
        {
            // A JSONException is rethrown unchecked, so callers need no checked exception
            // handling.
            throw new RuntimeException(jsonEx);
        }
    }
   
    
    
}
