/*
 * Holds one class that implements many small callback and provider interfaces, plus static helpers
 * that open a file path in another app. The integer kind set by the constructor picks the branch
 * taken in key, payload and toString; the other instance members ignore it. For opening files,
 * openFile calls openFileWithApp, which turns the path into a Uri and builds an explicit launch
 * intent when a package is given. Otherwise, or when that intent finds no activity, it builds an
 * intent with createShareIntent, then starts the activity or shows an error message. select
 * compares a local and a remote version number, and the HTTP helpers filter header names and drop
 * response bodies.
 */
package app.share

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.view.C_2
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import callbacks.Callback
import clipdata.ClipDataHelper
import com.code.app.R
import consent.FormLoadFailureListener
import consentforms.FormLoadError
import consumers.ValueConsumer
import core.Config
import defaults.DefaultValue
import factories.InstanceFactory
import fileuris.FileUris
import java.io.File
import java.nio.ByteBuffer
import keys.KeySource
import logging.Logging
import mappers.RepositoryMapper
import media.ByteBufferDataSource
import media.MediaInitializer
import messages.Messages
import modules.VersionPolicy
import modules.VersionSelection
import modules.VersionSource
import okhttp3.Response
import paths.PathUtils
import payloads.PayloadSource
import repository.Repository
import repository.RepositoryAction
import sources.Source
import stream.DataStream
import streams.StreamFactory
import timing.TimeMapper
import toggles.Toggle

