package W0

import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Stands in for androidx's PagerAdapter under its R8 names: each short name is the call that
 * ViewPager makes, handed on here.
 */
abstract class a_2 : PagerAdapter() {
    /** destroyItem. */
    abstract fun a(container: i_2, position: Int, item: Any)

    /** getCount. */
    abstract fun b(): Int

    /** setPrimaryItem, with the page shown. */
    open fun c(page: Any) = Unit

    /** instantiateItem. */
    abstract fun e(container: i_2, position: Int): Any

    /** isViewFromObject. */
    abstract fun f(view: View, obj: Any): Boolean

    /** restoreState. */
    open fun g(state: Parcelable?, loader: ClassLoader?) = Unit

    /** saveState. */
    open fun h(): Parcelable? = null

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) =
        a(container as i_2, position, obj)

    override fun getCount() = b()

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) = c(obj)

    override fun instantiateItem(container: ViewGroup, position: Int) = e(container as i_2, position)

    override fun isViewFromObject(view: View, obj: Any) = f(view, obj)

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) = g(state, loader)

    override fun saveState() = h()
}
