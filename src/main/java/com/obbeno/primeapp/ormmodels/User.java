/*
 * ORMLite row for the user, holding account, billing and session data; several profile, offer and
 * referral fields are kept only in memory. The user id and password are stored AES-encrypted under
 * a key derived from an MD5 of a fixed salt plus the device id. Before encryption each value is
 * prefixed with an MD5 of the salt, and the result is Base64-encoded. Billing expiry is stored
 * behind an MD5 check prefix. isExpired combines that expiry with the configuration's server time
 * and caches the answer until setBillingExpiry or resetExpiryCalculations clears it.
 */
package com.obbeno.primeapp.ormmodels;

import android.text.TextUtils;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.obbeno.primeapp.app.ObbenoPrime;

import unnamed.CryptoUtil;
import unnamed.DebugLog;
import unnamed.DeviceInfo;
import unnamed.ObbenoUtils;

@DatabaseTable(tableName = "user")
public class User {

    @DatabaseField(columnName = BILLING_PACKAGE_ID)
    String billingPackageid;
    @DatabaseField(columnName = BILLING_MSISDN)
    String billingMsisdn;
    @DatabaseField(columnName = BILLING_CARRIERID)
    String billingCarrierid;
    @DatabaseField(columnName = BILLING_SUBSCRIPTION_TYPE)
    String billingSubscriptionType;

    @DatabaseField(columnName = USER_TYPE)
    String userType;

    /**
     * New objects default to "1.0"; rows read from the database take the stored value instead.
     */
    @DatabaseField(columnName = TABLE_VERSION)
    String tableVersion = "1.0";

    /**
     * Used by all three protected values: it seeds the AES key, the 32-character prefix placed
     * before encrypted plaintext, and the check prefix on billing expiry. Changing it makes every
     * stored id, password and expiry unreadable.
     */
    private final String saltSeed = "7783c648-3ac8-4600-b670-793e7a8843fe";

    /**
     * Primary key holding the encrypted Base64 form written by setUserId, not the plain id.
     */
    @DatabaseField(columnName = USER_ID, id = true)
    String userId;

    @DatabaseField(columnName = PWD64)
    String pwd64;

    @DatabaseField(columnName = USER_NAME)
    String userName;

    @DatabaseField(columnName = USER_PHONE)
    String userPhone;

    @DatabaseField(columnName = USER_GENDER)
    String userGender;

    @DatabaseField(columnName = USER_DOB)
    String userDOB;

    @DatabaseField(columnName = SESSION_ID)
    String SessionId;

    @DatabaseField(columnName = BILLING_STATUS)
    String BillingStatus;

    @DatabaseField(columnName = BILLING_EXPIRY)
    String billingExpiry;

    /**
     * Cache flag for isExpired; while it is true, isExpired returns the stored isExpired value
     * without reading configuration again.
     */
    private boolean billingExpiryCalculationsDone = false ;

    private boolean isExpired = true;

    /**
     * Fields from here to invitesAccepted that have no DatabaseField annotation live only in
     * memory and are back at their defaults after a reload from the database.
     */
    private String userPicture;

    private String userMessage;

    private String userMessageTitle;

    private String userStatusInfo;

    private String billingGateway;

    private String billingPartner;

    private long oldUserBillingExpiry = 0;

    private String oldUserId;

    String userEnteredMsisdn;

    @DatabaseField(columnName = USER_MSISDN)
    String userMsisdn;

    private String userOfferText;

    private String userOfferTitle;

    /**
     * Counters are kept as strings that default to "0".
     */
    private String freeDaysEarned = "0";

    private String freeDaysRemaining = "0";

    public User() {

    }

    private String invitesAccepted = "0";

    /**
     * Peer rows that refer back to this user; ORMLite fills this collection when the user is read
     * through a DAO.
     */
    @ForeignCollectionField(columnName = PEERS)
    ForeignCollection<Peer> peers;

    public String getBillingPackageid() {
        return billingPackageid;
    }

