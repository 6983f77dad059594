/*
 * Keeps a local copy of directory contacts fresh by searching every default directory source page
 * by page and handing the gathered entries to ContactsManager. startSync checks the last sync time
 * against an interval, and fetchDirectoryContacts starts the search. The listener callbacks then
 * collect each page into an enterprise or an other buffer until the search ends, fails or exceeds
 * a size limit. The activity's selected position serves as the sync state: 1 while a sync runs, 0
 * otherwise. The finish and error paths both stamp the sync time that PreferenceUtil reads back.
 */
package org.belrito.iris.util;

import android.text.TextUtils;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.ContactsManager.SearchManager2;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.listeners.ContactsListener;

public class SavedContactsSyncer implements ContactsListener {
	private ArrayList<DirectoryEntry> enterpriseContacts = new ArrayList<DirectoryEntry>();
	private ArrayList<DirectoryEntry> otherContacts = new ArrayList<DirectoryEntry>();
	private List<DirectoryType> directoryTypes;
	/**
	 * Largest directory that is cached outside softphone mode; the resource default can be
	 * overridden by config.
	 */
	public int contactCacheLimit;
	/**
	 * In seconds; startSync multiplies it by 1000 to compare with milliseconds.
	 */
	public long contactCacheInterval;
	private HomeScreenActivity activity;
	private SearchManager2 directorySearch;

	public SavedContactsSyncer(HomeScreenActivity homeletActivity) {
		activity = homeletActivity;
		contactCacheLimit = homeletActivity.getResources().getInteger(R.integer.savedContactCachelimit);
		contactCacheInterval = homeletActivity.getResources().getInteger(R.integer.savedContactCacheInterval);
		ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
		if (configDetailsBean != null) {
			// Both overrides share one try. A bad limit value also leaves the interval at its
			// resource default, while a bad interval keeps an already parsed limit.
			try {
				if (!TextUtils.isEmpty(configDetailsBean.getSavedContactCachedLimit())) {
					contactCacheLimit = Integer.parseInt(configDetailsBean.getSavedContactCachedLimit());
				}
				if (!TextUtils.isEmpty(configDetailsBean.getSavedContactCacheInterval())) {
					contactCacheInterval = Long.parseLong(configDetailsBean.getSavedContactCacheInterval());
				}
			} catch (Exception ex) {
				Logger2.logException("SyncDirectorySavedContacts", "Error while parse", ex);
			}
		}
		Logger2.logDebug("SyncDirectorySavedContacts", "Cache contact limit " + contactCacheLimit);
		Logger2.logDebug("SyncDirectorySavedContacts", "Cache contact interval " + contactCacheInterval);
	}

	public void startSync() {
		// Position 1 marks a sync already running, so a second call returns at once.
		if (activity.getSelectedPosition() == 1) {
			Logger2.logDebug("SyncDirectorySavedContacts", "Contact sync in progress");
			return;
		}
		long lastFetchTime = PreferenceUtil.getEnterpriseContactSyncTime();
		// Refetches when the interval has passed or no sync was ever recorded. With an interval of
		// 3600, more than 3,600,000 ms since the last stamp triggers it.
		if (System.currentTimeMillis() - lastFetchTime > contactCacheInterval * 1000 || lastFetchTime == 0) {
			Logger2.logDebug("SyncDirectorySavedContacts", "Delete and re-fetch cache contacts");
			enterpriseContacts.clear();
			otherContacts.clear();
			directoryTypes = ContactsManager.getInstance().getDefaultSources();
			Logger2.logDebug("SyncDirectorySavedContacts", "subdirectory types :: " + directoryTypes.size());
			fetchDirectoryContacts();
			ContactsManager.getInstance().clearSavedContacts();
		}
	}

	public void fetchDirectoryContacts() {
		// Without XSI credentials nothing starts and the sync state is left as it was.
		if (XsiSessionManager.getInstance().getCredentialsRequest() == null) {
			return;
		}

		if (directoryTypes.size() > 0) {
			activity.setSelectedPosition(1);
			Logger2.logDebug("SyncDirectorySavedContacts", "Set Contact sync state to progress");
			Logger2.logDebug("SyncDirectorySavedContacts", "Get directory contacts for all directory type ");
			// The same id 3 fetches the search manager below. directorySearch is assigned only
			// here, and the callbacks read it.
			ContactsManager.getInstance().startSearchWithSources(3, "*", directoryTypes,
					this, false, 0);
			directorySearch = ContactsManager.getInstance().getSearchManager(3);
			directorySearch.clearProgress();
		} else {
			// No sources: the state goes back to 0 and nothing is fetched.
			directoryTypes = null;
			activity.setSelectedPosition(0);
			Logger2.logDebug("SyncDirectorySavedContacts", "Set Contact sync state to none");
		}
	}

	@Override
	public void onContactsLoaded(ArrayList<DirectoryEntry> entries, String searchText) {
		// Do nothing
	}