class FileShareHelper(val kind: Int) :
    VersionPolicy,
    InstanceFactory,
    TimeMapper,
    ValueConsumer,
    MediaInitializer,
    FormLoadFailureListener,
    C_2,
    Toggle,
    PayloadSource,
    KeySource,
    Callback,
    RepositoryMapper {

    /**
     * Fixes kind at 4, so key, payload and toString all take their else branches.
     */
    constructor(source: Source) : this(4)

    /**
     * Fixes kind at 18, which likewise matches none of the special cases in key, payload or
     * toString.
     */
    constructor(config: Config, fragment: Fragment) : this(18)

    /**
     * Returns false for every kind.
     */
    override fun isEnabled(): Boolean = false

    /**
     * Only kind 23 gets the empty string; every other kind, including 4 and 18 from the secondary
     * constructors, gets the fixed constant.
     */
    override fun key(): String {
        return when (kind) {
            23 -> ""
            else -> "2c1G84s+lRHnvBlTVeHSnf9NeHr+VzsokQFHwZTdKn8="
        }
    }

    /**
     * Picks one of two fixed strings by kind in the same way as key, with kind 23 selecting the
     * first; the strings are returned as stored, without any processing here.
     */
    override fun payload(): String {
        return when (kind) {
            23 -> "HvdNwHPvLiqIUVD3OVef4fTyLUSXYnCQVN4e6V0DyG6eHHe56V3qaccjQjJjHIJun3sPAMWKQm33kfi/YbhX0vnBvsrf8jYW3ksYbBW0ddxbgXkUt5kwTv8kgEbTeYrsRXDbHSRVTB8oT/rYdNZ9MIgkEWWH/+cymcNhLdAJTg6bIIISRPWHPjUHdGqA1+6keoVL7hwo0LHseJJqNKNK2ohZ5L/6F7E2il+KIvK0QB2lri/A6aczAnKYawahzcBtfqpEuDw0UEuI9fF4ccfcD439il5Pqn0m27Rwcqe3cn+G2Rwj2q9WJX6mxW6dIXCIpW4xPDjYgIYUlj7/iM3kGpygC8V8AgkZ6/XcHAQ2tn0AlqTOgRAG7x9dFMqjBI2lO30O9Av0O/dYWRb4xvn/HJXQt4z1cWzbwl7qVwDqoGziVmcEnkHAznDxHTtPgzmfVs/Myh7ueH3R2uF0g/MUrz7Rs2zvHEZ7bMvgrBVui/VX5yH0Ao+imYw4WL1tPy2Jnq9VLvf2h68Ij3+XlBmOaBFJ9y8tFoWycEcg59QmW+f7WFDze18+/oq7nDC6PvvwG6rmGIG/11FmDiMtpiyD4+7e+ejHwgnUCCsByqlAju5m4MA75ypefvms34jV/tiLa2YDtZ5l89raKg96qgGNCFs85P8sERq0DaCTHmw/ADdpJbhzCytM0t8onCDU8szVIiyWu1zZBUJzQ3EZVEhcnKMN/rdwrKK9Falb0fk22gpBmooGAX36NUkPVyToC7aCEXn5bfRppjFxQRiIhT0cKgMTUcxzRpC3LpZ094sjDblSVUtFKSC6QnFSW872uDils2ftrFjLkS6Qw3gZaDt/JcYamSjqTBgU10avwY8so8T6iihdQnkW27zBY9jRs2JDK53q64p53TnPrnY4fjEu+R3rElFXtHTkMuKAQb64Wcn/SMol0ymEKuZbThC/pqZXlKjGzHLkwHy3EYzwOs9laYkaMC9etkf//dRH03KvnD4P7UnBGDryrmUt2uajywZxDPGYRGq5lmJuxgl7ifMazzo2WSVnxgdP/wl6upCPxcHgn3fyv5v3Ue3bsF6fkLyE/E92OHupe/rSBSP6LiMS+0kz5mv1loQTVQ6+AsoivI9G9Ui+GKH5psb8CO0hv9V0oBf2M9VddxAyB/qjZdJlNqF7fa2ehip+zrtv8G8cdh2FBcxui+sZ4IZ642UvFH71UzghBf4rw/hexuotDSTqbYsTsFqociblLr6nLpMF9BDIU0ctm52sQKesNw9q2QaInu3afZ45abMg9Gh3JWu55g7rbzhuNd/WRMJwQG0mqvS2c23ouBncBFZvse82nXnSAcvjtuxURUEWydknx/X5Rqc4rDB3H0tYcEv2mLA0tGm0r2m0+NqVqVLVGmn0xo4HgVB0KZxIHMZXxOpPy8ErexGQRarW8Q4WyP742/FY/hdzpM7+xnmypEx+am2Nqoc2Qt11oLzAE9z9ORRPtwUOHbUl/7bG8YqJd/V/9yd/VjYqYivlqIzigYDeZK/UHsvsiDOM8cwoqcvp+GkJ9ELhGv8ksMRtnv/Eev0+G5gRQnxQVUt6PyMcsIDTLsRZSHczzq/4kVU0gw6Gz8aaIxkQzyypVJiO17PAGer+0QRsK6cC+5jA/R7zwqH3v/Afc9GTDTYU33YwSOm3q1Hgg9w7d49yI87yTl7TAH5k2YI/jWkUSritY5EB+0DpgoaYV63CeMFbzhkGG/So3KZ6kPjJmek8LAsTNfqRBDMX2lZwDNKH+iag2hn31pvxSL7aOXIQo3L4Kh54XM34TWZqbgEVvAT6Y9y/55r5pW0fi5H7V7X6HVP5FtaQbOXVzGURGHuhoPIU4Ys845UbFtl5ShgzmuhaWB5pOJj2DvesCpyY/gE3hO6RmDGy+Ip3CpB7xAc1lWPOWoIPwTaaO0Mo3OBh8NPRJCcqLGtkU+rmn1lfsZ1clZP/nuU8lD+ZbwVH4H+uEPJOnhet4h1FCWDYngw8AuyxTiOJDmSpVSgfrbEcruJY6Zs31FFb2UHt7gV++x4z+FVDpQw03AzQuzCbnFv4MB4vYJVSGDHZnl5kwLsxN3DEy/3divMhZ10IHaIQXyj8KN7EZBOfPOWH2qyolZh8oFlqDyYLJEMCXCkIesl6or77dcUEdVMVtF2Hg7j+OOpO"
            else -> "HvdNwHPvLiqIUVD3OVef4fTyLUSXYnCQVN4e6V0DyG6Hkm1FvMlSbw4nNxkmESXwk4CxHwIkQH+kEjw6+lxeH16/mocsaJzHzOEE3Ee2so3hqs8EXxEeWqAgS+NVGvLLued22MJs6NaZUZzEb3rsu/Ect/bPedB+3PupiCLF49z5XGBmBciIgLs1mlrz4Nuxl4mE8jPGyxWUpJXHJo2V7CNWk5pJd8TrE6Ei7mLVTPi94d2inu6tu+b7/0Um/EfEx1hmnBFJfhjQrlb6dobAQ/o4tzPRkSWhMbBIlT522qk9Ug3gPqbQJMBfP0S3OcqCWO4SC7/gZ2bTyLxoyXMlN1kM/TtTAcMKvpXp4pefTPTJyeWxbzM8erh35ucHQGiDcY/44kOzkOBcLLm1ZGlgW9td/4Qj/oh0sIW16a23wwjWWZlRxyg3Iqo+hNpPjWmdmnpZsfh/ZvNd9JFWiidKtNO3blw+gwJZruu9jRgP+WxnOok/kc8N5PIBsHcIdGy2qG5MJOfawHhSHYxlAJn8PbPrES4iSa0PMKw5sy7Lzx1WQ052WMtepwRcRlT6+r5gMecRY9ChKjTERGgPO/V2Qe95/OT/aaWqryzbvfOLjcjUtPO3Y5kfI5EEHq3TpAffqjPNylhNhQyBWGsDNmCs7FlFDogGtYFUvO6k36FoFqJYW1PFlYcEuGQapFzWMTgFuR35hUFKrb9NeNR114cicPEZ8v+pqzrylyGVlMYvcjbgyQkd7bfSv7maa591XxzsvdCtHhqDwJnip9Yn9EQwM5g/fjmooF2nnu9SrwTbc2DDD6iM4g5W651kO/Nv87Uvo+PLezBg+eONXZj5PMl6YoVIxLxXIzxIGphXgovHoamBF744sAH4e0s9/rPRRhwuvVLhF8Iql9WJBjjULgtn5REYSa0zH6VGp1rOi/2gv22TrlpkEnw7Lgq52jTb1TbiCh4e6httRxe3y0L/U+ym7JLSKftCZxFEN70hml+DG8Nj7fYutsWJPpjbAv7wDUaQWneKhTArNEpgmyA8oU8kMGXPGr0AfN0B+czj3T6gxYc53rbaH2dcHKeJu+Cz2DFcQ4T0a8of7CqiCxoq3SM5Wui9/NGdSqXuxeVx5tUu/WSn20mCY53JpVg+4HPpGNclRGT8Igr5JSsWCzLuBeYDnSd8qh6feAYmCXUiy+K5VXEy2t5udE3xG4XafEHKHDTF7sxjeZVS5gAJqKnXyGH/uE3bSdYJPOWcQ+d6wm4VMjpkT1+Re7qgjtwIG+Agy06NIU2UYiHXu04y9n6PuijnPhi7ynriuMEQK1TJMHEdkQnMoD2gIz3LUtnFPKt479Xaz4b8u1s2f7a/WpjUQ5yjd0ipipVAWVB0HYSGJQv6JLgH44gKL8D+lg1rNf7XmnklJbA+smu1tECvsS4IMV5y4fzLDuTmed+R435dsIWJLhpSZDgCr8AZsR5u8b2cbkxhHXm31TZfAd682wUW42Hmc0s6nJfnZtcJiU+4XvVLs5hNI3AZAVSGAeFo6w2ogZmvn+iJSXEXQCiXGg+OB0gjjMRnmDu6V76IRIhH/zvyvXv2JSbA/0APRCynlOhodvFML9olrgnqeIA5YbTV6+nbKReZI3niSWprtccqnqVzt+gOnE/+66L58OZCdtO69VfvCJ5w8e5tld4QYtcdSL+W6C9xbfkfAy2gdk0y0nPpyr7gmiuZDeamnWrpZizjEbshvoBl2wCeiKG6qohpKZZ/X3YYa+qvpYv3VmsEAM9rVf9FIX4Q6RazhbNALB6/tsUPFUMQXHBxsrNzdfuTR03+3KbZFjp3R1QxOSLavU3FgQWwWl3LNHFe9XD5LGbyRq4wwfPt4AFTxGCDhRXcZv6gM8IqLKRhmnCD8P7+87Mj8lSceXG+W9Rjp/Rp+/lz+FXMfJh1jkZjYYnW7ljGKwNCwrmHoCZ/aMCVQMVfEsv/Hd5quivFjoz2Dh+gNcI5rlFYsc0WcVoswFhiDH/E3FuGZCEvJp2cJ50p5OeWYh7sEzeIWzH7mdKPFBFVIbFnVMsCVBI9Wxmogq3e0WYzDvTDmet6eQ1btZB8F9mJWhTWrgixKuYaGpGWB8yNEhl+jmd/ksY61yVejIRsbx+Dq0ldqvJcbRhyuhUa8BweJDrIPKYd9ZDdZqfTfSc/FsfAo0GS2ClmHL84ZYvXvAc08d/yly3C3S2ZLzZ6v23AGC6S7A0axSxQZOU2pugAP6ikmQ3UCeMrB2CfDNFrO9ois0TlxwS8Qj076CWTB79P5Vr1P2AX1h5Dij9CWcQGGK54XZNNIm7OwIBGoA1JD6u7Lf4AXTZrERyls3PLEY+67t9+WBNp0B8QLMkIuhQOBdifdqvJVsOR2HvrwhDlEh4u0oUubxrfWDzDOfunXCxv7A29WdPA0NGqpvq20ODLvKIBb3vVNK3FPyo0IFelQBO6vc6vS4pp4qYtqDZfi+4EXWpHaT7P4NfcABLs3VKwuhu0q+bv5M84BjIGuFbhDJmLyF1iakJhQ0joE6XyLXJKdRI3XB27Yu56b5OPGHK6ONfFLlboVKWyQwAz/SoL/cm0HujnMyrcwpwzeth4K9wD2WigfhJl8Yad+DHNP2WqY40Zf0VuNwLZZodq5PPkuv2m7wzjKVgEX0+2+ySzPHyAoQlQHbXufjHpF0myaCafWyuMMNOqrqbU1J3xbNPavHcxLTDGbQqneQsWp8wBuJvsM0PMWbXrA4EWrqDfJBTDfTeu2Y1MxiI89+VtFzwZJaioh6LmPn1iHXQM7gDOmzeFSKMeX5d5Ajjh1gudKW67R/RBJwcYmSuLhONNvc37TiSO9lCtjFeRfEVURZWCuR7xQDVVT63+MuZaU3k2UMzc0wqJNY/VU9n8xb0d6VU4WwLONNXm2Og2OvVBWoGRht+jfJhQ+YsoytKy/+vFp5BbN90YQbO40DwZJUhOsYCZqrDlH06KHIQWa6boA0hBmaWuLRL/nsjQ8oZod4gJlskLl0SafgOcIB5FWAN7IDsXLZh+mc2xYD8cTL/MAQPaLt5j7U+OHM4+WeaI5CzbA9y13v3S9N97OWNkB2thN8UAqWUAKmybhhjjKA2ZnCI4CuPn4+VnSxPZGC9WzXN3dcOMBLokVAXWV9HVgppCJo5RPvf/mvdbsgWpYozCXudvVRhGFPsYpUoXY7pkvxpMEzyM7jHcmHq9LKOyqFmiV39mPxerzF/dmeCFyMYh5P/QdfxJ1a1KDQ4tLCoLk6mjXfrT3n2/lUAkaRPtNHFYtrbZBApjtBMb2lEc8JkfChkT9eypsP67uz7IFGswwFtP1TCbR9lvrF2r5D+kkCsNBo7XB5cuPETQa/gcvrTrizjb09yydfFURXFjxgVU6Vpenr8c4BOAUaxUB00wU6YgAgwA9uYPPQt/2eLc7tzerBZuixX7DXEa146wqtgvtiN7urBcbou6mdIsm3Ds6FqrGdVV/Nq0VkUA3L5dhM5WvVWXLXKcg1qeCq8eSrzm1SP2mIVY1j9ua2y/i611TI+TFU3zarzM+qeuxYtgqLaqrgmxxK9f8AVAqyIm/E65ivsf4xL5wyAOPMFLeT2jHcW/1lZyB83z8ONGcDxYshOsdqJjxz/SrfrLsjADwJ5x5ZBQ4rza6Wp99rIPxa6hWKaHn5DJTwnu4JE4jTyDl/S6oGp9D+ZieaZ4VLgf8P+ovRiU7nZQdNB9KTmm2bpuF34nHksH3jgfMilk6+NDL93wRABGJjri+RqKHrfq/vylIaiKHIgNfL3CqlZOXUyj1xbwwEsvEnS99+9vouvO1T9NfzSjsPNYcZi1++7r4g+kcgstDBRDnwjyQGiEMGswYEAViy9mBfsNp36iJTs7iyHtCiPq3BIcOL5dojVAqfjOueY36yiJm6TIgVwbW8aRh0hu3bvPssWTdo+l1Vl+HIg50UNVewVIRsQ8hNxh8TMXDYfPRUBuPoJfx+p/VxiwcZQBZZhDSnTbJBe/E3PlHwf6NwLMNuvHw1uma2nSKOPV0yb6PTVSDXAwGVVG8IxyR5/0Jp5cl+bH98XHuipQGIS6ecgzKWRIEHHXRgTy2IQme7fk61ECTTI10eYPKUq0kBV2RjPvEZpwhlD6PLdblK7Y6v+HBBVeWelLzfLWu5aQ6shIxIRYI6CX84hp3Jqpf0Z/Xmq0SGkba08oYr9kVU/OiiRUoTUt7B1+MgSuHQj4m3/91QQprF9wvW9/I60kQkdRpwK24aHXbGMcQD0y8PjhtCfYd+KQjH4zHRW+R1zTpl1EUxbMCdIlwmLjRM2ipedxXuHWWMsBlpkmyep0bScA/MtaJZ/HXuatBLzqAFz7thMKJQ7Vq5puxHq6rJd8uWkgvv/I4X2c+OQOAPSlR3/dfcpTJs3Gl+WyO963SLcc0ZOTMYepvsJ+pO/YhJDpI7rMGCE3nyLtXRhKwH0nzvu2+XpsqgDSHRJ0CcPAbk36jlCWK3dYTCtzq4O3LG574FO/5pf0r6ziKYH+GkTHFas9L6VECQQ2vuOwX6OBmJ+vzi4NsTkLPNcPgu3Pz73kvZLxarlHY7VdOlhQ1MpRerRpcWizdymv2pYPq0gCYlvvvD1PJGztleRwc0J8tSwh3rV7mceaumBNlHDG3uJlL+kh8SpaNSJ71KZXSGdxdxYORugw2R9ijTYunZJj49TWY5MPy7gVfefPFR31hESl63NdZGbMVS1sRrntbyP9D0/CXDKVixW2fqQUxnEB3kajM42X4MTdTsEQb2w4HDHqdMj94V9bAxXkErvEBh6m3tg3rG8WSH8LvlY3SE2Q/hTOSAXvWhbgyBohzBVfgzBhrXIpjp9szpBAcCssEAdwuBtUUoNEY6NKuL9firscfNL1UaPC7yRt3lfGwNMzvrCXrUf3KIz5bNcgdTQQ1CMrqw+HLDN6EvX9klBZQEWTjg642pECVxHHdJ3yFO2mmA=="
        }
    }

    /**
     * The unchecked cast throws if the argument is null or not a Repository, so callers must pass
     * a Repository.
     */
    override fun streamFor(repository: Any?): DataStream {
        val repo = repository as Repository
        return StreamFactory.create(RepositoryAction(repo, 1))
    }

    /**
     * Wraps the buffer in a ByteBufferDataSource for the extractor; data must be a non-null
     * ByteBuffer or the cast throws.
     */
    override fun initializeExtractor(extractor: MediaExtractor, data: Any?) {
        val buffer = data as ByteBuffer
        extractor.setDataSource(ByteBufferDataSource(buffer))
    }

    /**
     * Each call returns a new DefaultValue rather than a shared one.
     */
    override fun create(): Any = DefaultValue()

    /**
     * Identity mapping, so 1500 maps to 1500.
     */
    override fun map(value: Long): Long {
        return value
    }

    /**
     * Uses the same ByteBuffer wrapping as initializeExtractor, with the same requirement that
     * data be a ByteBuffer.
     */
    override fun initializeRetriever(retriever: MediaMetadataRetriever, data: Any?) {
        val buffer = data as ByteBuffer
        retriever.setDataSource(ByteBufferDataSource(buffer))
    }

    /**
     * Only logs the failure reason; nothing is retried or reported to the caller.
     */
    override fun onFormLoadFailure(error: FormLoadError) {
        val reason = error.reason
        Log.e("UserMessagingPlatform", "Failed to load and cache a form, error=$reason")
    }

    /**
     * Scroll feedback callbacks are accepted and ignored.
     */
    override fun onScrollProgress(deviceId: Int, source: Int, axis: Int, delta: Int) {}

    override fun onScrollLimit(deviceId: Int, source: Int, axis: Int, isStart: Boolean) {}

    /**
     * Only kind 27 gets the fixed name; other kinds use the default object string.
     */
    override fun toString(): String {
        return when (kind) {
            27 -> "EmptyConsumer"
            else -> super.toString()
        }
    }

    companion object {
        @JvmStatic
        fun openFile(context: FragmentActivity, filePath: String) {
            // With no package, MIME type or error text, this always goes down the share-intent
            // path using ACTION_VIEW as the final action.
            openFileWithApp(context, filePath, Intent.ACTION_VIEW, null, null, null)
        }

        @JvmStatic
        fun openFileWithApp(context: FragmentActivity, filePath: String, action: String, packageName: String?, mimeType: String?, typeError: String?) {
            // Catching Throwable means any failure, from Uri building to startActivity, ends in
            // the generic error message rather than propagating.
            try {
                val packageManager: PackageManager = context.packageManager
                val file = File(filePath)
                // Strings that already carry a file or content scheme are parsed as they are; a
                // plain path such as /sdcard/a.pdf goes through FileUris.fromFile. The File is
                // built in both cases because its extension is used for MIME lookup.
                val uri = if (filePath.startsWith("file://") || filePath.startsWith("content://")) {
                    Uri.parse(filePath)
                } else {
                    FileUris.fromFile(context, file)
                }
                val intent: Intent?
                if (!packageName.isNullOrEmpty()) {
                    // Grant URI permission to the target package
                    context.grantUriPermission(packageName, uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    // The grant is made before it is known whether the package can be launched; if
                    // it has no launch intent, intent stays null and the share intent is used
                    // instead.
                    val explicitIntent = packageManager.getLaunchIntentForPackage(packageName)
                    if (explicitIntent != null) {
                        explicitIntent.action = action
                        explicitIntent.putExtra(Intent.EXTRA_STREAM, uri)
                        // An explicit mimeType wins; otherwise the extension decides, e.g. a.pdf
                        // gives pdf, which MimeTypeMap maps to application/pdf.
                        val resolvedMimeType = mimeType ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
                        if (!resolvedMimeType.isNullOrEmpty()) {
                            // setDataAndType is used because on Intent, setData clears the type
                            // and setType clears the data, so separate calls would lose one of
                            // them.
                            explicitIntent.setDataAndType(uri, resolvedMimeType)
                        } else {
                            explicitIntent.data = uri
                        }
                        intent = explicitIntent
                    } else {
                        intent = null
                    }
                } else {
                    // With no target package the share intent is the first choice, and it is
                    // checked for a handler below like any other intent.
                    intent = createShareIntent(context, uri, action, mimeType)
                }

                // When there is no explicit intent, or it resolves to no activity, a share intent
                // is rebuilt around the same uri.
                val resolvedIntent: Intent = if (intent?.resolveActivity(packageManager) != null) intent else {
                    createShareIntent(context, uri, action, mimeType)
                }

                // The fallback share intent may also match no activity, so it is checked again
                // before starting.
                if (resolvedIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(resolvedIntent)
                } else {
                    // A caller-supplied typeError replaces the default message both here and in
                    // the catch block.
                    Messages.show(context, typeError ?: context.getString(R.string.msg_no_app_for_file))
                    Logging.tree.debug(resolvedIntent.toString())
                }
            } catch (e: Throwable) {
                Logging.tree.error()
                Messages.show(context, typeError ?: context.getString(R.string.msg_file_failed))
            }
        }

        @JvmStatic
        fun createShareIntent(
            host: FragmentActivity,
            uri: Uri,
            action: String?,
            mimeType: String?
        ): Intent {
            // Falls back to the extension of the whole uri string, looked up in MimeTypeMap; if
            // there is no extension or it is not known, the type stays null.
            val mimeType2 = mimeType ?: PathUtils.extensionOf(uri.toString(), false)?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
            val intent = Intent()
                .setAction(Intent.ACTION_SEND)
            // The calling package is stored under both the androidx key and the older
            // support-library key so either kind of receiver can read it.
            intent.putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE", host.packageName)
            intent.putExtra("android.support.v4.app.EXTRA_CALLING_PACKAGE", host.packageName)
            // Adds FLAG_ACTIVITY_NEW_DOCUMENT to the intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            var activity: Activity? = null
            var context: Context = host
            // Unwraps the ContextWrapper chain until an Activity is found. Because host is a
            // FragmentActivity, and so both a ContextWrapper and an Activity, the first pass sets
            // activity to host and stops.
            while (true) {
                if (context !is ContextWrapper) break
                if (context is Activity) {
                    activity = context
                    break
                }
                context = context.baseContext
            }
            // The calling component is likewise written under both the androidx and
            // support-library keys.
            if (activity != null) {
                val componentName = activity.componentName
                intent.putExtra("androidx.core.app.EXTRA_CALLING_ACTIVITY", componentName)
                intent.putExtra("android.support.v4.app.EXTRA_CALLING_ACTIVITY", componentName)
            }
            // One uri is added here, so the size check below takes the single-item branch, which
            // sets EXTRA_STREAM and clip data for that uri.
            val uriList = ArrayList<Uri>()
            uriList.add(uri)
            // setType clears any data Uri on the intent; the final setDataAndType call restores
            // both data and type together.
            intent.setType(mimeType2)
            if (uriList.size > 1) {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE)
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
                ClipDataHelper.attachStreams(intent, uriList)
            } else {
                intent.setAction(Intent.ACTION_SEND)
                if (uriList.isNotEmpty()) {
                    intent.putExtra(Intent.EXTRA_STREAM, uriList[0])
                    ClipDataHelper.attachStreams(intent, uriList)
                } else {
                    intent.removeExtra(Intent.EXTRA_STREAM)
                    intent.setClipData(null)
                    intent.setFlags(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION.inv())
                }
            }
            // The caller's action replaces the ACTION_SEND set above, so from openFile the result
            // is an ACTION_VIEW intent that still carries EXTRA_STREAM and clip data; a null
            // action leaves the intent without one.
            return intent
                .setAction(action)
                .setDataAndType(uri, mimeType2)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        @JvmStatic
        fun isEndToEndHeader(name: String): Boolean {
            // Returns false for connection-level headers such as Connection, Keep-Alive, TE or
            // Transfer-Encoding, compared without case, so keep-alive gives false and Content-Type
            // gives true.
            return !"Connection".equals(name, ignoreCase = true) && !"Keep-Alive".equals(name, ignoreCase = true) && !"Proxy-Authenticate".equals(name, ignoreCase = true) && !"Proxy-Authorization".equals(name, ignoreCase = true) && !"TE".equals(name, ignoreCase = true) && !"Trailers".equals(name, ignoreCase = true) && !"Transfer-Encoding".equals(name, ignoreCase = true) && !"Upgrade".equals(name, ignoreCase = true)
        }

        @JvmStatic
        fun stripBody(response: Response?): Response? {
            // A null response or one without a body is returned unchanged; otherwise a rebuilt
            // copy with its body set to null is returned.
            return if (response?.body != null) response.newBuilder().body(null).build() else response
        }

        @JvmField
        var lazyInstance: FileShareHelper? = null

        /**
         * Only this field is volatile, so writes to it become visible to other threads; the other
         * two instance fields have no such guarantee.
         */
        @Volatile
        @JvmField
        var instance: FileShareHelper? = null

        @JvmField
        var fallbackInstance: FileShareHelper? = null
    }
    /**
     * Reads the local version first and treats 0 as none, which decides the boolean passed to
     * getRemoteVersion: false when a local version exists, true when it does not.
     */
    override fun select(context: Context, consentKey: String, result: VersionSource): VersionSelection {
        val selection = VersionSelection()
        selection.localVersion = result.getLocalVersion(context, consentKey)
        val remoteVersion: Int
        val hasLocalVersion = selection.localVersion != 0
        if (hasLocalVersion) {
            selection.remoteVersion = result.getRemoteVersion(context, consentKey, false)
            remoteVersion = selection.remoteVersion
        } else {
            selection.remoteVersion = result.getRemoteVersion(context, consentKey, true)
            remoteVersion = selection.remoteVersion
        }
        // Both 0 gives 0; local at least remote gives -1; otherwise 1. For example local 3 and
        // remote 5 give 1, local 5 and remote 5 give -1, and local 0 and remote 2 give 1.
        selection.selection = if (selection.localVersion == 0 && remoteVersion == 0) 0 else if (selection.localVersion >= remoteVersion) -1 else 1
        return selection
    }
    /**
     * Accepts and ignores any value, null included.
     */
    override fun accept(obj: Any?) {
    }
}
