/*
 * Builds one greenDAO session over a database. The constructor takes a copy of each entity's DAO
 * config from a shared map, gives each copy its own identity scope, creates the matching DAO bound
 * to this session, and registers that DAO under its entity class. The inherited generic methods
 * use that registration to route an entity to its DAO. Entities bound to this session resolve
 * their lazy relations through the getters here. clear() empties every identity cache at once,
 * while the DAO instances stay fixed for the session's whole life.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.LabelCodePair;
import com.belrito.android.umslibrary.model.VCardBean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDaoSession;

/**
 * Holds sixteen config and DAO pairs. The field list, the constructor's three passes and clear()
 * must change together when an entity is added or removed.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the shared configs. Each one carries the identity scope that clear()
     * empties.
     */
    private final org.greenrobot.greendao.internal.DaoConfig favoriteConfig;
    private final org.greenrobot.greendao.internal.DaoConfig messageConfig;
    private final org.greenrobot.greendao.internal.DaoConfig contactConfig;
    private final org.greenrobot.greendao.internal.DaoConfig contactDetailsConfig;
    private final org.greenrobot.greendao.internal.DaoConfig contactNumberConfig;
    private final org.greenrobot.greendao.internal.DaoConfig contactAddressConfig;
    private final org.greenrobot.greendao.internal.DaoConfig vCardConfig;
    private final org.greenrobot.greendao.internal.DaoConfig groupConfig;
    private final org.greenrobot.greendao.internal.DaoConfig groupMemberConfig;
    private final org.greenrobot.greendao.internal.DaoConfig groupMsgMemberConfig;
    private final org.greenrobot.greendao.internal.DaoConfig locationConfig;
    private final org.greenrobot.greendao.internal.DaoConfig subscriberDetailsConfig;
    private final org.greenrobot.greendao.internal.DaoConfig pstnAccessNumberConfig;
    private final org.greenrobot.greendao.internal.DaoConfig mucInfoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig avatarConfig;
    private final org.greenrobot.greendao.internal.DaoConfig callLogConfig;

    /**
     * One DAO per config above, created once in the constructor and returned unchanged by the
     * getters.
     */
    private final FavoriteDao favoriteDao;
    private final MessageDao messageDao;
    private final ContactDao contactDao;
    private final ContactDetailsDao contactDetailsDao;
    private final ContactNumberDao contactNumberDao;
    private final ContactAddressDao contactAddressDao;
    private final VCardDao vCardDao;
    private final GroupDao groupDao;
    private final GroupMemberDao groupMemberDao;
    private final GroupMsgMemberDao groupMsgMemberDao;
    private final LocationDao locationDao;
    private final UCaaSSubscriberDetailsDao subscriberDetailsDao;
    private final UCaaSPstnAccessNumberDao pstnAccessNumberDao;
    private final MUCInfoDao mucInfoDao;
    private final AvatarDao avatarDao;
    private final CallLogDao callLogDao;

    /**
     * daoConfigMap needs an entry for every one of the sixteen DAO classes. A missing key makes
     * get return null, so the following clone throws a NullPointerException and construction
     * fails.
     */
    public DaoSession(org.greenrobot.greendao.database.Database db, org.greenrobot.greendao.identityscope.IdentityScopeType identityScopeType, Map<Class<? extends org.greenrobot.greendao.AbstractDao<?, ?>>, org.greenrobot.greendao.internal.DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the shared map untouched, so two sessions built from the same map get
        // separate identity scopes. initIdentityScope then creates a cache of the requested type
        // on this copy only.
        favoriteConfig = daoConfigMap.get(FavoriteDao.class).clone();
        favoriteConfig.initIdentityScope(identityScopeType);

        messageConfig = daoConfigMap.get(MessageDao.class).clone();
        messageConfig.initIdentityScope(identityScopeType);

        contactConfig = daoConfigMap.get(ContactDao.class).clone();
        contactConfig.initIdentityScope(identityScopeType);

        contactDetailsConfig = daoConfigMap.get(ContactDetailsDao.class).clone();
        contactDetailsConfig.initIdentityScope(identityScopeType);

        contactNumberConfig = daoConfigMap.get(ContactNumberDao.class).clone();
        contactNumberConfig.initIdentityScope(identityScopeType);

        contactAddressConfig = daoConfigMap.get(ContactAddressDao.class).clone();
        contactAddressConfig.initIdentityScope(identityScopeType);

        vCardConfig = daoConfigMap.get(VCardDao.class).clone();
        vCardConfig.initIdentityScope(identityScopeType);

        groupConfig = daoConfigMap.get(GroupDao.class).clone();
        groupConfig.initIdentityScope(identityScopeType);

        groupMemberConfig = daoConfigMap.get(GroupMemberDao.class).clone();
        groupMemberConfig.initIdentityScope(identityScopeType);

        groupMsgMemberConfig = daoConfigMap.get(GroupMsgMemberDao.class).clone();
        groupMsgMemberConfig.initIdentityScope(identityScopeType);

        locationConfig = daoConfigMap.get(LocationDao.class).clone();
        locationConfig.initIdentityScope(identityScopeType);

        subscriberDetailsConfig = daoConfigMap.get(UCaaSSubscriberDetailsDao.class).clone();
        subscriberDetailsConfig.initIdentityScope(identityScopeType);

        pstnAccessNumberConfig = daoConfigMap.get(UCaaSPstnAccessNumberDao.class).clone();
        pstnAccessNumberConfig.initIdentityScope(identityScopeType);

        mucInfoConfig = daoConfigMap.get(MUCInfoDao.class).clone();
        mucInfoConfig.initIdentityScope(identityScopeType);

        avatarConfig = daoConfigMap.get(AvatarDao.class).clone();
        avatarConfig.initIdentityScope(identityScopeType);

        callLogConfig = daoConfigMap.get(CallLogDao.class).clone();
        callLogConfig.initIdentityScope(identityScopeType);

        // The DAOs are created only after every config is ready, because each is built from its
        // config. Each also receives this session, which it hands to the entities it loads.
        favoriteDao = new FavoriteDao(favoriteConfig, this);
        messageDao = new MessageDao(messageConfig, this);
        contactDao = new ContactDao(contactConfig, this);
        contactDetailsDao = new ContactDetailsDao(contactDetailsConfig, this);
        contactNumberDao = new ContactNumberDao(contactNumberConfig, this);
        contactAddressDao = new ContactAddressDao(contactAddressConfig, this);
        vCardDao = new VCardDao(vCardConfig, this);
        groupDao = new GroupDao(groupConfig, this);
        groupMemberDao = new GroupMemberDao(groupMemberConfig, this);
        groupMsgMemberDao = new GroupMsgMemberDao(groupMsgMemberConfig, this);
        locationDao = new LocationDao(locationConfig, this);
        subscriberDetailsDao = new UCaaSSubscriberDetailsDao(subscriberDetailsConfig, this);
        pstnAccessNumberDao = new UCaaSPstnAccessNumberDao(pstnAccessNumberConfig, this);
        mucInfoDao = new MUCInfoDao(mucInfoConfig, this);
        avatarDao = new AvatarDao(avatarConfig, this);
        callLogDao = new CallLogDao(callLogConfig, this);

        // Maps each entity class to its DAO for the inherited generic insert, load and delete
        // calls, so a class not listed here has no DAO to route to. Two entries key on library
        // model classes, LabelCodePair and VCardBean, instead of classes from this package.
        registerDao(LabelCodePair.class, favoriteDao);
        registerDao(MessageBean.class, messageDao);
        registerDao(Contact2.class, contactDao);
        registerDao(ContactDetail.class, contactDetailsDao);
        registerDao(ContactNumber.class, contactNumberDao);
        registerDao(ContactAddress2.class, contactAddressDao);
        registerDao(VCardBean.class, vCardDao);
        registerDao(Group.class, groupDao);
        registerDao(GroupMember.class, groupMemberDao);
        registerDao(GroupMsgMember.class, groupMsgMemberDao);
        registerDao(Location2.class, locationDao);
        registerDao(SubscriberDetails.class, subscriberDetailsDao);
        registerDao(PstnAccessNumber.class, pstnAccessNumberDao);
        registerDao(MUCInfo.class, mucInfoDao);
        registerDao(Avatar.class, avatarDao);
        registerDao(CallLog.class, callLogDao);
    }
    
    /**
     * Drops every cached entity from all sixteen identity scopes without touching the database, so
     * the next load through any DAO reads fresh rows. Objects already handed out keep their state
     * but are no longer the cached instance.
     */
    public void clear() {
        favoriteConfig.clearIdentityScope();
        messageConfig.clearIdentityScope();
        contactConfig.clearIdentityScope();
        contactDetailsConfig.clearIdentityScope();
        contactNumberConfig.clearIdentityScope();
        contactAddressConfig.clearIdentityScope();
        vCardConfig.clearIdentityScope();
        groupConfig.clearIdentityScope();
        groupMemberConfig.clearIdentityScope();
        groupMsgMemberConfig.clearIdentityScope();
        locationConfig.clearIdentityScope();
        subscriberDetailsConfig.clearIdentityScope();
        pstnAccessNumberConfig.clearIdentityScope();
        mucInfoConfig.clearIdentityScope();
        avatarConfig.clearIdentityScope();
        callLogConfig.clearIdentityScope();
    }

    /**
     * Each getter returns the single instance built in the constructor, so repeated calls share
     * the same DAO and its cache.
     */
    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

    public ContactDetailsDao getContactDetailsDao() {
        return contactDetailsDao;
    }

    public ContactNumberDao getContactNumberDao() {
        return contactNumberDao;
    }

    public ContactAddressDao getContactAddressDao() {
        return contactAddressDao;
    }

    public VCardDao getVCardDao() {
        return vCardDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public GroupMemberDao getGroupMemberDao() {
        return groupMemberDao;
    }

    public GroupMsgMemberDao getGroupMsgMemberDao() {
        return groupMsgMemberDao;
    }

    public LocationDao getLocationDao() {
        return locationDao;
    }

    public UCaaSSubscriberDetailsDao getSubscriberDetailsDao() {
        return subscriberDetailsDao;
    }

    public UCaaSPstnAccessNumberDao getPstnAccessNumberDao() {
        return pstnAccessNumberDao;
    }

    public MUCInfoDao getMUCInfoDao() {
        return mucInfoDao;
    }

    public AvatarDao getAvatarDao() {
        return avatarDao;
    }

    public CallLogDao getCallLogDao() {
        return callLogDao;
    }

}
