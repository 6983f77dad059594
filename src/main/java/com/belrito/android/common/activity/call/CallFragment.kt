/*
 * Drives the in-call screen. The fragment inflates the call layout, registers itself with the
 * shared CallController as its CallEventsListener, and rebuilds the name, avatar, hold, mute and
 * audio buttons, "more" menu entries and recording state from the controller's current call each
 * time updateUI runs. Button and menu clicks are forwarded to CallController, CallRecordingManager
 * or CallHelper, and then close any open pop-up through resetOverlays. The inner
 * VideoSurfaceController switches between the voice and video layouts, sizes and places a
 * draggable local preview, hands the video containers to SipCallManager and hides the controls
 * after two seconds. Controller callbacks post their view work through runOnUiThread and recheck
 * that the fragment still has an activity and is not detached before touching views.
 */
package com.belrito.android.common.activity.call

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner

import com.belrito.android.util.AppUtils
import com.belrito.android.log.Logger2
import com.belrito.android.common.activity.ButtonAlertDialog
import com.belrito.android.common.activity.ListItem
import com.belrito.android.common.activity.ListItemAdapter
import com.belrito.android.common.activity.AvatarController
import com.belrito.android.common.activity.widget.StyledEditText
import com.belrito.android.common.calls.Call
import com.belrito.android.common.calls.CallHelper
import com.belrito.android.common.calls.CallSettings
import com.belrito.android.common.calls.VideoViewsAspectRatioListener
import com.belrito.android.common.calls.controller.CallController
import com.belrito.android.common.calls.controller.CallEventsListener
import com.belrito.android.common.chat2.CallRecordingManager
import com.belrito.android.common.config.AccountSettings
import com.belrito.android.common.sip.SipCallManager
import com.belrito.android.common.sip.VideoUpgradeChoice
import org.belrito.app.resources.AppResources

/**
 * Implements CallEventsListener so the controller can push timer text, call quality, video upgrade
 * prompts and full UI refreshes into this screen. The registration starts in onViewCreated and is
 * cleared in onDestroyView, so callbacks only reach the fragment while its view exists.
 */
