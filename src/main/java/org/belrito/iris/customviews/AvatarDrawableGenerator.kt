/*
 * Builds circular avatar drawables for contacts and puts them into an ImageView. The public load
 * methods each turn their input into an IM id plus a display text (a name, initials or a user id)
 * and hand off to loadImage. loadImage looks up presence and a cached bitmap on a background
 * coroutine, then calls renderAvatar on the main thread. renderAvatar uses the bitmap when there
 * is one and otherwise draws a letter avatar. The static type codes are passed through to
 * AvatarBitmapDrawableBuilder.
 */
package org.belrito.iris.customviews

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.belrito.android.umslibrary.model.PresenceBean
import com.belrito.android.xsilibrary.directory.DirectoryEntry
import com.voicemanagercloud.app.android.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.belrito.iris.call.ConnectivityHelper
import org.belrito.iris.call.PresenceManager2
import org.belrito.iris.callback2.ScfModuleManager
import org.belrito.iris.datamodel.db.Contact2
import org.belrito.iris.image.ImageCacheManager
import org.belrito.iris.util.AppUtils
import org.belrito.iris.util.DynamicBranding

class AvatarDrawableGenerator(private val mContext: Context) {

    /**
     * Avatar type codes run from 0 to 6. Only typeDefault is a val, and the other six can be
     * reassigned only from inside this class.
     */
    companion object {
        val typeDefault: Int = 0
        var typeUser: Int = 1
            private set
        var typeGroup: Int = 2
            private set
        var typeResource: Int = 3
            private set
        var typeLetter: Int = 4
            private set
        var typeMissing: Int = 5
            private set
        var typeGeneric: Int = 6
            private set
    }

    /**
     * Looks up the image by the entry's impId, while loadAvatarIfPresent uses the entry's id.
     */
    suspend fun loadAvatar(contact: DirectoryEntry, imageView: ImageView, avatarType: Int): Drawable? {
        return loadImage(
            contact.impId,
            imageView,
            AppUtils.getDefaultDisplayName(contact),
            avatarType
        )
    }

    /**
     * With a null contact, this returns null and leaves the ImageView unchanged, since loadImage
     * is never called.
     */
    suspend fun loadAvatarIfPresent(contact: DirectoryEntry?, imageView: ImageView?, avatarType: Int): Drawable? {
        var drawable: Drawable? = null
        val displayName = AppUtils.getDefaultDisplayName(contact)
        if (contact != null) {
            drawable = loadImage(contact.id, imageView, displayName, avatarType)
        }
        return drawable
    }

    suspend fun loadAvatarForContact(imId: String?, imageView: ImageView?, contact: DirectoryEntry, avatarType: Int): Drawable? {
        return loadImage(
            imId,
            imageView,
            AppUtils.getDefaultDisplayName(contact),
            avatarType
        )
    }

    suspend fun loadAvatarForRecord(imId: String?, imageView: ImageView?, contact2: Contact2, avatarType: Int): Drawable? {
        return loadImage(
            imId,
            imageView,
            AppUtils.getDbContactDisplayName(contact2), avatarType
        )
    }

    suspend fun loadAvatarWithNames(
        imId: String?,
        imageView: ImageView?,
        firstName: String,
        lastName: String,
        avatarType: Int
    ): Drawable? {
        return loadImage(
            imId,
            imageView,
            AppUtils.getInitialsForNames(firstName, lastName),
            avatarType
        )
    }

    suspend fun loadAvatarByName(imId: String?, imageView: ImageView?, name: String, avatarType: Int): Drawable? {
        return loadImage(imId, imageView, AppUtils.getInitials(name), avatarType)
    }

    /**
     * userId is passed as the fallback text, so the letter avatar is drawn from the id itself
     * rather than from initials.
     */
    suspend fun loadAvatarById(imId: String?, imageView: ImageView?, userId: String?, avatarType: Int): Drawable? {
        return loadImage(
            imId,
            imageView,
            userId,
            avatarType
        )
    }

