/*
 * Turns a login response into a User and clears campaign parameters for non-guest users. buildUser
 * copies each known attribute from the response's map into the user as text, may start billing
 * status polling, and converts the response's peers into database peer objects attached through
 * the user DAO. trackRegisteredUser is independent of buildUser. The singleton holds no state
 * beyond a log tag.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.LoginResponse;
import com.obbeno.primeapp.xmlmodels.Peer;

import java.sql.SQLException;
import java.util.List;

public class UserHelper {

    /**
     * Created lazily by getInstance.
     */
    private static UserHelper instance = null;

    private String TAG = "UserHelper";

    private UserHelper() {

    }

    /**
     * get the instance
     */
    public static UserHelper getInstance() {
        if (null == instance) {
            instance = new UserHelper();
        }
        return instance;
    }

    /**
     * build a user from a login response
     */
    public User buildUser(LoginResponse loginRsp) {
        DebugLog.logWarningTag(TAG, "buildUserFromBackendResponse " + loginRsp);
        User user = new User();
        // Each value is stored as "" + value, so a non-string value becomes its toString text; an
        // absent key leaves the field at User's default.
        Object value = loginRsp.getAvpMap().get("username");
        if (null != value) {
            user.setUserName("" + value);
        }
        value = loginRsp.getAvpMap().get("userphone");
        if (null != value) {
            user.setUserPhone("" + value);
        }
        value = loginRsp.getAvpMap().get("usergender");
        if (null != value) {
            user.setUserGender("" + value);
        }
        value = loginRsp.getAvpMap().get("userdob");
        if (null != value) {
            user.setUserDOB("" + value);
        }
        value = loginRsp.getAvpMap().get("freedaysearned");
        if (null != value) {
            user.setFreeDaysEarned("" + value);
        }
        value = loginRsp.getAvpMap().get("freedaysremaining");
        if (null != value) {
            user.setFreeDaysRemaining("" + value);
        }
        value = loginRsp.getAvpMap().get("invitesaccepted");
        if (null != value) {
            user.setInvitesAccepted("" + value);
        }
        value = loginRsp.getAvpMap().get("message");
        if (null != value) {
            user.setUserMessage("" + value);
        }
        value = loginRsp.getAvpMap().get("message_title");
        if (null != value) {
            user.setUserMessageTitle("" + value);
        }
        value = loginRsp.getAvpMap().get("offer_description");
        if (null != value) {
            user.setUserOfferText("" + value);
        }
        value = loginRsp.getAvpMap().get("offer_title");
        if (null != value) {
            user.setUserOfferTitle("" + value);
        }
        value = loginRsp.getAvpMap().get("billing_expiry");
        if (null != value) {
            user.setBillingExpiry("" + value);
        }
        value = loginRsp.getAvpMap().get("statusinfo");
        if (null != value) {
            user.setUserStatusInfo("" + value);
        }
        value = loginRsp.getAvpMap().get("billing_gateway");
        // Here the test runs on the concatenated text rather than on null, so an absent key is
        // checked as the string "null".
        if (!StringUtils.isEmpty("" + value)) {
            user.setBillingGateway("" + value);
        }
        value = loginRsp.getAvpMap().get("billpartner");
        if (!StringUtils.isEmpty("" + value)) {
            user.setBillingPartner("" + value);
        }
        value = loginRsp.getAvpMap().get("billing_status");
        if (null != value) {
            user.setBillingStatus("" + value);
            try {
                // equals matches only when the value is a String equal to one of these two states;
                // any exception from starting the poller is swallowed so the user is still built.
                if ("ACT_INIT".equals(value) || "DCT_INIT".equals(value)) {
                    BillingStatusPoller bsp = BillingStatusPoller.getInstance();
                    ObbenoPrime obbenoInstance = ObbenoPrime.getInstance();
                    bsp.startPolling(obbenoInstance.getBaseContext(), 3, null);
                }
            } catch (Exception e) {

            }
        }

        List<Peer> peers = loginRsp.getPeers();
        value = loginRsp.getAvpMap().get("sid");
        if (null != value) {
            user.setSessionId("" + value);
        }
        if (null != peers) {
            try {
                Dao<User, ?> userDao = DatabaseHelperHolder.getInstance()
                        .getHelper().getUserDao();
                // Gives the peers field an empty foreign collection so getPeers has a collection
                // to add to; if this throws, the user is returned without peers.
                userDao.assignEmptyForeignCollection(user, "peers");
                for (Peer peer : peers) {
                    com.obbeno.primeapp.ormmodels.Peer ormPeer = com.obbeno.primeapp.ormmodels.Peer
                            .buildPeerFromXmlModel(peer);
                    user.getPeers().add(ormPeer);
                }
            } catch (SQLException e) {
                DebugLog.logDebugTag(TAG,
                        "failed to build orm peers from login response");
            }
        }
        return user;
    }

    /**
     * remove the stored campaign parameters for a registered (non-guest) user
     */
    public boolean trackRegisteredUser(User user) {
        // Returns true only when the user has a non-empty type other than guest and both campaign
        // parameters were removed without an exception; a null user returns false.
        boolean disabled = false;
        if (null == user)
            return disabled;

        String type = user.getUserType();
        if (!StringUtils.isEmpty(type)
                && !"guest".equalsIgnoreCase(type)) {
            try {
                ObbenoPrime instance = ObbenoPrime.getInstance();
                instance.removeCampaignParam("AppsFlyer_af_sub1");
                instance.removeCampaignParam("ref_frnd");
                disabled = true;
            } catch (Exception e) {
            }
        }
        return disabled;
    }
}
