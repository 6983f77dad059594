/*
 * Dialog fragment that lists availability choices and sends the chosen one to a presence backend.
 * When the view is created, setupSlidingLayer builds a list of PresenceBean rows (type 2 entries
 * are headers, type 1 entries are choices). updateWindowLayout binds that list to the RecyclerView
 * with this fragment as the click listener, and onClick indexes the same list by row position. A
 * tap goes either through ScfModuleManager, when AppUtils.isPresenceAvailable is true, or through
 * PresenceManager2, where the request version 2, 3 or 4 follows the V3 feature flag and
 * alert-me-first support. Server replies arrive on callbacks that post to the UI thread to hide
 * the progress dialog, show error or retry alerts, refresh the home screen and dismiss.
 */
package org.belrito.iris.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.AlertMeFirst;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PresenceAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.call.FeatureFlags;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.SystemNotificationManager;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetMyAvailabilityFragment extends BaseDialogFragment
   implements DialogInterface.OnDismissListener, View.OnClickListener
{
   /**
    * Class TAG for identification in logs.
    */
   public static final String TAG = "az";
   
   /**
    * Dialog listener.
    */
   private DialogInterface.OnDismissListener dismissListener;
   
   /**
    * View that displays presence list.
    */
   private RecyclerView recyclerView;
   
   /**
    * Recycler View adapter.
    */
   private PresenceAdapter presenceAdapter ;
   
   /**
    * Root view of the fragment.
    */
   private View rootView;
   
   /**
    * Holds presence list.
    */
   private List<PresenceBean> presenceList;
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
   }
   
   @Override
   public View createContentView(final LayoutInflater inflater,
                                 final ViewGroup container,
                                 final Bundle savedInstanceState)
   {
      rootView = inflater.inflate(R.layout.fragment_set_my_availability, null, false);
      // Records a screen view each time the content view is created, including re-creation.
      Analytics.getInstance().trackScreen("Set My Availability");
      return rootView;
   }
   
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);
      // initViews has to come first because updateWindowLayout uses the recyclerView it looks up.
      initViews(view);
      updateWindowLayout();
      dismissOrUpdateLanding();
      shouldUpdateLandingPage();
      
   }
   
   // Setting UI components
   public void initViews(View view)
   {
      setTitle2(R.string.availability_header);
      setCloseButtonIcon(R.drawable.action_top_nav_close_icon);
      setActionButtonVisibility(View.GONE);
      
      recyclerView = view.findViewById(R.id.recycler_view);
   }
   
   public void updateWindowLayout()
   {
      // The list is rebuilt on each call, and the adapter receives the same instance that onClick
      // and sendPresence index by position, so the two must not drift apart.
      presenceList = setupSlidingLayer();
      
      presenceAdapter = new PresenceAdapter(getActivity(), presenceList);
      presenceAdapter.setClickListener(this);
      
      LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getAppContext());
      recyclerView.setLayoutManager(linearLayoutManager);
      recyclerView.setItemAnimator(new DefaultItemAnimator());
      recyclerView.setAdapter(presenceAdapter);
      
   }
   
   /**
    * Assigns the presenceList field as well as returning it. In the ScfModuleManager branch a
    * header comes first, then a time-off entry only while do-not-disturb is on, then six
    * durations, so every duration shifts down one row when do-not-disturb is active. In the other
    * branch, four fixed choices follow an optional header and may be followed by configurable
    * rows.
    */
   private List<PresenceBean> setupSlidingLayer()
   {
      presenceList = new ArrayList<>();
      if (AppUtils.isPresenceAvailable()) {
         presenceList.add(new PresenceBean(getString(R.string.scf_presence_title), 2));
         final boolean isDND = ScfModuleManager.getInstance().isDoNotDisturb();
         if (isDND) {
            presenceList.add(new PresenceBean(getString(R.string.scf_presence_time_off), 1));
         }
         presenceList.add(new PresenceBean(getString(R.string.scf_presence_time_half), 1));
         presenceList.add(new PresenceBean(getString(R.string.scf_presence_time_one), 1));
         presenceList.add(new PresenceBean(getString(R.string.scf_presence_time_two), 1));
         presenceList.add(new PresenceBean(getString(R.string.scf_presence_time_four), 1));
         presenceList.add(new PresenceBean(getString(R.string.scf_presence_time_eight), 1));
         presenceList.add(new PresenceBean(getString(R.string.scf_presence_time_day), 1));
      } else {
         // The standard header is added only when the V3 flag, a pending refresh and personal
         // assistant are all true. This is why onClick treats position 1 like position 0 under the
         // same three conditions: that row is then "automatic".
         if (onParticipantsCleared() && toggleSlidingLayer() && AppUtils.isPersonalAssistantEnabled()) {
            Logger2.logDebug(TAG,
                             "Nordic Presence Supported and Personal Assistant enabled showing Standard Options Header");
            final PresenceBean presenceBean = new PresenceBean();
            presenceBean.setShow(getString(R.string.status_default_presence_label));
            presenceBean.setType(2);
            presenceList.add(presenceBean);
         }
         
         // Automatic keeps the PresenceBean's default priority. The fixed choices after it carry
         // -10, -30 and 100, and sendPresence copies these priorities into the outgoing bean.
         PresenceBean presenceBean = new PresenceBean();
         presenceBean.setShow(getString(R.string.status_automatic));
         presenceBean.setType(1);
         presenceList.add(presenceBean);
         
         presenceBean = new PresenceBean();
         presenceBean.setShow(getString(R.string.status_online));
         presenceBean.setType(1);
         presenceBean.setPriority(-10);
         presenceList.add(presenceBean);
         
         presenceBean = new PresenceBean();
         presenceBean.setShow(getString(R.string.status_away));
         presenceBean.setType(1);
         presenceBean.setPriority(-30);
         presenceList.add(presenceBean);
         
         presenceBean = new PresenceBean();
         presenceBean.setShow(getString(R.string.status_busy));
         presenceBean.setType(1);
         presenceBean.setPriority(100);
         presenceList.add(presenceBean);
         
         // Configurable rows are appended whenever personal assistant is enabled; their header
         // additionally needs the V3 flag and a pending refresh.
         if (AppUtils.isPersonalAssistantEnabled()) {
            if (onParticipantsCleared() && toggleSlidingLayer()) {
               Logger2.logDebug(TAG,
                                "Nordic Presence Supported and " +
                                "Personal Assistant enabled showing Configurable Options and Header");
               final PresenceBean configPresenceBean = new PresenceBean();
               configPresenceBean.setShow(getString(R.string.status_nordic_presence_label));
               configPresenceBean.setType(2);
               presenceList.add(configPresenceBean);
            }
            final TypedArray ta = getResources().obtainTypedArray(R.array.nordicPresence);
            final int len = ta.length();
            
            // Entries come in pairs: label followed by priority
            for (int i = 0; i < len; i += 2) {
               // A 4-entry array yields two rows: (entry 0 as label, entry 1 as priority) and
               // (entry 2, entry 3). A priority that cannot be read as an int falls back to -1.
               final PresenceBean configPresenceBean = new PresenceBean();
               configPresenceBean.setShow(ta.getString(i));
               configPresenceBean.setPriority(ta.getInt(i + 1, -1));
               configPresenceBean.setType(1);
               presenceList.add(configPresenceBean);
            }
            
            // Releases the TypedArray once the loop has read every entry; it must not be touched
            // afterwards.
            ta.recycle();
         }
      }
      return presenceList;
   }
   
   @SuppressLint("NonConstantResourceId")
   @Override
   public void onClick(View view)
   {
      switch (view.getId()) {
         case R.id.presence_list_parent: {
            View layout = view.findViewById(butterknife.R.id.title);
            // The row's position comes from the Integer tag on its title view and is then used
            // directly as an index into presenceList.
            int position = (Integer) layout.getTag();
            
            if (AppUtils.isPresenceAvailable()) {
               PresenceBean presenceBean = presenceList.get(position);
               
               // Only type 1 rows send anything, so tapping a header in this branch does nothing.
               if (presenceBean.getType() == 1) {
                  AppUtils.showProgressDialog(getActivity(), "");
                  
                  ScfModuleManager.getInstance().setPresence(presenceBean,
                                                             new ScfModuleManager.ProgressIndicatorListener()
                                                             {
                                                                @Override
                                                                public void onResult(boolean status)
                                                                {
                                                                   // The listener's result is passed to scheduleFinish,
                                                                   // which moves the handling onto the UI thread.
                                                                   scheduleFinish(status);
                                                                }
                                                             });
               }
            } else {
               // The version used throughout follows one rule: V3 flag on gives 4 when
               // alert-me-first is available and 3 otherwise, and flag off gives 2. For example,
               // flag on without alert-me-first clears with version 3.
               if (position == 0) {
                  if (onParticipantsCleared()) {
                     if (AppUtils.isAlertMeFirstAvailable()) {
                        clearPresence(4);
                     } else {
                        clearPresence(3);
                     }
                  } else {
                     clearPresence(2);
                  }
               } else if (onParticipantsCleared() &&
                          toggleSlidingLayer() &&
                          AppUtils.isPersonalAssistantEnabled() &&
                          (position == 1)) {
                  if (onParticipantsCleared()) {
                     if (AppUtils.isAlertMeFirstAvailable()) {
                        clearPresence(4);
                     } else {
                        clearPresence(3);
                     }
                  } else {
                     clearPresence(2);
                  }
               } else {
                  // A visible presence with the V3 flag and a pending refresh goes to the edit
                  // flow. Other visible ones are sent directly with the availability flag false,
                  // which keeps alert-me-first. Non-visible ones are sent with it true, which
                  // clears alert-me-first and ring splash.
                  PresenceBean presenceBean = presenceList.get(position);
                  
                  if (PresenceManager2.getInstance().isPresenceVisible(presenceBean)) {
                     
                     if (onParticipantsCleared() && toggleSlidingLayer()) {
                        PresenceBean currPresence = PresenceManager2.getInstance().getPresence();
                        String status = currPresence != null ?
                                 PresenceManager2.getStatusText(currPresence) : null;
                        
                        // With a non-empty current status the personal assistant is fetched first;
                        // otherwise the edit dialog opens on the bare list bean. Both inner
                        // branches load the assistant and differ only in copying the expiry:
                        // current priority 100 with an expiry, tapping busy (100) carries that
                        // expiry over. That copy is written onto the list entry itself.
                        if (!TextUtils.isEmpty(status)) {
                           if (currPresence.getPriority() != 0 &&
                               presenceBean.getPriority() == currPresence.getPriority()) {
                              if (!TextUtils.isEmpty(currPresence.getExpTime())) {
                                 presenceBean.setExpTime(currPresence.getExpTime());
                              }
                              loadPersonalAssistant(presenceBean);
                           } else {
                              loadPersonalAssistant(presenceBean);
                           }
                        } else {
                           openEditDialog(presenceBean);
                        }
                     } else if (onParticipantsCleared()) {
                        if (AppUtils.isAlertMeFirstAvailable()) {
                           sendPresence(4, position, false);
                        } else {
                           sendPresence(3, position, false);
                        }
                     } else {
                        sendPresence(2, position, false);
                     }
                  } else {
                     if (onParticipantsCleared()) {
                        if (AppUtils.isAlertMeFirstAvailable()) {
                           sendPresence(4, position, true);
                        } else {
                           sendPresence(3, position, true);
                        }
                     } else {
                        sendPresence(2, position, true);
                     }
                  }
               }
            }
            break;
         }
      }
   }
   
   /**
    * Finishes the setting on the UI thread.
    *
    * @param status Returns if status was changed
    */
   private void scheduleFinish(final boolean status)
   {
      runOnUiThreadSafely(new Runnable()
      {
         @Override
         public void run()
         {
            finishSetting(status);
         }
      });
   }
   
   
   /**
    * Hides the progress dialog and dismisses the dialog if the status was changed.
    *
    * @param status Returns if status was changed
    */
   private void finishSetting(boolean status)
   {
      // When the status did not change, only the progress dialog goes away and the list stays open
      // for another choice.
      if (status) {
         AppUtils.hideProgressDialog();
         dismiss();
      } else {
         AppUtils.hideProgressDialog();
      }
   }
   
   /**
    * Deletes presence with the given version. Success needs an HTTP success and a non-null body.
    * The HTTP code string is then replaced by the body's status code when it can be read; if
    * reading fails, the HTTP code (e.g. "200") remains and leads to the refresh-and-dismiss path.
    */
   private void clearPresence(final int presenceVersion)
   {
      AppUtils.showProgressDialog(getActivity(), "");
      Analytics.getInstance().trackEvent("Presence", "Availability", "clear");
      PresenceManager2.getInstance().deletePresenceAndRefresh(presenceVersion,
                                                              new Callback() {
         @Override
         public void onResponse(Call call, Response response)
         {
            if (response.isSuccessful() && response.body() != null) {
               String code = String.valueOf(response.code());
               try {
                  UMSResponse body = (UMSResponse)response.body();
                  code = body.getStatus().getCode();
               } catch (Exception e) {
                  Logger2.logException(TAG, e.getMessage(), e);
               }
               // Status 1000013 shows an error alert with only an OK button and keeps this dialog
               // open. The cast assumes the host is a BaseActivity.
               if ("1000013".equalsIgnoreCase(code)) {
                  runOnUiThreadSafely(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        AppUtils.hideProgressDialog();
                        Logger2.logDebug(TAG, "Error in set presence (V3 and V4 compatability error) : " + response.code() +
                                   "::" + response.message() );
                        ((BaseActivity)getActivity()).showAlertWithButtons(getString(R.string.error),
                                 getString(R.string.presence_v3_v4_compatability_issue),
                                 getString(R.string.ok), null,
                                 new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                              dialog.dismiss();
                           }
                        });
                     }
                  });
               } else {
                  runOnUiThreadSafely(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        if (getActivity() != null &&
                            getActivity() instanceof HomeScreenActivity) {
                           ((HomeScreenActivity) getActivity()).requestRefresh();
                        }
                        AppUtils.hideProgressDialog();
                        dismiss();
                     }
                  });
               }
            } else {
               // An unsuccessful response or a missing body raises a system notification from the
               // callback thread and hides the progress dialog, leaving this dialog open. This
               // path offers no retry.
               HistoryEntry he = new HistoryEntry(1017,
                        getString(R.string.nordic_set_presence_fails),
                        System.currentTimeMillis());
               SystemNotificationManager.getInstance().raiseNotification(he);
               runOnUiThreadSafely(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     AppUtils.hideProgressDialog();
                  }
               });
            }
         }
         
         @Override
         public void onFailure(Call call, Throwable t)
         {
            HistoryEntry he = new HistoryEntry(1017,
                                               getString(R.string.nordic_set_presence_fails),
                                               System.currentTimeMillis());
            SystemNotificationManager.getInstance().raiseNotification(he);
            runOnUiThreadSafely(new Runnable()
            {
               @Override
               public void run()
               {
                  AppUtils.hideProgressDialog();
               }
            });
         }
      });
   }
   
   /**
    * Builds the outgoing bean by cloning the current presence and overwriting status, priority and
    * the cleared fields, so other settings are kept. If there is no current presence or cloning
    * throws, the exception is swallowed and the bare list bean is sent unchanged. The inner call
    * always receives includeAlerts as false.
    */
   private void sendPresence(final int presenceVersion,
                             final int position,
                             boolean setPresenceForAvailability)
   {
      AppUtils.showProgressDialog(getActivity(), "");
      Analytics.getInstance().trackEvent("Presence", "Availability", "set");
      PresenceBean presenceBean = presenceList.get(position);
      
      PresenceBean currPresence = PresenceManager2.getInstance().getPresence();
      try {
         PresenceBean clonedPresence = (PresenceBean)currPresence.clone();
         clonedPresence.setPaEnabled(false);
         clonedPresence.setShow(PresenceManager2.getInternalStatus(presenceBean));
         clonedPresence.setPriority(presenceBean.getPriority());
         
         // Expiry and transfer number are always cleared. With the availability flag,
         // alert-me-first and ring splash are set to null; without it, ring splash is explicitly
         // false.
         clonedPresence.setExpTime(null);
         clonedPresence.setAttendantNumber(null);
         if (setPresenceForAvailability) {
            clonedPresence.setAlertMeFirst(null);
            clonedPresence.setRingSplash(null);
         } else {
            clonedPresence.setRingSplash(false);
         }
         presenceBean = clonedPresence;
      } catch (Exception ex) {
         // We couldn't copy current presence, we can still continue,
         // but ringSplash will not be set
      }
      
      sendPresence(presenceVersion, presenceBean, false);
   }
   
   /**
    * Sets presence on the server.
    *
    * @param args - Bundle containing all user input attributes.
    */
   public void setPresenceFromArguments(Bundle args)
   {
      AppUtils.showProgressDialog(getActivity(), "");
      
      // Priority is set before setShow because getInternalStatus derives the status from the bean
      // passed in, which here is this same bean.
      PresenceBean presenceBean = new PresenceBean();
      presenceBean.setPriority(args.getInt("key_priority"));
      presenceBean.setShow(PresenceManager2.getInternalStatus(presenceBean));
      presenceBean.setExpTime(args.getString("key_expiration_time"));
      presenceBean.setAttendantNumber(args.getString("key_call_transfer_number"));
      presenceBean.setRingSplash(args.getBoolean("key_ring_splash"));
      presenceBean.setPaEnabled(true);
      
      PresenceBean currPresence = PresenceManager2.getInstance().getPresence();
      try {
         PresenceBean clonedPresence = (PresenceBean)currPresence.clone();
         clonedPresence.setShow(presenceBean.getShowValue());
         clonedPresence.setPriority(presenceBean.getPriority());
         clonedPresence.setExpTime(args.getString("key_expiration_time"));
         clonedPresence.setAttendantNumber(args.getString("key_call_transfer_number"));
         clonedPresence.setRingSplash(args.getBoolean("key_ring_splash"));
         clonedPresence.setPaEnabled(true);
         
         // Alert-me-first is attached only when supported, and defaults to inactive with 0 rings
         // when the argument keys are absent.
         if (AppUtils.isAlertMeFirstAvailable()) {
            AlertMeFirst alertMeFirst = new AlertMeFirst();
            alertMeFirst.setActive(args.getBoolean("key_alert_me_first_is_active", false));
            alertMeFirst.setNumberOfRings(args.getInt("key_alert_me_first_number_of_rings", 0));
            clonedPresence.setAlertMeFirst(alertMeFirst);
         }
         presenceBean = clonedPresence;
      } catch (Exception ex) {
         // We couldn't copy current presence, we can still continue
      }
      
      // This path picks version 4 or 3 from alert-me-first support alone and never checks the V3
      // flag.
      if (AppUtils.isAlertMeFirstAvailable()) {
         sendPresence(4, presenceBean, true);
      } else {
         sendPresence(3, presenceBean, true);
      }
   }
   
   /**
    * Sets presence on the server.
    *
    * @param presenceVersion Presence version to use (2, 3 or 4).
    * @param presenceBean    Presence bean to be sent.
    * @param includeAlerts   Passed on again when the request is retried.
    */
   private void sendPresence(final int presenceVersion,
                             final PresenceBean presenceBean,
                             final boolean includeAlerts)
   {
      PresenceManager2.getInstance().updatePresence(presenceVersion,
                                                    presenceBean,
                                                    new Callback() {
                                                       @Override
                                                       public void onResponse(Call call,
                                                                              Response response)
                                                       {
                                                          // On HTTP success the code is the body's status
                                                          // code, or the HTTP code string if the body cannot
                                                          // be read. 1000013 shows a non-retry alert, and
                                                          // 1000005 shows the retry dialog. Any other code
                                                          // stores the bean in PresenceManager2 on the
                                                          // callback thread, then refreshes the home screen
                                                          // and dismisses on the UI thread.
                                                          if (response.isSuccessful()) {
                                                             String code = String.valueOf(response.code());
                                                             try {
                                                                UMSResponse body = (UMSResponse) response.body();
                                                                code = body.getStatus().getCode();
                                                             } catch (Exception e) {
                                                                Logger2.logException(TAG, e.getMessage(), e);
                                                             }
                                                             if (code.equalsIgnoreCase("1000013")) {
                                                                runOnUiThreadSafely(new Runnable() {
                                                                   @Override
                                                                   public void run() {
                                                                      AppUtils.hideProgressDialog();
                                                                      Logger2.logDebug(TAG, "Error in set presence (V3 and V4 compatability error) : " +
                                                                                 response.code() + "::" + response.message());
                                                                      ((BaseActivity) getActivity()).showAlertWithButtons(getString(R.string.error),
                                                                               getString(R.string.presence_v3_v4_compatability_issue),
                                                                               getString(R.string.ok), null,
                                                                               new DialogInterface.OnClickListener() {
                                                                                  @Override
                                                                                  public void onClick(DialogInterface dialog,
                                                                                                      int which) {
                                                                                     dialog.dismiss();
                                                                                  }
                                                                               });
                                                                   }
                                                                });
                                                             } else if (code.equalsIgnoreCase("1000005")) {
                                                                runOnUiThreadSafely(new Runnable() {
                                                                   @Override
                                                                   public void run() {
                                                                      showRetryDialog();
                                                                   }
                                                                });
                                                             } else {
                                                                PresenceManager2.getInstance().setPresence(presenceBean);
                                                                runOnUiThreadSafely(new Runnable() {
                                                                   @Override
                                                                   public void run() {
                                                                      if (getActivity() != null &&
                                                                          getActivity() instanceof HomeScreenActivity) {
                                                                         ((HomeScreenActivity) getActivity()).requestRefresh();
                                                                      }

                                                                      AppUtils.hideProgressDialog();
                                                                      dismiss();
                                                                   }
                                                                });
                                                             }
                                                          } else {
                                                             runOnUiThreadSafely(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                   showRetryDialog();
                                                                }
                                                             });
                                                          }
                                                       }
                                                       @Override
                                                       public void onFailure(Call call,
                                                                             Throwable t)
                                                       {
                                                          runOnUiThreadSafely(new Runnable() {
                                                             @Override
                                                             public void run() {
                                                                showRetryDialog();
                                                             }
                                                          });
                                                       }
                                                       
                                                       // The progress dialog is always hidden, but the
                                                       // retry alert appears only when the host is a
                                                       // HomeScreenActivity. Retry resends the same
                                                       // version, bean and flag with a new callback, so the
                                                       // user can retry any number of times.
                                                       private void showRetryDialog()
                                                       {
                                                          AppUtils.hideProgressDialog();
                                                          if (getActivity() != null &&
                                                              getActivity() instanceof HomeScreenActivity) {
                                                             /* Set Presence Retry / Cancel Alert Box */
                                                             ((HomeScreenActivity) getActivity()).showAlertWithButtons(
                                                                      getString(R.string.error),
                                                                      getString(R.string.nordic_set_presence_fails),
                                                                      getString(R.string.retry),
                                                                      getString(R.string.cancel),
                                                                      new DialogInterface.OnClickListener() {
                                                                         @Override
                                                                         public void onClick(DialogInterface dialog, int which) {
                                                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                                               sendPresence(presenceVersion, presenceBean, includeAlerts);
                                                                            }
                                                                            dialog.dismiss();
                                                                         }
                                                                      });
                                                          }
                                                       }
                                                    });
   }
   
   @Override
   public void onDismiss(final DialogInterface dialogInterface)
   {
      // The outer listener is notified before the base class handles the dismissal.
      if (dismissListener != null) {
         dismissListener.onDismiss(dialogInterface);
      }
      
      super.onDismiss(dialogInterface);
   }
   
   public void setOnDismissListener(final DialogInterface.OnDismissListener onDismissListener)
   {
      dismissListener = onDismissListener;
   }
   
   /**
    * @return <code>true</code> If version3 of presence is supported,
    * <code>false</code>,otherwise
    */
   private boolean onParticipantsCleared()
   {
      return FeatureFlags.getInstance().getPresenceAggregationV3();
   }
   
   /**
    * @return <code>true</code> If presence refresh is pending, <code>false
    * </code>, otherwise
    */
   private boolean toggleSlidingLayer()
   {
      return PresenceManager2.getInstance().isRefreshPending();
   }
   
   /**
    * Opens dialog to update other presence parameters.
    *
    * @param bean         Presence bean
    */
   private void openEditDialog(PresenceBean bean)
   {
      // The dialog goes through the activity's dialog queue on the child fragment manager. Nothing
      // is shown when getBaseActivity returns null.
      PresenceAdvanceDialog dialogFragment = new PresenceAdvanceDialog();
      dialogFragment.applyPresence(bean);
      
      BaseActivity activity = getBaseActivity();
      if (activity != null) {
         activity.getDialogQueue().showDialog(dialogFragment,
                                           getChildFragmentManager(),
                                           PresenceAdvanceDialog.TAG);
      }
   }
   
   /**
    * Loads the personal assistant, merges its values into the given bean
    * and opens the edit dialog.
    *
    * @param bean         Presence base bean that is merged with current
    *                     presence bean
    */
   private void loadPersonalAssistant(final PresenceBean bean)
   {
      AppUtils.showProgressDialog(getActivity(), "");
      // On error, retry calls this method again with the same bean, but only when the host is a
      // HomeScreenActivity. On success, the assistant's transfer number, its enabled state, ring
      // splash and alert-me-first are copied onto the bean, which may be the list entry itself,
      // before the edit dialog opens. When the data or the assistant is null, the dialog opens
      // with the bean unchanged. The progress dialog is hidden in onError and onNext; onComplete
      // does nothing.
      PresenceManager2.getInstance().fetchPersonalAssistant(new io.reactivex.observers.DisposableObserver<UMSPersonalAssistantData>()
      {
         @Override
         public void onError(final Throwable t)
         {
            AppUtils.hideProgressDialog();
            if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
               ((HomeScreenActivity) getActivity())
                        .showAlertWithButtons(getString(R.string.error),
                                              getString(R.string.nordic_presence_edit_fails),
                        getString(R.string.retry),
                        getString(R.string.cancel),
                                              new DialogInterface.OnClickListener()
                                              {
                                                 @Override
                                                 public void onClick(final DialogInterface dialog, final int pos)
                                                 {
                                                    if (pos == DialogInterface.BUTTON_POSITIVE) {
                                                       loadPersonalAssistant(bean);
                                                    }
                                                    dialog.dismiss();
                                                 }
                                              });
            }
         }
         
         @Override
         public void onNext(final UMSPersonalAssistantData umsPersonalAssistantData)
         {
            AppUtils.hideProgressDialog();
            if (umsPersonalAssistantData != null) {
               final UMSPersonalAssistantData.PersonalAssistant personalAssistant =
                        umsPersonalAssistantData.getPersonalAssistant();
               if (personalAssistant != null) {
                  bean.setAttendantNumber(personalAssistant.getXfernumber());
                  bean.setAttendedNumberEnabled(personalAssistant.isXfernumberEnabled());
                  bean.setRingSplash(personalAssistant.getRingsplash());
                  bean.setAlertMeFirst(personalAssistant.getAlertMe());
               }
               openEditDialog(bean);
            } else {
               openEditDialog(bean);
            }
         }
         
         @Override
         public void onComplete()
         {
         }
      });
   }
   
   public void dismissOrUpdateLanding()
   {
   }
   
   public void shouldUpdateLandingPage()
   {
   }
   
}
