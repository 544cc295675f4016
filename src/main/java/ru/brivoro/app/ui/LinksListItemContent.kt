/*
 * Draws one row of a lazy list of title and URL pairs. The class is itself a composable function
 * of item scope and index, so an instance can be passed straight to a lazy list as item content.
 * Tapping the row sends the URL to the held context as an ACTION_VIEW intent. The row shows a link
 * icon tinted with the accent color, then the title and the URL stacked in a column that takes the
 * remaining width.
 */
package ru.brivoro.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class LinksListItemContent(
    private val items: List<Pair<String, String>>,
    private val context: Context,
    private val accent: Color,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // The pair's first value is shown as the title and its second value as the URL. The
            // index must lie within items, or the lookup throws IndexOutOfBoundsException.
            val (title, url) = items[index]
            // Opens the link in an external viewer
            val onClick = remember(scope, context, url) {
                { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
            // The row is clipped before it is made clickable, so the touch feedback stays inside
            // the card shape. Padding comes after clickable, so the padded margin also reacts to
            // taps. The click lambda above is rebuilt only when the scope, context or URL changes.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Gs.shapeCard)
                    .clickable(onClick = onClick)
                    .padding(horizontal = Gs.sTight, vertical = Gs.sStep),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null content description marks the icon as decorative, since the title and URL
                // text already describe the row.
                Icon(
                    Icons.Outlined.Link,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = accent,
                )
                Spacer(Modifier.width(Gs.sGroup))
                // Weight 1f gives the column the width left after the 17 dp icon and the spacer,
                // so long URLs wrap inside the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = title,
                        color = Gs.textDim,
                        fontSize = Gs.textMicro,
                        fontWeight = FontWeight.Bold,
                    )
                    // Long URLs stop at two lines and end in an ellipsis.
                    Text(
                        text = url,
                        color = accent,
                        fontSize = Gs.textSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
