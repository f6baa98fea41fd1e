/*
 * Acts as a single callback whose behaviour depends on which constructor built it. The first
 * constructor fills a sign-in prompt AlertBuilder: a message naming the repost app, a
 * provider-specific image, an open/sign-in button and a skip button. The second constructor
 * configures a WebSignInFragment with login and redirect URLs and a dismiss callback, then starts
 * loading the login page.
 */
package com.code.app.view.download

import alert.AlertBuilder
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.code.domain.app.model.ContentSelector
import dialog.DismissListener
import prompt.PromptClickListener
import prompt.SignInDismissCallback
import selector.matchesFifthProvider
import selector.matchesFirstProvider
import selector.matchesFourthProvider
import selector.matchesSecondProvider
import selector.matchesSixthProvider
import selector.matchesThirdProvider

/**
 * kind is 0 for the first public constructor and 1 for the second. The two constructors differ
 * only in parameter order, and the second requires a non-null ContentSelector.
 */
class SignInPromptAction private constructor(
    private val kind: Int,
    val owner: SignInPromptHost,
    val contentSelector: ContentSelector?,
    val activity: FragmentActivity,
    val url: String,
) : (Any?) -> Unit {
    constructor(owner: SignInPromptHost, contentSelector: ContentSelector?, activity: FragmentActivity, url: String) : this(0, owner, contentSelector, activity, url)
    constructor(contentSelector: ContentSelector, url: String, owner: SignInPromptHost, activity: FragmentActivity) : this(1, owner, contentSelector, activity, url)

    override fun invoke(arg: Any?) {
        when (kind) {
            0 -> {
                // kind 0 requires an AlertBuilder argument, and any other type throws
                // ClassCastException. A null selector or repostAppName puts an empty name into the
                // message.
                val alert = arg as AlertBuilder
                val appName = contentSelector?.repostAppName ?: ""
                alert.message = owner.hostContext().getString(R.string.prompt_sign_in_message, appName)

                val isExternalAppVariant = "pinterest".contains("_kc")
                if (!isExternalAppVariant) {
                    val view = activity.layoutInflater.inflate(R.layout.alert_media_download, null)
                    val signInImg = view.findViewById<ImageView>(R.id.signInImg)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.signInImg)}")
                    val social = owner.hostContext().getString(R.string.key_social_media)
                    // The first matcher that accepts the URL against the social-media key picks
                    // the image, checked in order from a to f, with signin_g as the fallback.
                    val imgRes = when {
                        url.matchesFirstProvider(social) -> R.drawable.signin_a
                        url.matchesSecondProvider(social) -> R.drawable.signin_b
                        url.matchesThirdProvider(social) -> R.drawable.signin_c
                        url.matchesFourthProvider(social) -> R.drawable.signin_d
                        url.matchesFifthProvider(social) -> R.drawable.signin_e
                        url.matchesSixthProvider(social) -> R.drawable.signin_f
                        else -> R.drawable.signin_g
                    }
                    signInImg.setImageResource(imgRes)
                    alert.customView = view as ConstraintLayout
                }

                val positiveRes = if ("pinterest".contains("_kc")) R.string.button_sign_in else R.string.button_open_app
                alert.setPositiveButton(positiveRes, PromptClickListener(owner, activity, url))

                // Skip only dismisses through DismissListener. The positive button hands owner,
                // activity and url to PromptClickListener.
                alert.setNegativeButton(R.string.button_skip, DismissListener(owner))
            }
            else -> {
                // kind 1 requires a WebSignInFragment argument. contentSelector is non-null here
                // because the second constructor demands it.
                val fragment = arg as WebSignInFragment
                fragment.loginUrl = contentSelector!!.rlgnInfo?.rqLgnUrl
                // redirectUrl falls back to the prompt's url when the selector has no redirect URL
                // or an empty one.
                fragment.redirectUrl = contentSelector!!.rlgnInfo?.rqLgnRdUrl?.takeIf { it.isNotEmpty() } ?: url
                fragment.onDismissCallback = SignInDismissCallback(
                    contentSelector, url,
                    owner, activity,
                )
                // Must come last, because loadLoginPage reads loginUrl and redirectUrl when
                // choosing the page to open.
                fragment.loadLoginPage()
            }
        }
    }
}