	/**
	 * Outside softphone mode, other-directory contacts over the limit are dropped, otherwise
	 * merged. With a limit of 500, 600 others are dropped and 300 are merged; in softphone mode
	 * they are always merged. Entries are then copied, sorted and converted, and all buffers
	 * cleared. The sync time is stamped even when nothing was found.
	 */
	private void finishSync() {
		activity.setSelectedPosition(0);
		Logger2.logDebug("SyncDirectorySavedContacts", "Set Contact sync state to none");
		if (otherContacts.size() > contactCacheLimit && !AppUtils.isSoftPhoneMode()) {
			Logger2.logDebug("SyncDirectorySavedContacts", "other enterprise contact is more than limit" + contactCacheLimit);
			otherContacts.clear();
		} else {
			enterpriseContacts.addAll(otherContacts);
		}

		if (enterpriseContacts.size() > 0) {
			Logger2.logDebug("SyncDirectorySavedContacts", "Search completed add to database " + enterpriseContacts.size());
			ArrayList<DirectoryEntry> cloneEntries = new ArrayList<DirectoryEntry>(enterpriseContacts);
			ContactsManager.getInstance().sortUsers(cloneEntries);
			ContactsManager.getInstance().toUserModels(cloneEntries);
			enterpriseContacts.clear();
			otherContacts.clear();
			cloneEntries.clear();
		}
		PreferenceUtil.setUserLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());
	}

	@Override
	public synchronized void onResult(ArrayList<DirectoryEntry> entries, String searchText) {
		Logger2.logDebug("SyncDirectorySavedContacts", "onSearchCompleted " + searchText);
		// Ignores results that arrive after the activity is finishing or signing out.
		if (activity == null || activity.isFinishing() || activity.isSigningOut()) {
			return;
		}
		// Finishes only when the manager reports no more pages.
		if (!directorySearch.hasMoreResults()) {
			finishSync();
		}
	}

    @Override
    public void onError2(XsiException err) {
        Logger2.logDebug("SyncDirectorySavedContacts", "onSearchFailed");
        if (activity == null || activity.isFinishing() || activity.isSigningOut()) {
            return;
        }

        // The sync time is stamped before branching, so a failed sync is not retried until the
        // interval passes again.
        activity.setSelectedPosition(0);
        Logger2.logDebug("SyncDirectorySavedContacts", "Set Contact sync state to none");
        //Set last hit time
        PreferenceUtil.setUserLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());

        // Outside softphone mode, an oversized enterprise directory discards the saved contacts.
        // Otherwise finishSync stores whatever pages arrived.
        if (directorySearch.totalExpectedForSource(DirectoryType.ENTERPRISE) > contactCacheLimit && !AppUtils.isSoftPhoneMode()) {
            ContactsManager.getInstance().clearSavedContacts();
        } else {
            finishSync();
        }
        directoryTypes = null;
    }

	@Override
	public void onResultPage(ArrayList<DirectoryEntry> extractList, String searchText, DirectoryType dirType,
			int countFetched) {
		Logger2.logDebug("SyncDirectorySavedContacts", "onSearchUpdated " + searchText);
		int totalAvailableEnterpriseContact = directorySearch.totalExpectedForSource(DirectoryType.ENTERPRISE);
		Logger2.logDebug("SyncDirectorySavedContacts", "total available records in current type : "
				+ totalAvailableEnterpriseContact + " Fetched :" + directorySearch.totalLoaded());
		if (activity == null || activity.isFinishing() || activity.isSigningOut() || extractList == null) {
			Logger2.logDebug("SyncDirectorySavedContacts", "Returning");
			return;
		}
		int searchCount = extractList.size();
		// Outside softphone mode, a directory larger than the limit aborts the sync: buffers are
		// emptied, finishSync stamps the time and the saved contacts are cleared.
		if (totalAvailableEnterpriseContact > contactCacheLimit && !AppUtils.isSoftPhoneMode()) {
			enterpriseContacts.clear();
			otherContacts.clear();
			finishSync();
			ContactsManager.getInstance().clearSavedContacts();
			Logger2.logDebug("SyncDirectorySavedContacts", "Returning");
			return;
		}
		Logger2.logDebug("SyncDirectorySavedContacts", "Search result size :  " + searchCount);
		if (DirectoryType.ENTERPRISE.equals(dirType)) {
			enterpriseContacts.addAll(extractList);
		} else {
			otherContacts.addAll(extractList);
		}
		// In softphone mode, reaching the limit on enterprise entries ends the sync and drops
		// other-directory entries. Otherwise the next page is requested while more remain.
		if (directorySearch.totalLoadedForSource(DirectoryType.ENTERPRISE) >= contactCacheLimit && AppUtils.isSoftPhoneMode()) {
			otherContacts.clear();
			finishSync();
		} else {
			if (directorySearch.hasMoreResults()) {
				directorySearch.loadMoreResults();
			}
		}
	}
}