    public void setBillingPackageid(String billingPackageid) {
        this.billingPackageid = billingPackageid;
    }

    public String getBillingMsisdn() {
        return this.billingMsisdn;
    }

    public void setBillingMsisdn(String msisdn) {
        this.billingMsisdn = msisdn;
    }

    public String getBillingCarrierid() {
        return billingCarrierid;
    }

    public void setBillingCarrierid(String billingCarrierid) {
        this.billingCarrierid = billingCarrierid;
    }

    public String getBillingSubscriptionType() {
        return billingSubscriptionType;
    }

    public void setBillingSubscriptionType(String billingSubscriptionType) {
        this.billingSubscriptionType = billingSubscriptionType;
    }

    public String getUserType() {
        return this.userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setTableVersion(String tableVersion) {
        this.tableVersion = tableVersion;
    }

    public String getTableVersion() {
        return this.tableVersion;
    }

    /**
     * Reverses setUserId: Base64-decode, AES-decrypt with the device-bound key, then drop the
     * first 32 characters, which are the salt digest. Returns null for an empty stored value, or
     * when any step throws, after logging the error.
     */
    public String getUserId() {
        String userId = null ;
        if ( ! android.text.TextUtils.isEmpty(this.userId)) {
            try {
                byte[] data = CryptoUtil.decodeBase64ToBytes(this.userId);
                // Key material is recomputed on every call from the salt and the current device
                // id, so a change of device id changes the key.
                byte[] keySeed = ObbenoUtils.md5Hex(
                        saltSeed + DeviceInfo.getDeviceId()).getBytes();

                byte[] r = CryptoUtil.decryptAes(
                        keySeed, data);
                userId = new String(r, "utf-8").substring(32);
            } catch (Exception e) {
                DebugLog.logWarningTagWithError(TAG,
                        "getUserId error: " + e.toString(), e);
            }
        }
        return userId;
    }

    /**
     * Stores the id encrypted, with the salt digest placed before it as plaintext; for example,
     * with a 32-character digest an id "u1" becomes a 34-character plaintext before AES and
     * Base64. If encryption throws, the raw argument is stored unchanged after logging.
     */
    public void setUserId(String userId) {
        try {
            byte[] keySeed = ObbenoUtils.md5Hex(
                    saltSeed + DeviceInfo.getDeviceId()).getBytes();
            String text = ObbenoUtils.md5Hex(saltSeed) + userId;
            byte[] data = CryptoUtil.encryptAes(keySeed, text.getBytes());
            userId = CryptoUtil.encodeBytesToBase64(data);
        } catch (Exception e) {
            DebugLog.logWarningTagWithError("jdoe",
                    "getPwd64 error: " + e.toString(), e);
        }
        this.userId = userId;
    }



    /**
     * Same decryption as getUserId, but on failure it returns whatever pwd held when the step
     * threw instead of null. That is the stored encrypted text if decoding or decryption failed,
     * or the full decrypted text if only the prefix cut failed.
     */
    public String getPwd64() {
        String pwd = null;
        if (TextUtils.isEmpty(this.pwd64)) {
            pwd = null;
        } else {
            pwd = this.pwd64;

            try {
                byte[] pwdbytes = CryptoUtil.decodeBase64ToBytes(this.pwd64);

                byte[] keySeed = ObbenoUtils.md5Hex(
                        saltSeed + DeviceInfo.getDeviceId()).getBytes();

                byte[] r = CryptoUtil.decryptAes(keySeed,
                        pwdbytes);
                pwd = new String(r, "utf-8");
                pwd = pwd.substring(32);
            } catch (Exception e) {
                DebugLog.logWarningTagWithError(TAG,
                        "getPwd64 error: " + e.toString(), e);
            }
        }
        return pwd;
    }

    /**
     * Encrypts exactly as setUserId does, so getPwd64 on the same device returns the text passed
     * in here.
     */
    public void setPwd64(String pwd64) {
        try {
            byte[] keySeed = ObbenoUtils.md5Hex(
                    saltSeed + DeviceInfo.getDeviceId()).getBytes();
            String text = ObbenoUtils.md5Hex(saltSeed) + pwd64;
            byte[] data = CryptoUtil.encryptAes(keySeed, text.getBytes());
            pwd64 = CryptoUtil.encodeBytesToBase64(data);
        } catch (Exception e) {
            DebugLog.logWarningTagWithError("jdoe",
                    "getPwd64 error: " + e.toString(), e);
        }

        this.pwd64 = pwd64;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUserGender() {
        return userGender;
    }

    public void setUserGender(String userGender) {
        this.userGender = userGender;
    }

    public String getUserDOB() {
        return userDOB;
    }

    public void setUserDOB(String userDOB) {
        this.userDOB = userDOB;
    }

    public ForeignCollection<Peer> getPeers() {
        return peers;
    }

    public void setPeers(ForeignCollection<Peer> peers) {
        this.peers = peers;
    }

    public void setUserOfferText(String userOfferText) {
        this.userOfferText = userOfferText;
    }

    public String getUserOfferText() {
        return this.userOfferText;
    }

    public void setUserOfferTitle(String userOfferTitle) {
        this.userOfferTitle = userOfferTitle;
    }

    public String getUserOfferTitle() {
        return this.userOfferTitle;
    }

    public String getSessionId() {
        // Never returns null; a missing session id reads as an empty string.
        return SessionId == null? "": SessionId;
    }

    public void setSessionId(String sessionId) {
        this.SessionId = sessionId;
    }

    public String getBillingStatus() {
        // An unset status reads as "DEACTIVATED".
        return BillingStatus == null? "DEACTIVATED": BillingStatus;
    }

    public void setBillingStatus(String billingStatus) {
        BillingStatus = billingStatus;
    }

    /**
     * The stored text is a 32-character digest of salt plus time, followed by the time itself, and
     * the time is accepted only if the recomputed digest matches that prefix. For time "5000" the
     * stored value is the digest followed by "5000", and this returns 5000. A null, short, altered
     * or unparsable value gives 0.
     */
    public long getBillingExpiry() {
        long billingExpiry = 0;
        try {
            String serverTime = this.billingExpiry.substring(32);
            String startSequence = ObbenoUtils.md5Hex(saltSeed + serverTime);
            if (this.billingExpiry.startsWith(startSequence))
                billingExpiry = Long.parseLong(serverTime);
        } catch (Exception e) {
        }
        return billingExpiry;
    }

    /**
     * Clears the isExpired cache first, so the next check uses the new value; dateTime must be in
     * the same unit as configuration.getTimeAtServer() for the comparison in isExpired to hold.
     */
    public void setBillingExpiry(String dateTime) {
        resetExpiryCalculations();
        billingExpiry = ObbenoUtils.md5Hex(saltSeed + dateTime) + dateTime;
    }

    public void resetExpiryCalculations() {
        billingExpiryCalculationsDone = false ;
    }

    /**
     * Order matters: an all-free configuration makes every user unexpired and is checked before
     * the guest rule, and only after both is the signed expiry compared with server time.
     */
    public boolean isExpired() {
        if(billingExpiryCalculationsDone){
            return isExpired ;
        }

        // Configuration is read from the app singleton on each uncached call.
        Configuration configuration = ObbenoPrime.getInstance()
                .getConfiguration();
        isExpired = false ;
        if (configuration.isAllFree()) {
            billingExpiryCalculationsDone = true ;
            return isExpired;
        } else if ("guest".equals(getUserType())) {
            billingExpiryCalculationsDone = true ;
            isExpired = true;
            return isExpired;
        }
        // A missing or altered expiry comes back as 0, so any positive server time marks the user
        // expired.
        long expiry = getBillingExpiry();
        long serverCurrentTime = configuration.getTimeAtServer();

        DebugLog.logWarningTag(TAG, "__isExpired() ");
        DebugLog.logWarningTag(TAG, "__expiry " + expiry);
        DebugLog.logWarningTag(TAG, "__serverCurrentTime " + serverCurrentTime);
        // Expired means strictly later: with expiry 5000, a server time of 5000 is not expired and
        // 5001 is.
        if (serverCurrentTime > expiry) {
            isExpired = true;
        }
        DebugLog.logWarningTag(TAG, "__package expired " + isExpired);
        // The result stays cached even if server time advances, until resetExpiryCalculations or
        // setBillingExpiry runs.
        billingExpiryCalculationsDone = true ;
        return isExpired ;
    }

    public String getUserPicture() {
        return userPicture;
    }

    public void setUserPicture(String userPicture) {
        this.userPicture = userPicture;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public String getUserMessageTitle() {
        return userMessageTitle;
    }

    public void setUserMessageTitle(String userMessageTitle) {
        this.userMessageTitle = userMessageTitle;
    }

    public String getUserStatusInfo() {
        return userStatusInfo;
    }

    public void setUserStatusInfo(String userStatusInfo) {
        this.userStatusInfo = userStatusInfo;
    }

    public String getBillingGateway() {
        return billingGateway;
    }

    public void setBillingGateway(String billingGateway) {
        this.billingGateway = billingGateway;
    }

    public String getBillingPartner() {
        return billingPartner;
    }

    public void setBillingPartner(String billingPartner) {
        this.billingPartner = billingPartner;
    }

    public String getUserMsisdn() {
        return userMsisdn;
    }

    public void setUserMsisdn(String userMsisdn) {
        this.userMsisdn = userMsisdn;
    }

    public void setUserEnteredMsisdn(String enteredMsisdn) {
        this.userEnteredMsisdn = enteredMsisdn;
    }

    public String getUserEnteredMsisdn() {
        return this.userEnteredMsisdn;
    }

    public void setOldUserId(String oldUserId) {
        this.oldUserId = oldUserId;
    }

    public String getOldUserId() {
        return this.oldUserId;
    }

    public void setOldUserBillingExpiry(long oldUserBillingExpiry) {
        this.oldUserBillingExpiry = oldUserBillingExpiry;
    }

    public long getOldUserBillingExpiry() {
        return this.oldUserBillingExpiry;
    }

    public String getFreeDaysEarned() {
        return this.freeDaysEarned;
    }

    public void setFreeDaysEarned(String freeDaysEarned) {
        this.freeDaysEarned = freeDaysEarned;
    }

    public void setFreeDaysRemaining(String freeDaysRemaining) {
        this.freeDaysRemaining = freeDaysRemaining;
    }

    public String getFreeDaysRemaining() {
        return this.freeDaysRemaining;
    }

    public String getInvitesAccepted() {
        return this.invitesAccepted;
    }

    public void setInvitesAccepted(String invitesAccepted) {
        this.invitesAccepted = invitesAccepted;
    }

    /**
     * Column names shared by the annotations above; changing a value changes the stored schema.
     */
    private static final String TAG = User.class.getSimpleName();
    public static final String PEERS = "peers";
    public static final String USER_NAME = "user_name";
    public static final String USER_PHONE = "user_phone";
    public static final String USER_GENDER = "user_gender";
    public static final String USER_DOB = "user_dob";
    public static final String SESSION_ID = "session_id";
    public static final String USER_ID = "user_id";
    public static final String USER_MSISDN = "user_msisdn";
    public static final String USER_TYPE = "user_type";
    public static final String PWD64 = "pwd64";
    public static final String BILLING_PACKAGE_ID = "billing_packageid";
    public static final String BILLING_MSISDN = "billing_msisdn";
    public static final String BILLING_CARRIERID = "billing_carrierid";
    public static final String BILLING_EXPIRY = "billing_expiry";
    public static final String BILLING_STATUS = "billing_status";
    public static final String TABLE_VERSION = "tabver";
    public static final String BILLING_SUBSCRIPTION_TYPE = "billing_subscription_type";

    private static int preambleLen = 0 ;
}
