package ru.brivoro.app.ui

class PublicServerContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    // Every item shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // The item is still read, so an out-of-range index throws.
        items[index]
        return null
    }
}
