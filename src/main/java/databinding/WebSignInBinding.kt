package databinding

import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.progressindicator.LinearProgressIndicator

/** The views of the web_sign_in layout. */
class WebSignInBinding(
    val root: ConstraintLayout,
    val indicator: LinearProgressIndicator,
    val toolbar: Toolbar,
    val webView: WebView,
)
