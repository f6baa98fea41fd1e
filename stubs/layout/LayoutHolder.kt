// Stand-in for a part of the Google Mobile Ads SDK that app.core.AppComponents builds: only the
// constructors and fields it uses.
package layout

import android.graphics.drawable.Drawable

class LayoutHolder {
    @JvmField var title: CharSequence? = null
    @JvmField var visible = false
    @JvmField var label: CharSequence? = null
    @JvmField var icon: Drawable? = null
    @JvmField var tag: Any? = null
}
