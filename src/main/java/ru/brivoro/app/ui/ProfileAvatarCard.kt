/*
 * Draws the profile avatar section: a round avatar with the nickname and a change link beside it,
 * and below that a scrolling row of bundled avatars. On each composition the current user is
 * looked up in the snapshot. The circle shows the photo bitmap when there is one, or else the
 * nickname's first letter. The circle and the link both open the image picker through the
 * launcher. A bundled image, when tapped, starts selectAvatar in the given scope with that image's
 * resource id.
 */
package ru.brivoro.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.core.rememberAvatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Аватар: выбор готового пака или своё фото. */
internal class ProfileAvatarCard(
    private val snapshot: Snapshot,
    private val pickAvatar: ManagedActivityResultLauncher<String, Uri?>,
    private val accent: Color,
    private val scope: CoroutineScope,
    private val context: Context,
    private val viewModel: GsViewModel,
) {
    /**
     * The ColumnScope receiver lets this content go straight into the caller's Column, so the
     * caller owns the outer layout and padding.
     */
    @Composable
    fun ColumnScope.SetCardContent() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Takes the first user whose userId equals myUser. If none matches, me is null and the
            // "?" and "—" fallbacks below are used.
            val me = snapshot.users.find { it.userId == snapshot.myUser }
            val photo = me?.takeIf { it.hasAvatar }
            // photoBmp is null when there is no matching user or hasAvatar is false. avatarVer is
            // passed with userId, so a new version number gives a new request for the image.
            val photoBmp = photo?.let { rememberAvatar(it.userId, it.avatarVer) }
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(Gs.panelLight)
                    .tvFocusFrame(CircleShape)
                    .clickable { pickAvatar.launch("image/*") },
                contentAlignment = Alignment.Center,
            ) {
                // A null bitmap falls through to the letter placeholder, so the circle is never
                // left empty.
                if (photoBmp != null) {
                    Image(
                        bitmap = photoBmp,
                        contentDescription = "Аватар",
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // Example: nickname "anna" gives "A". Only a missing user or a null nickname
                    // shows "?".
                    Text(
                        text = me?.nickname?.take(1)?.uppercase() ?: "?",
                        color = accent,
                        fontSize = Gs.textHero,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
            Spacer(Modifier.width(Gs.sGroup))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = me?.nickname ?: "—",
                    color = Gs.text,
                    fontSize = Gs.textBody,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(Gs.sHair))
                SetLink("Сменить аватар", accent) {
                    pickAvatar.launch("image/*")
                }
            }
        }

        Spacer(Modifier.height(Gs.sGroup))
        Text(
            text = "Или выбери готовый",
            color = Gs.textDim,
            fontSize = Gs.textSmall,
        )
        Spacer(Modifier.height(Gs.sHalf))
        // The horizontal scroll lets the pack grow wider than the screen, and rememberScrollState
        // keeps the position across recompositions.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(Gs.sStep),
        ) {
            // Each entry is split into a title, used as the accessibility description, and a
            // drawable resource passed to selectAvatar. Every tap launches a new coroutine in
            // scope, so the saving work runs outside composition.
            Art.avatars.forEach { (title, res) ->
                Image(
                    painter = painterResource(res),
                    contentDescription = title,
                    modifier = Modifier
                        .size(46.dp)
                        .clip(CircleShape)
                        .tvFocusFrame(CircleShape)
                        .clickable { scope.launch { selectAvatar(viewModel, context, res) } },
                )
            }
        }
    }
}
