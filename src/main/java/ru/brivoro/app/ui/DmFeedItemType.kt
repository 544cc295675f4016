/*
 * Wraps the item list as an index-to-type lambda.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.core.DmLineUi

// Items carry no content type.
private class DmFeedItemType(
    private val items: List<DmLineUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reads the item so a bad index still throws.
        items[index]
        return null
    }
}
