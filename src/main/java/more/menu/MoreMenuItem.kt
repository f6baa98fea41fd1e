package more.menu

/** One entry of the More tab: [id] is the number of its title string, which it shows. */
class MoreMenuItem(val id: Int, private val title: String) {
    override fun toString() = title
}