    /**
     * Wraps the resource as an avatar of the given type without presence, sets it on the view if
     * one is given, and returns it.
     */
    fun createResourceDrawable(imageView: ImageView?, resource: Int, avatarType: Int): Drawable {
        val drawable= ContextCompat.getDrawable(mContext, resource)
        val bitmapDrawable = AvatarBitmapDrawableBuilder.builder().avatarType(avatarType).drawable(drawable).build()
        imageView?.setImageDrawable(bitmapDrawable)
        return bitmapDrawable
    }

    /**
     * Only builds and returns the drawable; no ImageView is touched. Its size and background
     * colour match the fallback in renderAvatar.
     */
    fun createLetterDrawable(displayLetter: String, avatarType: Int): Drawable {
        return AvatarBitmapDrawableBuilder.withSize(
            mContext.resources.getDimensionPixelSize(R.dimen.RestrictiveLabelStyle)
        )
            .presence(null as PresenceBean?).avatarType(avatarType).buildWithLetter(
                displayLetter,
                DynamicBranding.getColor(AppUtils.getAppContext(), R.color.AvatarBackground)
            )
    }

    private fun renderAvatar(
        loadImage: Drawable?,
        presenceBean: PresenceBean?,
        avatarType: Int,
        imageView: ImageView?,
        str: String?
    ) {
        // The cached image is used only when it exists and holds a bitmap. Otherwise a letter
        // avatar is drawn from str, the display text passed down by the load methods.
        val bitmapDrawable: Drawable = if (loadImage != null
            && (loadImage as BitmapDrawable).bitmap != null) {
            AvatarBitmapDrawableBuilder.fromBitmap(loadImage)
                .presence(presenceBean)
                .avatarType(avatarType).build()
        }
        else {
            AvatarBitmapDrawableBuilder.withSize(mContext.resources.getDimensionPixelSize(R.dimen.RestrictiveLabelStyle))
                .presence(presenceBean).avatarType(avatarType).buildWithLetter(
                str,
                    DynamicBranding.getColor(
                        AppUtils.getAppContext(),
                        R.color.AvatarBackground
                    )
                )
        }
        imageView?.setImageDrawable(bitmapDrawable)
    }

    // The image is loaded in a background job without waiting for it, so the
    // returned drawable is whatever has been loaded by the time this returns.
    internal suspend fun loadImage(imId: String?, imageView: ImageView?, text: String?, avatarType: Int): Drawable? {
        var drawable: Drawable? = null
        if (!imId.isNullOrEmpty()) {
            // The launch runs in a new scope of its own, so cancelling the caller's coroutine does
            // not stop this job.
            CoroutineScope(Dispatchers.IO).launch {
                var presenceBean = PresenceManager2.getInstance().getPresenceByJid(imId)
                // When isPresenceAvailable is true, presence from ScfModuleManager replaces the
                // value from PresenceManager2.
                if (AppUtils.isPresenceAvailable()) {
                    presenceBean = ScfModuleManager.getInstance().getPresenceBean(imId)
                }
                // This check comes last so that, with no network, the offline presence overrides
                // whichever source was chosen above.
                if (!ConnectivityHelper.getInstance().isNetworkConnected(mContext)) {
                    presenceBean = AppUtils.createOfflinePresence(presenceBean)
                }
                drawable = ImageCacheManager.getInstance(mContext.applicationContext)!!
                    .getBitmap(imId)
                // Switching to Main is required because Android views may only be changed on the
                // main thread.
                withContext(Dispatchers.Main) {
                    renderAvatar(drawable, presenceBean, avatarType, imageView, text)
                }
            }
        }
        else {
            // With a null or empty imId, no lookup is done. A letter avatar with no presence is
            // rendered at once on the caller's thread, and the method returns null.
            renderAvatar(drawable, null, avatarType, imageView, text)
        }
        return drawable
    }
}