class CallFragment : Fragment, LifecycleOwner, CallEventsListener {
    /**
     * Process-wide controller taken from CallController.getInstance(). Every call action in this
     * file, and most state queries such as current call, background call, Bluetooth and speaker
     * state, go through it.
     */
    private val callController: CallController
    /**
     * Taken from the controller at construction. While video is shown it receives this fragment's
     * video listener and, after each preview layout, the local and remote video containers.
     */
    private val sipCallManager: SipCallManager
    /**
     * Prompt from the last createVideoAcceptDialog. It is kept so that a new request, or
     * removeVideoAcceptDialog, can dismiss the open one before replacing it.
     */
    private var videoAcceptDialog: ButtonAlertDialog? = null
    /**
     * Last transfer-choice dialog built by showTransferDialog. It is dismissed through the
     * controller's proximity helper before a new one replaces the reference.
     */
    private var backgroundTransferDialog: ButtonAlertDialog? = null
    /**
     * Last transfer-to-mobile dialog built by showDirectTransferDialog. It follows the same
     * dismiss-then-replace rule as the other transfer dialog.
     */
    private var transferDialog: ButtonAlertDialog? = null
    /**
     * Created in the constructor, before any view exists. Its methods call requireView, so they
     * only work between onViewCreated and onDestroyView, or after they have been posted to the UI
     * thread and the attachment checks have passed.
     */
    private val videoViewsManager: VideoSurfaceController
    /**
     * Resets the avatar image when the view is created and updates it from the current call on
     * each updateUI.
     */
    private val avatarManager: AvatarController
    /**
     * Re-runs resizeAvatar on every global layout pass of voiceViews. It is kept as one stored
     * instance so that onDestroyView can remove the exact listener that onViewCreated added.
     */
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener =
        object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                resizeAvatar()
            }
        }

    /**
     * Only the start drawable (index 0 of the relative drawables) is tinted. It is set back as the
     * left drawable with intrinsic bounds, and the top, right and bottom drawables are cleared to
     * null. A view with no start drawable ends up with no compound drawables at all.
     */
    private fun tintCompoundDrawable(view: TextView, colorResId: Int) {
        val drawable = view.compoundDrawablesRelative[0]
        view.setCompoundDrawablesWithIntrinsicBounds(
            if (drawable != null) tintDrawable(drawable, colorResId) else null,
            null, null, null
        )
    }

    /**
     * Resolves the colour against the fragment's resources, which needs an attached fragment.
     * DrawableCompat.wrap lets tinting work on older platform versions. SRC_ATOP paints the colour
     * over the drawable's visible pixels and keeps its transparency, so the icon shape survives
     * while its colour is replaced.
     */
    private fun tintDrawable(drawable: Drawable, colorResId: Int): Drawable {
        val color = ResourcesCompat.getColor(resources, colorResId, null)
        val wrappedDrawable = DrawableCompat.wrap(drawable)
        DrawableCompat.setTint(wrappedDrawable, color)
        DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_ATOP)
        return wrappedDrawable
    }

    /**
     * Only builds helpers. No view or context is used here, because a fragment has neither at
     * construction.
     */
    constructor() {
        callController = CallController.getInstance()
        sipCallManager = callController.sipCallManager
        videoViewsManager = VideoSurfaceController()
        avatarManager = AvatarController()
    }

    /**
     * Attaches the controller's lifecycle observer to this fragment for the fragment's whole life.
     * onDestroy removes the same observer again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(callController.callFragmentLifecycleObserver)
    }

    /**
     * Removes the observer before the superclass finishes destruction, pairing with the
     * addObserver in onCreate.
     */
    override fun onDestroy() {
        lifecycle.removeObserver(callController.callFragmentLifecycleObserver)
        super.onDestroy()
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(AppResources.ResourceLayouts.call, container, false)
    }

    /**
     * Wiring runs in a fixed order: toolbar, fullscreen flags, controller registration, reset
     * avatar and hidden video, layout listener, tints, click handlers and finally a first
     * updateUI. setFragmentListener comes before fragmentViewsReady, so any callback the
     * controller makes from fragmentViewsReady can already reach this fragment.
     */
    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        val toolbar = requireView()
            .findViewById<Toolbar>(AppResources.ResourceIds.toolbar)
        // The back icon is loaded and tinted to the primary call text colour. If the drawable
        // cannot be loaded, null is passed and the toolbar shows no navigation icon.
        val navigationDrawable: Drawable? = ResourcesCompat.getDrawable(
            getResources(),
            AppResources.drawable.back_button,
            null
        )
        val coloredDrawable: Drawable? =
            navigationDrawable?.let { tintDrawable(it, AppResources.color.CallPrimaryText) }
        toolbar.setNavigationIcon(coloredDrawable)
        requireView().findViewById<Toolbar>(AppResources.ResourceIds.toolbar)
            .setNavigationContentDescription(getString(AppResources.ResourceStrings.back))
        // Back navigation is simulated by sending a BACK key event through an input connection on
        // the parent fragment's view. Only an ACTION_UP event is built; no matching ACTION_DOWN is
        // sent.
        requireView().findViewById<Toolbar>(AppResources.ResourceIds.toolbar)
            .setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val parentView = getParentFragment()?.getView()
                    val baseInputConnection = BaseInputConnection(parentView, true)
                    baseInputConnection.sendKeyEvent(
                        KeyEvent(
                            KeyEvent.ACTION_UP,
                            KeyEvent.KEYCODE_BACK
                        )
                    )
                }
            })
        // The call views keep fitsSystemWindows on, and the next call sets LAYOUT_FULLSCREEN so
        // content can lay out under the status bar while insets still arrive as padding.
        // updatePaddingForOrientation turns fitsSystemWindows off for landscape video.
        requireView().findViewById<ConstraintLayout>(AppResources.ResourceIds.callViews)
            .setFitsSystemWindows(true)
        requireView().findViewById<ConstraintLayout>(AppResources.ResourceIds.callViews)
            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        callController.setFragmentListener(this)
        // The call id comes from the hosting activity's intent, and -1 is used when the
        // EXTRA_CALL_ID extra is missing. getActivity()!! throws if the fragment has no activity
        // at this point.
        val intent: Intent = getActivity()!!.getIntent()
        val argCallId = intent.getIntExtra("EXTRA_CALL_ID", -1)
        callController.fragmentViewsReady(argCallId)
        val avatar = requireView().findViewById<ImageView>(AppResources.ResourceIds.avatar)
        // The screen starts from a reset avatar and hidden video views. The updateUI call at the
        // end of this method fills both in from the current call.
        avatarManager.resetAvatar(avatar)
        videoViewsManager.hideVideoViews()
        // Keeps the avatar size in step with the space left in the voice area after every layout
        // pass.
        requireView().findViewById<ConstraintLayout>(AppResources.ResourceIds.voiceViews)
            .getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener)
        // Tints run before setupButtons and updateUI. Those later calls may replace some option
        // icons through the show*Option methods.
        tintOptionTexts()
        setupButtons()
        updateUI()
    }

    /**
     * Gives the start icon of every entry in the audio source and more pop-ups the secondary call
     * text colour. It runs once per view creation.
     */
    private fun tintOptionTexts() {
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.speakerSource),
            AppResources.color.CallSecondaryText
        )
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.handsetSource),
            AppResources.color.CallSecondaryText
        )
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.bluetoothSource),
            AppResources.color.CallSecondaryText
        )
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.pauseResumeRecordingOption),
            AppResources.color.CallSecondaryText
        )
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.startStopRecordingOption),
            AppResources.color.CallSecondaryText
        )
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.dialpadOption),
            AppResources.color.CallSecondaryText
        )
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.transferOption),
            AppResources.color.CallSecondaryText
        )
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.conferenceOption),
            AppResources.color.CallSecondaryText
        )
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.newCallOption),
            AppResources.color.CallSecondaryText
        )
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.swapCameraOption),
            AppResources.color.CallSecondaryText
        )
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.videoCallAudioOption),
            AppResources.color.CallSecondaryText
        )
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.participantsOption),
            AppResources.color.CallSecondaryText
        )
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.moveToCellularOption),
            AppResources.color.CallSecondaryText
        )
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.parkOption),
            AppResources.color.CallSecondaryText
        )
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.swapOption),
            AppResources.color.CallSecondaryText
        )
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.mergeOption),
            AppResources.color.CallSecondaryText
        )
        tintCompoundDrawable(
            requireView().findViewById(AppResources.ResourceIds.videoOption),
            AppResources.color.CallSecondaryText
        )
    }

    /**
     * Halves the avatar when the voice content fills or overflows the voiceViews height. It
     * restores full size when the content plus half an avatar still fits. Example with avatar_size
     * 200 and voiceViews 800 high: content 820 gives 100x100; content 500 gives contentBottom 600
     * < 800, so 200x200; content 750 gives 850, which matches neither case, so the size is kept.
     */
    private fun resizeAvatar() {
        val avatar = requireView().findViewById<ImageView>(AppResources.ResourceIds.avatar)
        val layoutParams: ViewGroup.LayoutParams = avatar.getLayoutParams()
        var avatarSize: Int? = null
        val resources: Resources? = getContext()?.getResources()
        if (resources != null) {
            avatarSize = resources.getDimension(AppResources.ResourceDimens.avatar_size).toInt()
        }
        val voiceViews: View =
            requireView().findViewById(AppResources.ResourceIds.voiceViews)
        val scrollHeight: Int = voiceViews.getHeight()
        val contentView: View =
            requireView().findViewById(AppResources.ResourceIds.voiceContent)
        val contentHeight: Int = contentView.getHeight()
        // Adds half the full avatar size, which is the extra height a full-size avatar needs over
        // the half-size one.
        val contentBottom: Int = contentHeight + avatarSize!! / 2
        val belowHalf: Boolean = contentHeight >= scrollHeight
        val fitsFullAvatar: Boolean = contentBottom < scrollHeight
        // The current-height checks skip setLayoutParams when the size already matches. Each
        // setLayoutParams requests another layout pass, and that pass fires this method again
        // through the global layout listener.
        if (belowHalf && layoutParams.height != avatarSize / 2) {
            layoutParams.height = avatarSize / 2
            layoutParams.width = avatarSize / 2
            requireView().findViewById<ImageView>(AppResources.ResourceIds.avatar)
                .setLayoutParams(layoutParams)
        } else if (fitsFullAvatar && layoutParams.height != avatarSize) {
            layoutParams.height = avatarSize
            layoutParams.width = avatarSize
            requireView().findViewById<ImageView>(AppResources.ResourceIds.avatar)
                .setLayoutParams(layoutParams)
        }
    }

    /**
     * Attaches click handlers to the fixed call controls. Each handler forwards to the controller
     * and closes any pop-up. The pop-up container acts as a backdrop: tapping outside the lists
     * closes them.
     */
    private fun setupButtons() {
        requireView().findViewById<AppCompatButton>(AppResources.ResourceIds.completeTransferButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Finishes a transfer-talk-first transfer. The button is only visible when
                    // updateTransferButton finds such a call and the shown call is accepted.
                    callController.finalizeTransferTalkFirst(getActivity())
                }
            })
        requireView().findViewById<LinearLayout>(AppResources.ResourceIds.popUpContainer)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    resetOverlays()
                }
            })
        requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.holdButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The hold toggle's new state reaches the screen through the next updateUI,
                    // which redraws the hold button and icon.
                    callController.toggleHold()
                    resetOverlays()
                }
            })
        requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.muteButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    callController.executeMute()
                    resetOverlays()
                }
            })
        setupAudioButtons()
        setupMoreOptions()
        // End call resets the overlays before ending, unlike the other handlers, so the pop-ups
        // and video controls are settled while the controller still has the call.
        requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.endCallButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    resetOverlays()
                    callController.endCall()
                }
            })
    }

    /**
     * Uses getView with null checks instead of requireView, so it does nothing after the view is
     * gone instead of throwing. Both pop-up lists and their shared container are hidden together.
     */
    private fun hidePopUps() {
        val sources: LinearLayout? =
            getView()?.findViewById(AppResources.ResourceIds.audioSources)
        if (sources != null) {
            sources.setVisibility(View.GONE)
        }
        val moreScroll: ScrollView? =
            getView()?.findViewById(AppResources.ResourceIds.morePopUp)
        if (moreScroll != null) {
            moreScroll.setVisibility(View.GONE)
        }
        val outer: LinearLayout? =
            getView()?.findViewById(AppResources.ResourceIds.popUpContainer)
        if (outer != null) {
            outer.setVisibility(View.GONE)
        }
    }

    /**
     * With a Bluetooth device available, the audio button opens or closes the source list. Without
     * one, it switches speakerphone directly. Each source entry sets the button icon immediately,
     * before the controller changes the route. updateAudioButton later redraws the icon from
     * controller state.
     */
    private fun setupAudioButtons() {
        requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.audioButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (callController.isBluetoothDeviceAvailable) {
                        // A second tap on the audio button while the source list is open closes
                        // it.
                        if (requireView().findViewById<LinearLayout>(
                                AppResources.ResourceIds.audioSources
                            ).getVisibility() == View.VISIBLE
                        ) {
                            hidePopUps()
                        } else {
                            // Opening the source list shows the shared container and hides the
                            // more pop-up, so the two lists are not open at the same time.
                            requireView().findViewById<LinearLayout>(
                                AppResources.ResourceIds.popUpContainer
                            ).setVisibility(View.VISIBLE)
                            requireView().findViewById<LinearLayout>(
                                AppResources.ResourceIds.audioSources
                            ).setVisibility(View.VISIBLE)
                            requireView().findViewById<ScrollView>(
                                AppResources.ResourceIds.morePopUp
                            ).setVisibility(View.GONE)
                        }
                    } else {
                        // Without Bluetooth there is no list to choose from. The tap only makes
                        // sure any pop-up is closed and then switches speakerphone.
                        hidePopUps()
                        callController.switchSpeakerphone()
                    }
                }
            })
        requireView().findViewById<TextView>(AppResources.ResourceIds.speakerSource).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                requireView().findViewById<AppCompatImageButton>(
                    AppResources.ResourceIds.audioButton
                )
                    .setImageResource(AppResources.drawable.button_speaker)
                hidePopUps()
                callController.audioThroughSpeaker()
            }
        })
        requireView().findViewById<TextView>(AppResources.ResourceIds.handsetSource).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                requireView().findViewById<AppCompatImageButton>(
                    AppResources.ResourceIds.audioButton
                )
                    .setImageResource(AppResources.drawable.button_handset)
                hidePopUps()
                callController.audioThroughHandset()
            }
        })
        requireView().findViewById<TextView>(AppResources.ResourceIds.bluetoothSource).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                requireView().findViewById<AppCompatImageButton>(
                    AppResources.ResourceIds.audioButton
                )
                    .setImageResource(AppResources.drawable.button_bluetooth)
                hidePopUps()
                callController.audioThroughBluetooth()
            }
        })
    }

    /**
     * The more button toggles the options pop-up. Every option forwards to the controller, the
     * recording manager or CallHelper, and then calls resetOverlays. Options whose label changes
     * read the view tag set by the show*Option methods, so the tag, not the visible text, decides
     * which action runs.
     */
    private fun setupMoreOptions() {
        requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.moreButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (requireView().findViewById<ScrollView>(
                            AppResources.ResourceIds.morePopUp
                        ).getVisibility() == View.VISIBLE
                    ) {
                        resetOverlays()
                    } else {
                        // Participants visibility is recomputed each time the pop-up opens, not
                        // only on updateUI.
                        updateParticipantsOption()
                        requireView().findViewById<LinearLayout>(
                            AppResources.ResourceIds.popUpContainer
                        ).setVisibility(View.VISIBLE)
                        requireView().findViewById<ScrollView>(
                            AppResources.ResourceIds.morePopUp
                        ).setVisibility(View.VISIBLE)
                        // Opening the more pop-up hides the source list, mirroring the audio
                        // button, so only one list is shown in the shared container.
                        requireView().findViewById<LinearLayout>(
                            AppResources.ResourceIds.audioSources
                        ).setVisibility(View.GONE)
                        // In video mode the controls stay up with the hide timer cancelled while
                        // the menu is open. resetOverlays restarts the timer when an option is
                        // picked.
                        videoViewsManager.showControlsIfVideoShown()
                    }
                }
            })
        requireView().findViewById<TextView>(AppResources.ResourceIds.pauseResumeRecordingOption).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val text =
                    requireView().findViewById<TextView>(
                        AppResources.ResourceIds.pauseResumeRecordingOption
                    )
                // Tag "pause" is set by showPauseRecordingOption. Any other tag, including
                // "resume" or no tag at all, resumes recording.
                if (text.getTag() == "pause") {
                    val recordingManager: CallRecordingManager = CallRecordingManager.getInstance()
                    recordingManager.pauseRecording()
                } else {
                    val recordingManager: CallRecordingManager = CallRecordingManager.getInstance()
                    recordingManager.resumeRecording()
                }
                resetOverlays()
            }
        })
        requireView().findViewById<TextView>(AppResources.ResourceIds.startStopRecordingOption).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val text =
                    requireView().findViewById<TextView>(
                        AppResources.ResourceIds.startStopRecordingOption
                    )
                // Tag "stop" is set by showStopRecordingOption. "start" or a missing tag starts
                // recording.
                if (text.getTag() == "stop") {
                    val recordingManager: CallRecordingManager = CallRecordingManager.getInstance()
                    recordingManager.stopRecording()
                } else {
                    val recordingManager: CallRecordingManager = CallRecordingManager.getInstance()
                    recordingManager.startRecording()
                }
                resetOverlays()
            }
        })
        requireView().findViewById<TextView>(AppResources.ResourceIds.dialpadOption).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                callController.showDialpadTab()
                resetOverlays()
            }
        })
        requireView().findViewById<TextView>(AppResources.ResourceIds.transferOption).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Opens the transfer dialog before resetOverlays, so the pop-up closes behind the
                // dialog.
                showTransferDialog()
                resetOverlays()
            }
        })
        requireView().findViewById<TextView>(AppResources.ResourceIds.conferenceOption).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                callController.requestSipConference()
                resetOverlays()
            }
        })
        requireView().findViewById<TextView>(AppResources.ResourceIds.newCallOption).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                callController.requestNewSipCall()
                resetOverlays()
            }
        })
        requireView().findViewById<TextView>(AppResources.ResourceIds.swapCameraOption).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                callController.swapCamera()
                resetOverlays()
            }
        })
        // Toggles the route between Bluetooth and speaker. updateCallOptions only shows this entry
        // for video calls while a Bluetooth device is available.
        requireView().findViewById<TextView>(AppResources.ResourceIds.videoCallAudioOption)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (callController.isAudioThroughBluetooth) {
                        callController.audioThroughSpeaker()
                    } else {
                        callController.audioThroughBluetooth()
                    }
                    resetOverlays()
                }
            })
        requireView().findViewById<TextView>(AppResources.ResourceIds.participantsOption).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                callController.showRoomParticipants()
                resetOverlays()
            }
        })
        requireView().findViewById<TextView>(AppResources.ResourceIds.moveToCellularOption).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Opens the transfer-to-mobile dialog. updateCallOptions only shows this entry
                // when the account uses secure media.
                showDirectTransferDialog()
                resetOverlays()
            }
        })
        requireView().findViewById<TextView>(AppResources.ResourceIds.parkOption).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // CallHelper needs an activity. Without one, the tap only resets the overlays.
                if (getActivity() != null) {
                    val callHelper = CallHelper(getActivity())
                    callHelper.handleCallPark()
                }
                resetOverlays()
            }
        })
        requireView().findViewById<TextView>(AppResources.ResourceIds.swapOption).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                callController.swapCalls()
                resetOverlays()
            }
        })
        requireView().findViewById<TextView>(AppResources.ResourceIds.mergeOption).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                callController.mergeCalls(getActivity())
                resetOverlays()
            }
        })
        requireView().findViewById<TextView>(AppResources.ResourceIds.videoOption).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val text = requireView().findViewById<TextView>(AppResources.ResourceIds.videoOption)
                // Tag "upgrade" is set by showVideoUpgradeOption. "downgrade" or a missing tag
                // removes video.
                if (text.getTag() == "upgrade") {
                    callController.addVideo()
                } else {
                    callController.executeRemoveVideo()
                }
                resetOverlays()
            }
        })
    }

    /**
     * Only changes visibility for a current room call that is neither calling nor on hold: the
     * entry is shown once the room is joined and hidden before that. In every other case the entry
     * keeps the visibility updateCallOptions gave it. The getView check makes this a no-op without
     * a view.
     */
    private fun updateParticipantsOption() {
        val currentCall: Call? = callController.currentCall
        if (currentCall != null) {
            if (getView()?.findViewById<TextView>(
                    AppResources.ResourceIds.participantsOption
                ) != null && !currentCall.isCalling() && !currentCall.isOnHold() && currentCall.isRoomCall()
            ) {
                if (callController.hasJoinedRoom(currentCall)) {
                    requireView().findViewById<TextView>(
                        AppResources.ResourceIds.participantsOption
                    ).setVisibility(View.VISIBLE)
                } else {
                    requireView().findViewById<TextView>(
                        AppResources.ResourceIds.participantsOption
                    ).setVisibility(View.GONE)
                }
            }
        }
    }

    /**
     * Closes the pop-ups. In video mode it also shows the controls and restarts the two-second
     * hide timer. For audio-only calls only the pop-ups change.
     */
    private fun resetOverlays() {
        hidePopUps()
        videoViewsManager.autoHideControlsIfVideoShown()
    }

    /**
     * Sets the icon, label and the "upgrade" tag that the video option's click handler reads.
     */
    private fun showVideoUpgradeOption() {
        requireView().findViewById<TextView>(
            AppResources.ResourceIds.videoOption
        ).setCompoundDrawablesWithIntrinsicBounds(
            AppResources.drawable.more_video, 0, 0, 0
        )
        requireView().findViewById<TextView>(AppResources.ResourceIds.videoOption)
            .setText(AppResources.ResourceStrings.btn_call_to_video)
        requireView().findViewById<TextView>(AppResources.ResourceIds.videoOption).setTag("upgrade")
    }

    /**
     * Sets the icon, label and the "downgrade" tag. The click handler treats any tag other than
     * "upgrade" as removing video.
     */
    private fun showVideoDowngradeOption() {
        requireView().findViewById<TextView>(
            AppResources.ResourceIds.videoOption
        ).setCompoundDrawablesWithIntrinsicBounds(
            AppResources.drawable.more_audio, 0, 0, 0
        )
        requireView().findViewById<TextView>(AppResources.ResourceIds.videoOption)
            .setText(AppResources.ResourceStrings.btn_call_to_audio)
        requireView().findViewById<TextView>(AppResources.ResourceIds.videoOption)
            .setTag("downgrade")
    }

    /**
     * Sets the stop icon, label and the "stop" tag. updateCallOptions calls it whenever recording
     * is running.
     */
    private fun showStopRecordingOption() {
        requireView().findViewById<TextView>(
            AppResources.ResourceIds.startStopRecordingOption
        ).setCompoundDrawablesWithIntrinsicBounds(
            AppResources.drawable.more_record_stop, 0, 0, 0
        )
        requireView().findViewById<TextView>(AppResources.ResourceIds.startStopRecordingOption)
            .setText(AppResources.ResourceStrings.btn_call_recording_stop)
        requireView().findViewById<TextView>(AppResources.ResourceIds.startStopRecordingOption)
            .setTag("stop")
    }

    /**
     * Sets the start icon, label and the "start" tag for when recording is not running.
     */
    private fun showStartRecordingOption() {
        requireView().findViewById<TextView>(
            AppResources.ResourceIds.startStopRecordingOption
        ).setCompoundDrawablesWithIntrinsicBounds(
            AppResources.drawable.more_record_start, 0, 0, 0
        )
        requireView().findViewById<TextView>(AppResources.ResourceIds.startStopRecordingOption)
            .setText(AppResources.ResourceStrings.btn_call_recording_start)
        requireView().findViewById<TextView>(AppResources.ResourceIds.startStopRecordingOption)
            .setTag("start")
    }

    /**
     * Sets the pause icon, label and the "pause" tag for when recording is not paused.
     */
    private fun showPauseRecordingOption() {
        requireView().findViewById<TextView>(
            AppResources.ResourceIds.pauseResumeRecordingOption
        ).setCompoundDrawablesWithIntrinsicBounds(
            AppResources.drawable.more_record_pause, 0, 0, 0
        )
        requireView().findViewById<TextView>(AppResources.ResourceIds.pauseResumeRecordingOption)
            .setText(AppResources.ResourceStrings.btn_call_recording_pause)
        requireView().findViewById<TextView>(AppResources.ResourceIds.pauseResumeRecordingOption)
            .setTag("pause")
    }

    /**
     * The label depends on the recording mode. In "on-demand" mode a paused recording is offered
     * as start; in other modes it is offered as resume. The tag is "resume" in both cases, so the
     * click handler calls resumeRecording either way.
     */
    private fun showResumeRecordingOption() {
        val recordingManager: CallRecordingManager = CallRecordingManager.getInstance()
        val recordingModeAsText: Int = if (recordingManager.getRecordingMode() == "on-demand"
        ) AppResources.ResourceStrings.btn_call_recording_start else AppResources.ResourceStrings.btn_call_recording_resume
        requireView().findViewById<TextView>(AppResources.ResourceIds.pauseResumeRecordingOption)
            .setText(recordingModeAsText)
        requireView().findViewById<TextView>(
            AppResources.ResourceIds.pauseResumeRecordingOption
        ).setCompoundDrawablesWithIntrinsicBounds(
            AppResources.drawable.more_record_resume, 0, 0, 0
        )
        requireView().findViewById<TextView>(AppResources.ResourceIds.pauseResumeRecordingOption)
            .setTag("resume")
    }

    /**
     * Builds a transfer-to-mobile dialog with a phone input prefilled from the user's own number.
     * A number starting with 1 gets a plus prefix, both in the prefill and on submit; for example
     * 1234 becomes +1234. A previous dialog of this kind is dismissed first. The new one is shown
     * through the controller, and the soft keyboard is requested for the input.
     */
    private fun showDirectTransferDialog() {
        val callSettings: CallSettings = CallSettings.getInstance()
        var phoneNumber: String? = callSettings.getOwnPhoneNumber()
        // isNullOrBlank runs before the first character is read, so null, empty and blank numbers
        // are left unchanged instead of being indexed.
        if (!phoneNumber.isNullOrBlank() && '1' == phoneNumber!!.get(0)) {
            phoneNumber = "+$phoneNumber"
        }
        val activity: FragmentActivity? = getActivity()
        // No dialog is built without an activity or once the fragment is detached.
        if (activity != null && !isDetached()) {
            val context: Context = activity
            val input = StyledEditText(context)
            input.setInputType(InputType.TYPE_CLASS_PHONE)
            input.setHint(AppResources.ResourceStrings.phonenumber)
            input.setText(phoneNumber)
            val container = LinearLayout(context)
            val params =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val verticalMargin: Int = AppUtils.getDimensionPixelSize(
                context,
                AppResources.ResourceDimens.viewOffsetMedium
            )
            val horizontalMargin: Int = AppUtils.getDimensionPixelSize(
                context,
                AppResources.ResourceDimens.viewOffsetLarge
            )
            // The input container gets large padding on the left and right, medium padding at the
            // bottom and none at the top.
            container.setPadding(horizontalMargin, 0, horizontalMargin, verticalMargin)
            container.addView(input, params)
            if (transferDialog != null) {
                CallController.getInstance().dismissDialogWithProximityChange(transferDialog)
            }
            val dialog = ButtonAlertDialog.Builder(context)
                .setTitleResId(AppResources.ResourceStrings.text_transfer_to_mobile)
                .setMessageResId(AppResources.ResourceStrings.text_call_will_be_transferred_to)
                .setCustomView(container)
                .setCancelable(true)
                .setPositiveButton(
                    AppResources.ResourceStrings.transfer,
                    object : DialogInterface.OnClickListener {
                        // All three exits (the transfer button, the cancel button, and cancelling
                        // by back or tapping outside) call showKeyboardFor on the input and close
                        // the dialog through the controller's proximity helper.
                        override fun onClick(
                            dialogInterface: DialogInterface,
                            which: Int
                        ) {
                            showKeyboardFor(input)
                            CallController.getInstance()
                                .dismissDialogWithProximityChange(dialogInterface)
                            val numberText: Editable? = input.getText()
                            var number: String? = if (numberText != null) numberText.toString() else null
                            // An empty input closes the dialog without a transfer. Otherwise the
                            // typed number, with the same plus rule applied, goes to
                            // startDirectTransfer.
                            if (number != null && number.length > 0) {
                                if ('1' == number[0]) number = "+$number"
                                callController.startDirectTransfer(activity, number)
                            }
                        }
                    })
                .setNegativeButton(
                    AppResources.ResourceStrings.call_cancel,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(
                            dialogInterface: DialogInterface,
                            which: Int
                        ) {
                            showKeyboardFor(input)
                            CallController.getInstance()
                                .dismissDialogWithProximityChange(dialogInterface)
                        }
                    })
                .create()
            dialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(dialogInterface: DialogInterface) {
                    showKeyboardFor(input)
                    CallController.getInstance().dismissDialogWithProximityChange(dialogInterface)
                }
            })
            // The dialog is shown, and in this file always closed, through the controller's
            // proximity-change helpers rather than through show and dismiss directly.
            CallController.getInstance().showDialogWithProximityChange(dialog)
            transferDialog = dialog
            showSoftKeyboard(input)
        }
    }

    /**
     * With a background call, this offers a two-row list: transfer to the background call's user
     * (value 0) or transfer to a new number (value 1). The value is read back through getIconResId
     * to pick the action. Without background calls it skips the dialog and calls
     * requestSipTransfer.
     */
    private fun showTransferDialog() {
        if (callController.hasBackgroundCalls()) {
            val items: MutableList<ListItem> = ArrayList()
            var transferUserText: String?
            try {
                val displayName: String? = callController.getDisplayName(
                    callController.backgroundCall
                )
                transferUserText = getString(
                    AppResources.ResourceStrings.transfer_to_user,
                    displayName
                )
            } catch (e: Exception) {
                transferUserText = getString(AppResources.ResourceStrings.transfer_to_user)
            }
            items.add(ListItem(transferUserText, 0))
            items.add(
                ListItem(
                    getString(AppResources.ResourceStrings.transfer_to_new),
                    1
                )
            )
            val adapter = ListItemAdapter(activity, items)
            val listView = ListView(activity)
            val context: Context = requireContext()
            // The divider drawable comes from a colour resource and is one pixel high. The cache
            // colour hint matches the call content background.
            listView.setDivider(ContextCompat.getDrawable(context, AppResources.color.CallSeparators))
            listView.setDividerHeight(1)
            listView.setCacheColorHint(
                ContextCompat.getColor(
                    context,
                    AppResources.color.CallContentBackground
                )
            )
            listView.setAdapter(adapter)
            val builder: ButtonAlertDialog.Builder = ButtonAlertDialog.Builder(activity)
            builder.setTitleResId(AppResources.ResourceStrings.transfer)
                .setCustomView(listView)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
            // An earlier transfer-choice dialog is closed through the controller before the new
            // one is built and stored.
            if (backgroundTransferDialog != null) {
                CallController.getInstance().dismissDialogWithProximityChange(backgroundTransferDialog)
            }
            val dialog = builder.create()
            listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The dialog closes before the action runs. Row value 0 starts a transfer to
                    // the background call, and value 1 requests a SIP transfer to a new target;
                    // any other value does nothing.
                    if (dialog != null) {
                        CallController.getInstance().dismissDialogWithProximityChange(dialog)
                    }
                    val item: ListItem? = adapter.getListItem(position)
                    when (item!!.getIconResId()) {
                        0 -> callController.startTransferToBackgroundCall(
                            getActivity()
                        )
                        1 -> callController.requestSipTransfer()
                    }
                }
            })
            dialog.setOnCancelListener(DialogInterface.OnCancelListener { dialogInterface ->
                CallController.getInstance().dismissDialogWithProximityChange(dialogInterface)
            })
            CallController.getInstance().showDialogWithProximityChange(dialog)
            backgroundTransferDialog = dialog
        } else {
            callController.requestSipTransfer()
        }
    }

    /**
     * Rotation re-applies padding, immersive mode and the preview layout, but refreshVideoLayout
     * returns at once unless video is shown.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        videoViewsManager.refreshVideoLayout()
    }

    /**
     * While the fragment is hidden, the local preview becomes INVISIBLE and keeps its space; it is
     * shown again when the fragment is unhidden. The call has no effect unless video is shown.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        videoViewsManager.setLocalVideoHidden(hidden)
        super.onHiddenChanged(hidden)
    }

    /**
     * Runs while the view still exists. runOnUiThread runs stopVideo2's work at once when already
     * on the main thread, the layout listener is removed from the observer it was added to, and
     * the controller listener is cleared so later callbacks no longer reach this fragment.
     */
    override fun onDestroyView() {
        videoViewsManager.stopVideo2()
        requireView().findViewById<ConstraintLayout>(AppResources.ResourceIds.voiceViews)
            .getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener)
        callController.setFragmentListener(null)
        super.onDestroyView()
    }

    /**
     * Posts to the UI thread. The text is written only if the fragment still has an activity, is
     * not detached and still has a timer view. A null time shows as empty text.
     */
    override fun updateTimer(time: String?) {
        val activity: FragmentActivity? = getActivity()
        if (activity != null) {
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (getActivity() != null && !isDetached()) {
                        val timerView =
                            getView()?.findViewById<TextView>(AppResources.ResourceIds.timer)
                        if (timerView != null) {
                            timerView.setText(time)
                        }
                    }
                }
            })
        }
    }

    /**
     * Ranks 0, 1 and 2 map to the low, medium and high icons with matching accessibility text.
     * Only rank 0 shows the poor-connection banner. Any other rank leaves the icon and banner as
     * they were.
     */
    override fun updateCallQuality(qualityRank: Int) {
        val activity: FragmentActivity? = getActivity()
        if (activity != null) {
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (getActivity() != null && !isDetached()) {
                        when (qualityRank) {
                            0 -> {
                                requireView().findViewById<ImageView>(
                                    AppResources.ResourceIds.qualityIcon
                                ).setImageResource(AppResources.drawable.call_strength_low)
                                requireView().findViewById<ImageView>(
                                    AppResources.ResourceIds.qualityIcon
                                ).setContentDescription(
                                    getString(AppResources.ResourceStrings.accessibility_call_quality_low)
                                )
                                requireView().findViewById<TextView>(
                                    AppResources.ResourceIds.poorConnectionView
                                ).setVisibility(View.VISIBLE)
                            }
                            1 -> {
                                requireView().findViewById<ImageView>(
                                    AppResources.ResourceIds.qualityIcon
                                ).setImageResource(AppResources.drawable.call_strength_medium)
                                requireView().findViewById<ImageView>(
                                    AppResources.ResourceIds.qualityIcon
                                ).setContentDescription(
                                    getString(AppResources.ResourceStrings.accessibility_call_quality_medium)
                                )
                                requireView().findViewById<TextView>(
                                    AppResources.ResourceIds.poorConnectionView
                                ).setVisibility(View.GONE)
                            }
                            2 -> {
                                requireView().findViewById<ImageView>(
                                    AppResources.ResourceIds.qualityIcon
                                ).setImageResource(AppResources.drawable.call_strength_high)
                                requireView().findViewById<ImageView>(
                                    AppResources.ResourceIds.qualityIcon
                                ).setContentDescription(
                                    getString(AppResources.ResourceStrings.accessibility_call_quality_high)
                                )
                                requireView().findViewById<TextView>(
                                    AppResources.ResourceIds.poorConnectionView
                                ).setVisibility(View.GONE)
                            }
                            else -> {}
                        }
                    }
                }
            })
        }
    }

    /**
     * Shows a prompt that cannot be cancelled by back or outside taps when video is offered on a
     * call. Accept shows video, tells the listener, refreshes the UI and then accepts through the
     * controller. Decline tells the listener and refreshes the UI only if the controller still has
     * the call. Any earlier prompt is dismissed before the new one is stored and shown, so this
     * fragment keeps at most one open.
     */
    override fun createVideoAcceptDialog(call: Call, listener: VideoUpgradeChoice) {
        Logger2.logDebug(
            Companion.TAG,
            "[call-fragment] createVideoAcceptDialog() " + call.getId()
        )
        val activity: FragmentActivity? = getActivity()
        if (activity != null) {
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (getActivity() != null && !isDetached()) {
                        val builder: ButtonAlertDialog.Builder =
                            ButtonAlertDialog.Builder(getActivity())
                        builder.setTitle(getString(AppResources.ResourceStrings.upgradetovideo_title))
                            .setMessage(
                                getString(
                                    AppResources.ResourceStrings.upgradetovideo,
                                    AppUtils.getContactIdentifier(call.getDisplayName())
                                )
                            )
                            .setCancelable(false)
                            .setPositiveButton(
                                AppResources.ResourceStrings.accept,
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(
                                        dialog: DialogInterface,
                                        which: Int
                                    ) {
                                        // showVideo2 posts its work to the UI thread, and updateUI
                                        // does too. They run in that order, so the video layout is
                                        // in place before the controls are redrawn.
                                        videoViewsManager.showVideo2()
                                        listener.accept()
                                        updateUI()
                                        callController.acceptVideoUpgrade()
                                        dialog.dismiss()
                                    }
                                })
                            .setNegativeButton(
                                AppResources.ResourceStrings.decline,
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(
                                        dialog: DialogInterface,
                                        which: Int
                                    ) {
                                        listener.decline()
                                        // The declined call is looked up again by id. If the
                                        // decline ended it, the prompt just closes without a
                                        // refresh.
                                        val downgradedCall: Call? = callController.getCall(call.getId())
                                        if (downgradedCall == null) {
                                            dialog.dismiss()
                                        } else {
                                            updateUI()
                                            dialog.dismiss()
                                        }
                                    }
                                })
                        removeVideoAcceptDialog()
                        videoAcceptDialog = builder.create()
                        videoAcceptDialog!!.show()
                    }
                }
            })
        }
    }

    /**
     * Dismisses and forgets the current prompt. It does nothing when no prompt is open.
     */
    override fun removeVideoAcceptDialog() {
        if (videoAcceptDialog != null) {
            videoAcceptDialog!!.dismiss()
        }
        videoAcceptDialog = null
    }

    /**
     * Rebuilds the screen from callController.currentCall on the UI thread; with no current call
     * nothing changes. Name, background banner and avatar come first. During a handover the
     * reconnecting state replaces the rest and the method returns early, skipping recording,
     * video, transfer and controls. Otherwise those are updated, FAC calls may switch to the
     * dialpad, and the avatar is resized last against the new layout.
     */
    override fun updateUI() {
        val activity: FragmentActivity? = getActivity()
        if (activity != null) {
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (getActivity() != null && !isDetached()) {
                        val currentCall: Call? = callController.currentCall
                        if (currentCall != null) {
                            requireView().findViewById<TextView>(
                                AppResources.ResourceIds.displayName
                            ).setText(
                                callController.getDisplayName(currentCall)
                            )
                            updateBackgroundCallView()
                            val avatarView =
                                requireView().findViewById<ImageView>(AppResources.ResourceIds.avatar)
                            avatarManager.updateAvatar(currentCall, avatarView)
                            // The early return also skips resizeAvatar, so during a handover the
                            // avatar keeps its previous size.
                            if (callController.isInHandover()) {
                                showReconnecting()
                                return
                            } else {
                                requireView().findViewById<TextView>(
                                    AppResources.ResourceIds.reconnectingPopUp
                                ).setVisibility(View.GONE)
                            }
                            updateRecordingIcon()
                            updateVideoLayout(currentCall)
                            updateTransferButton(currentCall)
                            updateCallControls(currentCall)
                            if (currentCall.isFAC()) {
                                handleFacCall(currentCall)
                            }
                            resizeAvatar()
                        }
                    }
                }
            })
        }
    }

    /**
     * When paused, the icon shows unselected with an empty content description. When recording, it
     * shows selected and labelled. Otherwise, or when recording is unavailable, it is INVISIBLE
     * and keeps its space. Paused is checked first, so a state that reports both paused and
     * recording counts as paused.
     */
    private fun updateRecordingIcon() {
        val recordingManager: CallRecordingManager = CallRecordingManager.getInstance()
        if (recordingManager.isRecordingAvailable()) {
            if (recordingManager.isPaused()) {
                requireView().findViewById<ImageView>(AppResources.ResourceIds.recordingIcon)
                    .setSelected(false)
                requireView().findViewById<ImageView>(AppResources.ResourceIds.recordingIcon)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<ImageView>(AppResources.ResourceIds.recordingIcon)
                    .setContentDescription("")
            } else if (recordingManager.isRecording()) {
                requireView().findViewById<ImageView>(AppResources.ResourceIds.recordingIcon)
                    .setSelected(true)
                requireView().findViewById<ImageView>(AppResources.ResourceIds.recordingIcon)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<ImageView>(AppResources.ResourceIds.recordingIcon)
                    .setContentDescription(getString(AppResources.ResourceStrings.accessibility_callrecording_recording))
            } else {
                requireView().findViewById<ImageView>(AppResources.ResourceIds.recordingIcon)
                    .setVisibility(View.INVISIBLE)
            }
        } else {
            requireView().findViewById<ImageView>(AppResources.ResourceIds.recordingIcon)
                .setVisibility(View.INVISIBLE)
        }
    }

    /**
     * Compares the call's original dialled number, passed through getContactIdentifier, with the
     * configured park and retrieve codes. An exact match with either opens the dialpad tab. A null
     * code is skipped.
     */
    private fun handleFacCall(call: Call) {
        val callPark: String? = callController.facCallPark
        if (callPark != null) {
            val phoneNumber: String = AppUtils.getContactIdentifier(call.getOriginalDialedNumber())
            if (callPark.contentEquals(phoneNumber)) {
                callController.showDialpadTab()
                return
            }
        }
        val callRetrieve: String? = callController.facCallRetrieve
        if (callRetrieve != null) {
            val phoneNumber: String = AppUtils.getContactIdentifier(call.getOriginalDialedNumber())
            if (callRetrieve.contentEquals(phoneNumber)) {
                callController.showDialpadTab()
                return
            }
        }
    }

    /**
     * Three states choose the controls. Calling: only the audio button and the calling message
     * show, and video controls stay up. On hold: the hold icon, a hold-only menu from
     * updateTransferMenu and the voice layout; a remote hold shows the message and hides the hold
     * button, a local hold shows it selected. Active: all buttons, the timer and the full menu,
     * with video controls on a hide timer.
     */
    private fun updateCallControls(call: Call) {
        if (call.isCalling()) {
            requireView().findViewById<ImageView>(AppResources.ResourceIds.qualityIcon)
                .setVisibility(View.GONE)
            requireView().findViewById<ImageView>(AppResources.ResourceIds.holdIcon)
                .setVisibility(View.INVISIBLE)
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.holdButton)
                .setVisibility(View.GONE)
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.muteButton)
                .setVisibility(View.GONE)
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.audioButton)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.moreButton)
                .setVisibility(View.GONE)
            requireView().findViewById<TextView>(AppResources.ResourceIds.message)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(AppResources.ResourceIds.message)
                .setText(AppResources.ResourceStrings.call_calling)
            requireView().findViewById<TextView>(AppResources.ResourceIds.timer)
                .setVisibility(View.GONE)
            videoViewsManager.showVideoLayout()
        } else if (call.isOnHold()) {
            requireView().findViewById<ImageView>(AppResources.ResourceIds.qualityIcon)
                .setVisibility(View.GONE)
            requireView().findViewById<ImageView>(AppResources.ResourceIds.holdIcon)
                .setVisibility(View.VISIBLE)
            if (call.isRemoteHold()) {
                requireView().findViewById<TextView>(AppResources.ResourceIds.message)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<TextView>(AppResources.ResourceIds.message)
                    .setText(AppResources.ResourceStrings.call_on_hold)
                requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.holdButton)
                    .setVisibility(View.GONE)
            } else {
                requireView().findViewById<TextView>(AppResources.ResourceIds.message)
                    .setVisibility(View.INVISIBLE)
                requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.holdButton)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.holdButton)
                    .setSelected(true)
            }
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.muteButton)
                .setVisibility(View.GONE)
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.audioButton)
                .setVisibility(View.GONE)
            requireView().findViewById<TextView>(AppResources.ResourceIds.timer)
                .setVisibility(View.GONE)
            updateTransferMenu()
            videoViewsManager.showVoiceLayout()
        } else {
            requireView().findViewById<ImageView>(AppResources.ResourceIds.qualityIcon)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<ImageView>(AppResources.ResourceIds.holdIcon)
                .setVisibility(View.INVISIBLE)
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.holdButton)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.holdButton)
                .setSelected(false)
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.muteButton)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.audioButton)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.moreButton)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(AppResources.ResourceIds.timer)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(AppResources.ResourceIds.message)
                .setVisibility(View.GONE)
            updateCallOptions(call)
            videoViewsManager.showVideoLayoutScheduled()
        }
        // Mute selection and its accessibility text follow call.isMuted in all three states. The
        // description names the action a tap would take: unmute while muted, mute otherwise.
        requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.muteButton)
            .setSelected(call.isMuted())
        requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.muteButton)
            .setContentDescription(
                if (call.isMuted()) getString(AppResources.ResourceStrings.accessibility_call_unmute) else getString(
                    AppResources.ResourceStrings.accessibility_call_mute
                )
            )
        updateAudioButton()
    }

    /**
     * Menu for a held call. Transfer shows only when it is enabled and no transfer-talk-first call
     * exists. With a background call, new call is replaced by swap. Merge then depends on
     * canAddParticipants if either call is a conference, and on conference being enabled if not.
     * Every other option is hidden, and the more button is forced visible so these entries stay
     * reachable.
     */
    private fun updateTransferMenu() {
        if (callController.hasTransferTalkFirstCalls() == false) {
            if (callController.isTransferEnabled) {
                requireView().findViewById<TextView>(
                    AppResources.ResourceIds.transferOption
                ).setVisibility(View.VISIBLE)
            } else {
                requireView().findViewById<TextView>(
                    AppResources.ResourceIds.transferOption
                ).setVisibility(View.GONE)
            }
        } else {
            requireView().findViewById<TextView>(AppResources.ResourceIds.transferOption)
                .setVisibility(View.GONE)
        }
        if (callController.hasBackgroundCalls()) {
            requireView().findViewById<TextView>(AppResources.ResourceIds.newCallOption)
                .setVisibility(View.GONE)
            requireView().findViewById<TextView>(AppResources.ResourceIds.swapOption)
                .setVisibility(View.VISIBLE)
            if (callController.getCurrentCall().isConference() || callController.getBackgroundCall().isConference()) {
                if (callController.canAddParticipants()) {
                    requireView().findViewById<TextView>(
                        AppResources.ResourceIds.mergeOption
                    ).setVisibility(View.VISIBLE)
                } else {
                    requireView().findViewById<TextView>(
                        AppResources.ResourceIds.mergeOption
                    ).setVisibility(View.GONE)
                }
            } else {
                if (callController.isConferenceEnabled) {
                    requireView().findViewById<TextView>(
                        AppResources.ResourceIds.mergeOption
                    ).setVisibility(View.VISIBLE)
                } else {
                    requireView().findViewById<TextView>(
                        AppResources.ResourceIds.mergeOption
                    ).setVisibility(View.GONE)
                }
            }
        } else {
            requireView().findViewById<TextView>(AppResources.ResourceIds.newCallOption)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(AppResources.ResourceIds.swapOption)
                .setVisibility(View.GONE)
            requireView().findViewById<TextView>(AppResources.ResourceIds.mergeOption)
                .setVisibility(View.GONE)
        }
        requireView().findViewById<TextView>(AppResources.ResourceIds.pauseResumeRecordingOption)
            .setVisibility(View.GONE)
        requireView().findViewById<TextView>(AppResources.ResourceIds.startStopRecordingOption)
            .setVisibility(View.GONE)
        requireView().findViewById<TextView>(AppResources.ResourceIds.dialpadOption)
            .setVisibility(View.GONE)
        requireView().findViewById<TextView>(AppResources.ResourceIds.conferenceOption)
            .setVisibility(View.GONE)
        requireView().findViewById<TextView>(AppResources.ResourceIds.swapCameraOption)
            .setVisibility(View.GONE)
        requireView().findViewById<TextView>(AppResources.ResourceIds.videoCallAudioOption)
            .setVisibility(View.GONE)
        requireView().findViewById<TextView>(AppResources.ResourceIds.moveToCellularOption)
            .setVisibility(View.GONE)
        requireView().findViewById<TextView>(AppResources.ResourceIds.parkOption)
            .setVisibility(View.GONE)
        requireView().findViewById<TextView>(AppResources.ResourceIds.videoOption)
            .setVisibility(View.GONE)
        requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.moreButton)
            .setVisibility(View.VISIBLE)
    }

    /**
     * Applies the same transfer, new call, swap and merge rules as updateTransferMenu, then sets
     * the recording, dialpad, conference, participants, move-to-cellular, park, video and camera
     * entries for an active call. Later steps can override earlier ones: transfer is hidden again
     * for conference, room and test calls even when it is enabled.
     */
    private fun updateCallOptions(call: Call) {
        if (callController.hasTransferTalkFirstCalls() == false) {
            if (callController.isTransferEnabled) {
                requireView().findViewById<TextView>(
                    AppResources.ResourceIds.transferOption
                ).setVisibility(View.VISIBLE)
            } else {
                requireView().findViewById<TextView>(
                    AppResources.ResourceIds.transferOption
                ).setVisibility(View.GONE)
            }
        } else {
            requireView().findViewById<TextView>(AppResources.ResourceIds.transferOption)
                .setVisibility(View.GONE)
        }
        if (callController.hasBackgroundCalls()) {
            requireView().findViewById<TextView>(AppResources.ResourceIds.newCallOption)
                .setVisibility(View.GONE)
            requireView().findViewById<TextView>(AppResources.ResourceIds.swapOption)
                .setVisibility(View.VISIBLE)
            if (callController.getCurrentCall().isConference() || callController.getBackgroundCall().isConference()) {
                if (callController.canAddParticipants()) {
                    requireView().findViewById<TextView>(
                        AppResources.ResourceIds.mergeOption
                    ).setVisibility(View.VISIBLE)
                } else {
                    requireView().findViewById<TextView>(
                        AppResources.ResourceIds.mergeOption
                    ).setVisibility(View.GONE)
                }
            } else {
                if (callController.isConferenceEnabled) {
                    requireView().findViewById<TextView>(
                        AppResources.ResourceIds.mergeOption
                    ).setVisibility(View.VISIBLE)
                } else {
                    requireView().findViewById<TextView>(
                        AppResources.ResourceIds.mergeOption
                    ).setVisibility(View.GONE)
                }
            }
        } else {
            requireView().findViewById<TextView>(AppResources.ResourceIds.newCallOption)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(AppResources.ResourceIds.swapOption)
                .setVisibility(View.GONE)
            requireView().findViewById<TextView>(AppResources.ResourceIds.mergeOption)
                .setVisibility(View.GONE)
        }
        // Recording modes: "on-demand-user-start" always shows start/stop and shows pause/resume
        // only while recording. "always-pause-resume" and "on-demand" show only pause/resume while
        // recording. Any other mode hides both entries.
        val recordingManager: CallRecordingManager = CallRecordingManager.getInstance()
        if (recordingManager.isRecordingAvailable()) {
            when (recordingManager.getRecordingMode()) {
                "on-demand-user-start" -> {
                    if (recordingManager.isRecording()) {
                        // to allow pause of recording
                        requireView().findViewById<TextView>(
                            AppResources.ResourceIds.pauseResumeRecordingOption
                        ).setVisibility(View.VISIBLE)
                    } else {
                        requireView().findViewById<TextView>(AppResources.ResourceIds.pauseResumeRecordingOption)
                            .setVisibility(View.GONE)
                    }
                    requireView().findViewById<TextView>(AppResources.ResourceIds.startStopRecordingOption)
                        .setVisibility(View.VISIBLE)
                }
                "always-pause-resume", "on-demand" -> {
                    // Recording cannot be started or stopped from the menu in these modes
                    if (recordingManager.isRecording()) {
                        requireView().findViewById<TextView>(
                            AppResources.ResourceIds.pauseResumeRecordingOption
                        ).setVisibility(View.VISIBLE)
                    } else {
                        requireView().findViewById<TextView>(
                            AppResources.ResourceIds.pauseResumeRecordingOption
                        ).setVisibility(View.GONE)
                    }
                    requireView().findViewById<TextView>(AppResources.ResourceIds.startStopRecordingOption)
                        .setVisibility(View.GONE)
                }
                else -> {
                    requireView().findViewById<TextView>(AppResources.ResourceIds.pauseResumeRecordingOption)
                        .setVisibility(View.GONE)
                    requireView().findViewById<TextView>(AppResources.ResourceIds.startStopRecordingOption)
                        .setVisibility(View.GONE)
                }
            }
            // Labels and tags are set whatever the visibility, so an entry that becomes visible
            // later already carries the current text and tag.
            if (recordingManager.isPaused()) {
                showResumeRecordingOption()
            } else {
                showPauseRecordingOption()
            }
            if (recordingManager.isRecording()) {
                showStopRecordingOption()
            } else {
                showStartRecordingOption()
            }
        } else {
            requireView().findViewById<TextView>(AppResources.ResourceIds.pauseResumeRecordingOption)
                .setVisibility(View.GONE)
            requireView().findViewById<TextView>(AppResources.ResourceIds.startStopRecordingOption)
                .setVisibility(View.GONE)
        }
        requireView().findViewById<TextView>(AppResources.ResourceIds.dialpadOption)
            .setVisibility(
                View.VISIBLE
            )
        // Conference, room and test calls hide conference and transfer. Test calls also hide
        // participants and new call. A room not yet joined hides participants, and the other calls
        // in this branch show it.
        if (call.isConference() || call.isRoomCall() || call.isTestCall()) {
            requireView().findViewById<TextView>(AppResources.ResourceIds.conferenceOption)
                .setVisibility(View.GONE)
            requireView().findViewById<TextView>(AppResources.ResourceIds.transferOption)
                .setVisibility(View.GONE)
            if (call.isTestCall()) {
                requireView().findViewById<TextView>(AppResources.ResourceIds.participantsOption)
                    .setVisibility(View.GONE)
                requireView().findViewById<TextView>(AppResources.ResourceIds.newCallOption)
                    .setVisibility(View.GONE)
            } else if (call.isRoomCall() && callController.hasJoinedRoom(call) == false) {
                requireView().findViewById<TextView>(AppResources.ResourceIds.participantsOption)
                    .setVisibility(View.GONE)
            } else {
                requireView().findViewById<TextView>(AppResources.ResourceIds.participantsOption)
                    .setVisibility(View.VISIBLE)
            }
        } else {
            // Starting a conference is offered only when it is enabled and there is no background
            // call. With a background call, merge may be offered instead.
            if (callController.isConferenceEnabled
                && callController.hasBackgroundCalls() == false
            ) {
                requireView().findViewById<TextView>(
                    AppResources.ResourceIds.conferenceOption
                ).setVisibility(View.VISIBLE)
            } else {
                requireView().findViewById<TextView>(
                    AppResources.ResourceIds.conferenceOption
                ).setVisibility(View.GONE)
            }
            requireView().findViewById<TextView>(AppResources.ResourceIds.participantsOption)
                .setVisibility(View.GONE)
        }
        // Move-to-cellular follows the account's secure media flag.
        val ucConfiguration: AccountSettings = callController.ucConfiguration
        if (ucConfiguration.isSecureMedia()) {
            requireView().findViewById<TextView>(
                AppResources.ResourceIds.moveToCellularOption
            ).setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<TextView>(
                AppResources.ResourceIds.moveToCellularOption
            ).setVisibility(View.GONE)
        }
        if (callController.isCallParkEnabled) {
            requireView().findViewById<TextView>(
                AppResources.ResourceIds.parkOption
            ).setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<TextView>(
                AppResources.ResourceIds.parkOption
            ).setVisibility(View.GONE)
        }
        // && binds tighter than ||, so this reads: isVideo, or canAddVideo, or (isTestCall and the
        // account configuration is enabled).
        if (call.isVideo() || callController.canAddVideo() || call.isTestCall() && callController.ucConfiguration.isEnabled()) {
            requireView().findViewById<TextView>(
                AppResources.ResourceIds.videoOption
            ).setVisibility(View.VISIBLE)
            if (call.isVideo()) {
                showVideoDowngradeOption()
            } else {
                showVideoUpgradeOption()
            }
        } else {
            requireView().findViewById<TextView>(
                AppResources.ResourceIds.videoOption
            ).setVisibility(View.GONE)
        }
        // Camera swap shows for video calls. The audio toggle appears only when a Bluetooth device
        // is available, and its label offers the route not in use: speaker while on Bluetooth,
        // Bluetooth otherwise.
        if (call.isVideo()) {
            requireView().findViewById<TextView>(
                AppResources.ResourceIds.swapCameraOption
            ).setVisibility(View.VISIBLE)
            if (callController.isBluetoothDeviceAvailable) {
                requireView().findViewById<TextView>(
                    AppResources.ResourceIds.videoCallAudioOption
                ).setVisibility(View.VISIBLE)
                if (callController.isAudioThroughBluetooth) {
                    requireView().findViewById<TextView>(
                        AppResources.ResourceIds.videoCallAudioOption
                    ).setText(AppResources.ResourceStrings.btn_call_speaker_value)
                    requireView().findViewById<TextView>(
                        AppResources.ResourceIds.videoCallAudioOption
                    ).setCompoundDrawablesWithIntrinsicBounds(
                        AppResources.drawable.more_speaker,
                        0,
                        0,
                        0
                    )
                } else {
                    requireView().findViewById<TextView>(
                        AppResources.ResourceIds.videoCallAudioOption
                    ).setText(AppResources.ResourceStrings.btn_call_bluetooth_audio)
                    requireView().findViewById<TextView>(
                        AppResources.ResourceIds.videoCallAudioOption
                    ).setCompoundDrawablesWithIntrinsicBounds(
                        AppResources.drawable.more_bluetooth,
                        0,
                        0,
                        0
                    )
                }
            } else {
                requireView().findViewById<TextView>(AppResources.ResourceIds.videoCallAudioOption)
                    .setVisibility(View.GONE)
            }
        } else {
            requireView().findViewById<TextView>(AppResources.ResourceIds.swapCameraOption)
                .setVisibility(View.GONE)
            requireView().findViewById<TextView>(AppResources.ResourceIds.videoCallAudioOption)
                .setVisibility(View.GONE)
        }
    }

    /**
     * With Bluetooth available, the icon shows the active route (Bluetooth, speaker or handset)
     * and selection is cleared; handset-disabled devices lose the handset source entry. Without
     * Bluetooth, the icon is always the speaker, selected while the speaker is on, and the button
     * is removed on handset-disabled devices. showVideo2 and the video layout methods hide the
     * audio button again in video mode.
     */
    private fun updateAudioButton() {
        if (callController.isBluetoothDeviceAvailable) {
            if (callController.isAudioThroughBluetooth) {
                requireView().findViewById<AppCompatImageButton>(
                    AppResources.ResourceIds.audioButton
                )
                    .setImageResource(AppResources.drawable.button_bluetooth)
            } else {
                if (callController.speakerOn) {
                    requireView().findViewById<AppCompatImageButton>(
                        AppResources.ResourceIds.audioButton
                    )
                        .setImageResource(AppResources.drawable.button_speaker)
                } else {
                    requireView().findViewById<AppCompatImageButton>(
                        AppResources.ResourceIds.audioButton
                    )
                        .setImageResource(AppResources.drawable.button_handset)
                }
            }
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.audioButton)
                .setSelected(false)
            if (callController.isHandsetDisabledModel()) {
                requireView().findViewById<TextView>(
                    AppResources.ResourceIds.handsetSource
                ).setVisibility(View.GONE)
            }
        } else {
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.audioButton)
                .setImageResource(AppResources.drawable.button_speaker)
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.audioButton)
                .setEnabled(true)
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.audioButton)
                .setSelected(callController.speakerOn)
            if (callController.isHandsetDisabledModel()) {
                requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.audioButton)
                    .setVisibility(View.GONE)
            }
        }
    }

    /**
     * The complete-transfer button appears only when a transfer-talk-first call exists and the
     * shown call has been accepted.
     */
    private fun updateTransferButton(call: Call) {
        if (callController.hasTransferTalkFirstCalls() && call.isAccepted()) {
            requireView().findViewById<AppCompatButton>(AppResources.ResourceIds.completeTransferButton)
                .setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<AppCompatButton>(AppResources.ResourceIds.completeTransferButton)
                .setVisibility(View.GONE)
        }
    }

    /**
     * showVideo2 and stopVideo2 each return early when already in that state, so calling this on
     * every updateUI does not rebuild the video views.
     */
    private fun updateVideoLayout(call: Call) {
        if (call.isVideo()) {
            videoViewsManager.showVideo2()
        } else {
            videoViewsManager.stopVideo2()
        }
    }

    /**
     * Handover state: the reconnecting banner and quality icon show, and the recording and hold
     * icons plus the hold, mute, audio and complete-transfer buttons are hidden. Video stops until
     * a later updateUI restores it.
     */
    private fun showReconnecting() {
        requireView().findViewById<TextView>(AppResources.ResourceIds.reconnectingPopUp)
            .setVisibility(View.VISIBLE)
        requireView().findViewById<ImageView>(AppResources.ResourceIds.qualityIcon)
            .setVisibility(View.VISIBLE)
        requireView().findViewById<ImageView>(AppResources.ResourceIds.recordingIcon)
            .setVisibility(View.INVISIBLE)
        requireView().findViewById<ImageView>(AppResources.ResourceIds.holdIcon)
            .setVisibility(View.INVISIBLE)
        requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.holdButton)
            .setVisibility(View.GONE)
        requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.muteButton)
            .setVisibility(View.GONE)
        requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.audioButton)
            .setVisibility(View.GONE)
        requireView().findViewById<AppCompatButton>(AppResources.ResourceIds.completeTransferButton)
            .setVisibility(View.GONE)
        videoViewsManager.stopVideo2()
    }

    /**
     * When the background call has a non-blank name, its banner is shown and videoViews' top is
     * anchored to the banner's bottom. Otherwise the banner is hidden and videoViews is pinned to
     * the parent's top. One of the two top constraints is set and the other is UNSET each time, so
     * they never both apply. The cast requires videoViews' layout params to be ConstraintLayout
     * params.
     */
    private fun updateBackgroundCallView() {
        val backgroundCallName: String? = callController.getDisplayName(
            callController.backgroundCall
        )
        val videoViewLayoutParams: ViewGroup.LayoutParams? =
            requireView().findViewById<RelativeLayout>(AppResources.ResourceIds.videoViews)
                .getLayoutParams()
        val layoutParams: ConstraintLayout.LayoutParams =
            videoViewLayoutParams as ConstraintLayout.LayoutParams
        if (backgroundCallName.isNullOrBlank()) {
            requireView().findViewById<RelativeLayout>(AppResources.ResourceIds.backgroundCallView)
                .setVisibility(View.GONE)
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        } else {
            requireView().findViewById<RelativeLayout>(AppResources.ResourceIds.backgroundCallView)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(AppResources.ResourceIds.backgroundCallText)
                .setText(backgroundCallName)
            layoutParams.topToBottom =
                requireView().findViewById<RelativeLayout>(AppResources.ResourceIds.backgroundCallView)
                    .getId()
            layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET
        }
        requireView().findViewById<RelativeLayout>(AppResources.ResourceIds.videoViews)
            .setLayoutParams(layoutParams)
    }

    /**
     * Posts focus and the app's keyboard helper to the UI thread, and checks again inside the post
     * that the fragment is attached. A null view is ignored.
     */
    private fun showKeyboardFor(view: View?) {
        if (view != null) {
            val activity: FragmentActivity? = getActivity()
            if (activity != null) {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        if (getActivity() != null && !isDetached()) {
                            view.requestFocus()
                            AppUtils.showKeyboard(getActivity(), view)
                        }
                    }
                })
            }
        }
    }

    /**
     * Takes focus right away, then asks the input method manager with SHOW_FORCED. Without an
     * activity, or once detached, the keyboard request is skipped but focus is still taken.
     */
    private fun showSoftKeyboard(view: View?) {
        if (view == null) {
            return
        }
        view.requestFocus()
        val activity: FragmentActivity? = getActivity()
        if (activity != null && !isDetached()) {
            val inputMethodManager: InputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED)
        }
    }

    /**
     * Owns the video-mode state for the fragment. videoShown gates most methods, so voice-only
     * calls do nothing here. Only showVideo2 and stopVideo2 change it. While video is shown it is
     * registered as SipCallManager's video listener, receives aspect ratio and remote video
     * start/stop events, and recomputes the local preview through applyRemoteVideoLayout.
     */
    private inner class VideoSurfaceController : VideoViewsAspectRatioListener {
        /**
         * True between showVideo2 and stopVideo2. Both write it only inside their UI-thread
         * runnables.
         */
        var videoShown: Boolean = false
        /**
         * A single listener instance shared by the local preview. Its bounds are reset on every
         * remote-video layout pass.
         */
        val dragListener: DragTouchListener = DragTouchListener()
        /**
         * Attached to the fragment root while video is shown. It updates the cached size and
         * re-lays out the preview only when the bounds actually changed, ignoring passes where
         * nothing moved.
         */
        private val layoutChangeListener: View.OnLayoutChangeListener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int,
                oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                if (top != oldTop || right != oldRight || bottom != oldBottom || left != oldLeft) {
                    Logger2.logDebug(
                        Companion.TAG,
                        ("[surfaces] onLayoutChangeListener left " + left + " oldLeft " + oldLeft
                                + " top " + top + " oldTop " + oldTop + " right " + right
                                + " oldRight " + oldRight + " bottom " + bottom + " oldBottom " + oldBottom)
                    )
                    viewWidth = view.getWidth()
                    viewHeight = view.getHeight()
                    val currentCall: Call? = callController.currentCall
                    if (currentCall != null) {
                        applyRemoteVideoLayout(currentCall.isRemoteVideoAvailable())
                    }
                }
            }
        }
        /**
         * Width-to-height ratio of the local preview. It keeps this starting value until
         * setLocalVideoViewAspectRatio reports a different one.
         */
        private var aspectRatio: Double = 1.2222222
        /**
         * -1 means no size has been measured yet. applyRemoteVideoLayout leaves the preview
         * untouched while either dimension is still -1.
         */
        private var viewWidth: Int = -1
        private var viewHeight: Int = -1
        /**
         * Created without an explicit looper, so it uses the constructing thread's looper. Hide
         * timers are posted to and removed from it.
         */
        private val hideHandler: Handler = Handler()
        /**
         * A single runnable instance, so removeCallbacks can cancel a pending hide.
         */
        private val hideRunnable: Runnable = object : Runnable {
            override fun run() {
                updateControlsVisibility()
            }
        }

        /**
         * Hides the video container and both video views. Used when the view is created, before
         * any call state is known.
         */
        fun hideVideoViews() {
            requireView().findViewById<RelativeLayout>(
                AppResources.ResourceIds.videoViews
            ).setVisibility(View.GONE)
            requireView().findViewById<RelativeLayout>(
                AppResources.ResourceIds.localVideoView
            ).setVisibility(View.GONE)
            requireView().findViewById<RelativeLayout>(
                AppResources.ResourceIds.remoteVideoView
            ).setVisibility(View.GONE)
        }

        /**
         * Switches to video only once. It hides the pop-ups, voice views and audio button, shows
         * both video containers, makes the local preview draggable and shows the controls for two
         * seconds on taps. It registers the layout listener and itself as SipCallManager's video
         * listener, then measures the root and lays out the preview.
         */
        fun showVideo2() {
            Logger2.logDebug(Companion.TAG, "[call-fragment] showVideo()")
            val activity: FragmentActivity? = getActivity()
            if (activity != null) {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        if (getActivity() != null && !isDetached()) {
                            if (videoShown) {
                                return  // Video is already being shown
                            }
                            videoShown = true
                            hidePopUps()
                            requireView().findViewById<ConstraintLayout>(
                                AppResources.ResourceIds.voiceViews
                            )
                                .setVisibility(View.GONE)
                            requireView().findViewById<AppCompatImageButton>(
                                AppResources.ResourceIds.audioButton
                            )
                                .setVisibility(View.GONE)
                            requireView().findViewById<RelativeLayout>(
                                AppResources.ResourceIds.videoViews
                            )
                                .setVisibility(View.VISIBLE)
                            requireView().findViewById<RelativeLayout>(
                                AppResources.ResourceIds.videoViews
                            ).setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    showControlsTemporarily()
                                }
                            })
                            requireView().findViewById<RelativeLayout>(
                                AppResources.ResourceIds.remoteVideoView
                            ).setVisibility(View.VISIBLE)
                            requireView().findViewById<RelativeLayout>(
                                AppResources.ResourceIds.localVideoView
                            )
                                .setVisibility(View.VISIBLE)
                            requireView().findViewById<RelativeLayout>(
                                AppResources.ResourceIds.localVideoView
                            ).setOnTouchListener(dragListener)
                            // Tapping the local preview shows the controls only while remote video
                            // is absent. In that state applyRemoteVideoLayout makes the preview
                            // fill the screen, so it receives the taps.
                            requireView().findViewById<RelativeLayout>(
                                AppResources.ResourceIds.localVideoView
                            ).setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    val currentCall: Call? =
                                        callController.getCurrentCall()
                                    if (currentCall != null) {
                                        if (!currentCall.isRemoteVideoAvailable()) {
                                            showControlsTemporarily()
                                        }
                                    }
                                }
                            })
                            getView()?.addOnLayoutChangeListener(layoutChangeListener)
                            sipCallManager.setVideoListener(this@VideoSurfaceController)
                            requireView().findViewById<RelativeLayout>(
                                AppResources.ResourceIds.videoViews
                            )
                                .setOnSystemUiVisibilityChangeListener(object : View.OnSystemUiVisibilityChangeListener {
                                    // When the system bars come back (the fullscreen flag is
                                    // cleared), the controls show for another two seconds.
                                    override fun onSystemUiVisibilityChange(visibility: Int) {
                                        if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                            showControlsTemporarily()
                                        }
                                    }
                                })
                            updatePaddingForOrientation()
                            showControlsTemporarily()
                            // The size comes from the root view. It is -1 if the view is gone,
                            // which leaves the preview untouched.
                            viewWidth = getView()?.getWidth() ?: -1
                            viewHeight = getView()?.getHeight() ?: -1
                            val currentCall: Call? = callController.currentCall
                            if (currentCall == null) {
                                return
                            }
                            applyRemoteVideoLayout(currentCall.isRemoteVideoAvailable())
                        }
                    }
                })
            }
        }

        /**
         * Reverses showVideo2 only once. It restores the voice views and audio button, hides the
         * video containers, clears the touch, click and system UI listeners, resets padding, shows
         * the controls without a timer, and removes both the layout listener and the
         * SipCallManager video listener.
         */
        fun stopVideo2() {
            Logger2.logDebug(Companion.TAG, "[call-fragment] stopVideo()")
            val activity: FragmentActivity? = getActivity()
            if (activity != null) {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        if (getActivity() != null && !isDetached()) {
                            if (videoShown == false) {
                                return  // Video is already stopped
                            }
                            videoShown = false
                            requireView().findViewById<ConstraintLayout>(
                                AppResources.ResourceIds.voiceViews
                            )
                                .setVisibility(View.VISIBLE)
                            requireView().findViewById<AppCompatImageButton>(
                                AppResources.ResourceIds.audioButton
                            )
                                .setVisibility(View.VISIBLE)
                            requireView().findViewById<RelativeLayout>(
                                AppResources.ResourceIds.videoViews
                            )
                                .setVisibility(View.GONE)
                            requireView().findViewById<RelativeLayout>(
                                AppResources.ResourceIds.videoViews
                            ).setOnClickListener(null)
                            requireView().findViewById<RelativeLayout>(
                                AppResources.ResourceIds.remoteVideoView
                            )
                                .setVisibility(View.GONE)
                            requireView().findViewById<RelativeLayout>(
                                AppResources.ResourceIds.localVideoView
                            )
                                .setVisibility(View.GONE)
                            requireView().findViewById<RelativeLayout>(
                                AppResources.ResourceIds.localVideoView
                            ).setOnTouchListener(null)
                            requireView().findViewById<RelativeLayout>(
                                AppResources.ResourceIds.videoViews
                            )
                                .setOnSystemUiVisibilityChangeListener(null)
                            requireView().findViewById<ConstraintLayout>(
                                AppResources.ResourceIds.callViews
                            ).setPadding(0, 0, 0, 0)
                            showControls()
                            getView()?.removeOnLayoutChangeListener(layoutChangeListener)
                            sipCallManager.clearVideoListener()
                        }
                    }
                })
            }
        }

        /**
         * Used while calling: video comes to the front and the controls stay shown without a
         * timer. It does nothing unless video is shown.
         */
        fun showVideoLayout() {
            if (!videoShown) {
                return
            }
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.audioButton)
                .setVisibility(View.GONE)
            requireView().findViewById<RelativeLayout>(
                AppResources.ResourceIds.videoViews
            ).setVisibility(View.VISIBLE)
            requireView().findViewById<ConstraintLayout>(
                AppResources.ResourceIds.voiceViews
            ).setVisibility(View.GONE)
            showControls()
        }

        /**
         * Used for held calls: the video views become INVISIBLE, keeping their layout, and the
         * voice views come forward with the controls shown.
         */
        fun showVoiceLayout() {
            if (!videoShown) {
                return
            }
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.audioButton)
                .setVisibility(View.GONE)
            requireView().findViewById<RelativeLayout>(
                AppResources.ResourceIds.videoViews
            ).setVisibility(View.INVISIBLE)
            requireView().findViewById<ConstraintLayout>(
                AppResources.ResourceIds.voiceViews
            ).setVisibility(View.VISIBLE)
            showControls()
        }

        /**
         * Used for active calls: the same layout as showVideoLayout, but the controls hide after
         * two seconds.
         */
        fun showVideoLayoutScheduled() {
            if (!videoShown) {
                return
            }
            requireView().findViewById<AppCompatImageButton>(AppResources.ResourceIds.audioButton)
                .setVisibility(View.GONE)
            requireView().findViewById<RelativeLayout>(
                AppResources.ResourceIds.videoViews
            ).setVisibility(View.VISIBLE)
            requireView().findViewById<ConstraintLayout>(
                AppResources.ResourceIds.voiceViews
            ).setVisibility(View.GONE)
            scheduleHideControls()
        }

        /**
         * INVISIBLE rather than GONE keeps the preview's size and position for when it returns.
         * The local preview is only touched while video is shown.
         */
        fun setLocalVideoHidden(hidden: Boolean) {
            if (!videoShown) {
                return
            }
            if (hidden) {
                requireView().findViewById<RelativeLayout>(
                    AppResources.ResourceIds.localVideoView
                ).setVisibility(View.INVISIBLE)
            } else {
                requireView().findViewById<RelativeLayout>(
                    AppResources.ResourceIds.localVideoView
                ).setVisibility(View.VISIBLE)
            }
        }

        /**
         * Re-applies orientation padding, immersive mode and the preview layout after a
         * configuration change. The cached size is refreshed separately by the layout change
         * listener when the root's bounds move.
         */
        fun refreshVideoLayout() {
            if (!videoShown) {
                return
            }
            updatePaddingForOrientation()
            updateImmersiveMode()
            val currentCall: Call? = callController.currentCall
            if (currentCall != null) {
                applyRemoteVideoLayout(currentCall.isRemoteVideoAvailable())
            }
        }

        /**
         * In landscape, padding is cleared and fitsSystemWindows is turned off so video can span
         * the whole screen. Portrait only turns fitsSystemWindows back on and leaves the existing
         * padding as it is.
         */
        private fun updatePaddingForOrientation() {
            val isLandscapeOrientation =
                getActivity()?.getResources()?.getConfiguration()?.orientation == Configuration.ORIENTATION_LANDSCAPE
            if (isLandscapeOrientation) {
                requireView().findViewById<ConstraintLayout>(
                    AppResources.ResourceIds.callViews
                )
                    .setPadding(0, 0, 0, 0)
                requireView().findViewById<ConstraintLayout>(
                    AppResources.ResourceIds.callViews
                ).setFitsSystemWindows(false)
            } else {
                requireView().findViewById<ConstraintLayout>(
                    AppResources.ResourceIds.callViews
                ).setFitsSystemWindows(true)
            }
        }

        /**
         * An unchanged ratio is ignored. Otherwise, on the UI thread, the preview is made visible,
         * the new ratio is stored and the preview is laid out again for the current call's remote
         * video state.
         */
        override fun setLocalVideoViewAspectRatio(value: Float) {
            if (aspectRatio == value.toDouble()) {
                return
            }
            val activity: FragmentActivity? = getActivity()
            if (activity != null) {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        if (getActivity() != null && !isDetached()) {
                            Logger2.logDebug(Companion.TAG, "[surfaces] setLocalSurfaceAspectRatio $value")
                            requireView().findViewById<RelativeLayout>(
                                AppResources.ResourceIds.localVideoView
                            ).setVisibility(View.VISIBLE)
                            aspectRatio = value.toDouble()
                            val currentCall: Call? = callController.currentCall
                            if (currentCall != null) {
                                applyRemoteVideoLayout(currentCall.isRemoteVideoAvailable())
                            }
                        }
                    }
                })
            }
        }

        /**
         * Any remote aspect ratio report marks remote video as available. The reported value
         * itself is not used.
         */
        override fun setRemoteVideoViewAspectRatio(value: Float) {
            val currentCall: Call? = callController.currentCall
            if (currentCall != null) {
                currentCall.setRemoteVideoAvailable(true)
                applyRemoteVideoLayout(true)
            }
        }

        /**
         * Marks remote video as available on the current call and shrinks the preview into its
         * corner tile. Nothing happens without a current call.
         */
        override fun onRemoteVideoStarted() {
            val currentCall: Call? = callController.currentCall
            if (currentCall != null) {
                currentCall.setRemoteVideoAvailable(true)
                applyRemoteVideoLayout(true)
            }
        }

        /**
         * Marks remote video as gone and lets the preview fill the screen again.
         */
        override fun onRemoteVideoStopped() {
            val currentCall: Call? = callController.currentCall
            if (currentCall != null) {
                currentCall.setRemoteVideoAvailable(false)
                applyRemoteVideoLayout(false)
            }
        }

        /**
         * Lays out the local preview on the UI thread. With remote video it becomes a tile:
         * landscape (height <= width) takes a third of the height, portrait a third of the width,
         * and the other side comes from aspectRatio. The tile is placed near the bottom right and
         * its drag bounds are set. Without remote video the preview fills the parent at 0,0.
         * Nothing happens while the size is unknown or the preview is not VISIBLE.
         */
        private fun applyRemoteVideoLayout(hasRemoteVideo: Boolean) {
            val activity: FragmentActivity? = getActivity()
            if (activity != null) {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        if (getActivity() != null && !isDetached()) {
                            val debugLocal: String =
                                "[surfaces] hasRemoteVideo $hasRemoteVideo width: $viewWidth height: $viewHeight"
                            Logger2.logDebug(Companion.TAG, debugLocal)
                            if (getView() == null) {
                                return
                            }
                            val localView = requireView().findViewById<RelativeLayout>(AppResources.ResourceIds.localVideoView)
                            if (localView.getVisibility() != View.VISIBLE) {
                                return
                            }
                            if (viewHeight != -1 && viewWidth != -1) {
                                if (hasRemoteVideo) {
                                    // Orientation here comes from the measured size, not from the
                                    // configuration, so a square view counts as landscape.
                                    val isLandscapeOrientation: Boolean = viewHeight <= viewWidth
                                    val localViewLP: ViewGroup.LayoutParams = localView.getLayoutParams()
                                    if (isLandscapeOrientation) {
                                        // Preview height is a third of the view height
                                        localViewLP.height = viewHeight / 3
                                        // Example: a 1920x1080 view with ratio 1.5 gives a height
                                        // of 360 and a width of 540.
                                        localViewLP.width = (localViewLP.height * aspectRatio).toInt()
                                        localView.setLayoutParams(localViewLP)
                                    } else {
                                        // Preview width is a third of the view width
                                        localViewLP.width = viewWidth / 3
                                        // Example: a 1080x1920 view with ratio 0.75 gives a width
                                        // of 360 and a height of 480.
                                        localViewLP.height = (localViewLP.width / aspectRatio).toInt()
                                        localView.setLayoutParams(localViewLP)
                                    }
                                    Logger2.logDebug(
                                        Companion.TAG,
                                                ("[surfaces] setViewsPosition width: " + localViewLP.width + " height: " + localViewLP.height + " isLandscape " + isLandscapeOrientation)
                                    )
                                    var backgroundHeight: Int = 0
                                    // A visible background call banner reduces the vertical drag
                                    // range by twice its height.
                                    if (requireView().findViewById<RelativeLayout>(AppResources.ResourceIds.backgroundCallView).getVisibility() == View.VISIBLE) {
                                        backgroundHeight = requireView()
                                            .findViewById<RelativeLayout>(
                                                AppResources.ResourceIds.backgroundCallView
                                            ).getHeight()
                                    }
                                    // Example: view 1080x1920, tile 360x480, banner 100: maxX is
                                    // 720 and maxY is 1920-480-200 = 1240. The tile starts at x
                                    // 720-90 = 630 and y 1240-720 = 520.
                                    val maxX: Int = viewWidth - localViewLP.width
                                    val maxY: Int = viewHeight - localViewLP.height - backgroundHeight * 2
                                    dragListener.setBounds(0, maxX, 0, maxY)
                                    // The start position sits a quarter of the tile width left of
                                    // maxX and one and a half tile heights above maxY, so the tile
                                    // begins clear of the right and bottom edges.
                                    localView.setX((maxX - localViewLP.width * 0.25).toFloat())
                                    localView.setY((maxY - localViewLP.height * 1.5).toFloat())
                                    localView.invalidate()
                                } else {
                                    // -1 is MATCH_PARENT, so the preview takes the full video
                                    // area.
                                    val localViewLP: ViewGroup.LayoutParams =
                                        RelativeLayout.LayoutParams(-1, -1)
                                    localView.setLayoutParams(localViewLP)
                                    localView.setX(0.0f)
                                    localView.setY(0.0f)
                                    localView.invalidate()
                                }
                                // Requests a layout of the video container so the new size and
                                // position of the preview are applied.
                                requireView().findViewById<RelativeLayout>(
                                    AppResources.ResourceIds.videoViews
                                )
                                    .requestLayout()
                                // Hand the views to the SIP call manager after a short delay
                                Thread(object : Runnable {
                                    override fun run() {
                                        // The 200 ms wait runs on a new thread, so the main thread
                                        // is not blocked. Both views are looked up again through
                                        // getView after the wait.
                                        Thread.sleep(200L)
                                        sipCallManager.setVideoViews(
                                            getView()?.findViewById<RelativeLayout>(
                                                AppResources.ResourceIds.localVideoView
                                            ),
                                            getView()?.findViewById<RelativeLayout>(
                                                AppResources.ResourceIds.remoteVideoView
                                            ),
                                            object : View.OnClickListener {
                                                override fun onClick(view: View?) {
                                                    showControlsTemporarily()
                                                }
                                            })
                                    }
                                }).start()
                            }
                        }
                    }
                })
            }
        }

        /**
         * Restarts the two-second countdown. A pending hide is cancelled first, so repeated taps
         * extend the time instead of stacking several hides.
         */
        private fun scheduleHideControls() {
            cancelHideControls()
            hideHandler.postDelayed(hideRunnable, 2000L)
        }

        private fun cancelHideControls() {
            hideHandler.removeCallbacks(hideRunnable)
        }

        /**
         * Shows the toolbar and buttons now and hides them after two seconds unless something
         * cancels or restarts the timer.
         */
        private fun showControlsTemporarily() {
            showToolbarAndButtons()
            scheduleHideControls()
        }

        /**
         * Shows the controls and cancels any pending hide, so they stay up until something
         * schedules a new one.
         */
        private fun showControls() {
            cancelHideControls()
            showToolbarAndButtons()
        }

        /**
         * Runs when the hide timer fires. The toolbar and call bar stay visible while the
         * background call banner shows; otherwise they become INVISIBLE. The buttons row is always
         * hidden, a small mute indicator shows if the current call is muted, immersive mode is
         * re-evaluated and the pop-ups close.
         */
        private fun updateControlsVisibility() {
            if (requireView()
                    .findViewById<RelativeLayout>(AppResources.ResourceIds.backgroundCallView)
                    .getVisibility() == View.VISIBLE
            ) {
                requireView().findViewById<Toolbar>(AppResources.ResourceIds.toolbar)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<ConstraintLayout>(
                    AppResources.ResourceIds.callBar
                ).setVisibility(View.VISIBLE)
            } else {
                requireView().findViewById<Toolbar>(AppResources.ResourceIds.toolbar)
                    .setVisibility(View.INVISIBLE)
                requireView().findViewById<ConstraintLayout>(
                    AppResources.ResourceIds.callBar
                ).setVisibility(View.INVISIBLE)
            }
            requireView().findViewById<LinearLayout>(AppResources.ResourceIds.buttonsRow)
                .setVisibility(View.INVISIBLE)
            val currentCall: Call? = callController.getCurrentCall()
            requireView().findViewById<ImageView>(AppResources.ResourceIds.videoMuteLightView)
                .setVisibility(
                    if (currentCall != null && currentCall.isMuted()) View.VISIBLE else View.GONE
                )
            updateImmersiveMode()
            hidePopUps()
        }

        /**
         * Shows the toolbar, call bar and buttons row, and hides the mute indicator, since the
         * mute button itself is visible again. The toolbar now being visible lets portrait leave
         * immersive mode.
         */
        private fun showToolbarAndButtons() {
            requireView().findViewById<Toolbar>(AppResources.ResourceIds.toolbar)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<ConstraintLayout>(
                AppResources.ResourceIds.callBar
            ).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(AppResources.ResourceIds.buttonsRow)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<ImageView>(AppResources.ResourceIds.videoMuteLightView)
                .setVisibility(View.GONE)
            updateImmersiveMode()
        }

        /**
         * Tablets never enter immersive mode here. On phones, landscape or a hidden toolbar hides
         * the status and navigation bars; portrait with the toolbar visible keeps them. Both paths
         * keep the LAYOUT flags, so the content keeps its full-screen layout whether or not the
         * bars are showing.
         */
        private fun updateImmersiveMode() {
            if (AppUtils.isTablet(getContext())) {
                return
            }
            val activity: FragmentActivity? = getActivity()
            if (activity != null) {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        if (getActivity() != null && !isDetached()) {
                            val isLandscapeOrientation =
                                getActivity()?.getResources()?.getConfiguration()?.orientation == Configuration.ORIENTATION_LANDSCAPE
                            val isToolbarVisible: Boolean =
                                requireView().findViewById<Toolbar>(AppResources.ResourceIds.toolbar)
                                    .getVisibility() == View.VISIBLE
                            if (isLandscapeOrientation || !isToolbarVisible) {
                                setImmersiveMode()
                            } else {
                                clearImmersiveMode()
                            }
                        }
                    }
                })
            }
        }

        /**
         * Lays out behind the bars and hides both the navigation and status bars. When the user
         * brings the bars back, the fullscreen flag clears and the listener set in showVideo2
         * shows the controls.
         */
        private fun setImmersiveMode() {
            requireView().findViewById<RelativeLayout>(
                AppResources.ResourceIds.videoViews
            ).setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
        }

        /**
         * Keeps the full-screen layout flags but lets the status and navigation bars show.
         */
        private fun clearImmersiveMode() {
            requireView().findViewById<RelativeLayout>(
                AppResources.ResourceIds.videoViews
            ).setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }

        /**
         * Used when the more menu opens: controls stay up with no hide timer, and only in video
         * mode.
         */
        fun showControlsIfVideoShown() {
            if (!videoShown) {
                return
            }
            showControls()
        }

        /**
         * Used by resetOverlays: in video mode the controls show and will hide after two seconds.
         */
        fun autoHideControlsIfVideoShown() {
            if (!videoShown) {
                return
            }
            showControlsTemporarily()
        }

        /**
         * Moves the view by the raw-coordinate change between successive move events, staying
         * strictly inside the bounds from setBounds. Each axis is checked on its own, so a move
         * blocked on one axis still moves along the other. Every event is consumed, and ACTION_UP
         * calls performClick so the preview's click listener still runs.
         */
        inner class DragTouchListener : View.OnTouchListener {
            private var minX: Int = 0
            private var maxX: Int = 0
            private var minY: Int = 0
            private var maxY: Int = 0
            /**
             * Tracks which pointer leads the gesture across multi-touch changes. The move handling
             * itself uses raw coordinates and does not read it.
             */
            private var activePointerId: Int = MotionEvent.INVALID_POINTER_ID
            private var lastRawX: Float = 0f
            private var lastRawY: Float = 0f

            override fun onTouch(view: View, ev: MotionEvent): Boolean {
                when (ev.getActionMasked()) {
                    MotionEvent.ACTION_DOWN -> {
                        // Raw screen coordinates are used because the view moves under the finger,
                        // and view-relative coordinates would shift with every setX or setY.
                        lastRawX = ev.getRawX()
                        lastRawY = ev.getRawY()

                        // Save the ID of this pointer
                        activePointerId = ev.getPointerId(0)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Let the parent know we don't want interruptions
                        view.getParent().requestDisallowInterceptTouchEvent(true)

                        // Fetch the raw pointer position
                        val pointerX: Float = ev.getRawX()
                        val pointerY: Float = ev.getRawY()

                        // Calculate the distance moved
                        val dx: Float = pointerX - lastRawX
                        val dy: Float = pointerY - lastRawY

                        // Apply boundaries and move the view
                        val newX: Float = view.getX() + dx
                        val newY: Float = view.getY() + dy
                        // The bounds are exclusive, and a step that would cross them is dropped
                        // rather than clamped. Example: at x 700 with maxX 720, dx 30 gives 730,
                        // so x stays at 700 until a smaller step fits.
                        if (newX > minX && newX < maxX) {
                            view.setX((view.getX() + dx))
                        }
                        if (newY > minY && newY < maxY) {
                            view.setY((view.getY() + dy))
                        }
                        view.invalidate()
                        // The last position updates even when the view did not move, so a blocked
                        // step is not replayed on the next event.
                        lastRawX = pointerX
                        lastRawY = pointerY
                    }
                    MotionEvent.ACTION_POINTER_UP -> {

                        // Check if the active pointer is going up
                        val pointerIndex: Int = ev.getActionIndex()
                        val pointerId: Int = ev.getPointerId(pointerIndex)
                        if (pointerId == activePointerId) {

                            // Choose a new active pointer and adjust accordingly
                            val newPointerIndex: Int = if (pointerIndex == 0) 1 else 0
                            // Resets the reference position, so the next move measures its change
                            // from here instead of from the lifted pointer's last position.
                            lastRawX = ev.getRawX()
                            lastRawY = ev.getRawY()
                            activePointerId = ev.getPointerId(newPointerIndex)
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        // Gives touch interception back to the parent once the gesture ends,
                        // undoing the request made on move.
                        view.getParent().requestDisallowInterceptTouchEvent(false)
                        activePointerId = MotionEvent.INVALID_POINTER_ID
                        view.performClick()
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        view.getParent().requestDisallowInterceptTouchEvent(false)
                        activePointerId = MotionEvent.INVALID_POINTER_ID
                    }
                    else -> {}
                }
                return true
            }

            /**
             * Called by applyRemoteVideoLayout each time the tile is sized. Until then all bounds
             * are 0, which blocks every move.
             */
            fun setBounds(minX: Int, maxX: Int, minY: Int, maxY: Int) {
                this.minX = minX
                this.maxX = maxX
                this.minY = minY
                this.maxY = maxY
            }
        }
    }

    companion object {
        /**
         * Tag for this class's debug log lines, built by Logger2 from the class.
         */
        private val TAG: String = Logger2.buildUiTag(CallFragment::class.java)
    }
}
