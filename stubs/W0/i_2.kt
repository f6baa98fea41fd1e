package W0

/** Stands in for the pager container as R8 named it: androidx's ViewPager. */
typealias i_2 = androidx.viewpager.widget.ViewPager
