/*
 * Renders the sign-in screen from a core Snapshot and hands every user choice to GsViewModel,
 * which starts site, Yandex or password login or registration. Results come back as new Snapshot
 * fields, siteLogin and authError, and recomposing on them updates the screen. A background loop
 * pulls pending Yandex URLs from CoreBridge and opens them as browser intents. When a token is
 * stored, a spinner replaces the form until an auth error arrives or eight seconds pass.
 */
package ru.brivoro.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.core.Tv

/**
 * The account sign-in gate. While a saved token re-logs in it shows a spinner;
 * otherwise it offers the site login (a code to enter from a phone on TV, the
 * browser elsewhere), the Yandex login and e-mail/password login or registration.
 */
@Composable
fun AuthGateScreen(
    snap: Snapshot,
    vm: GsViewModel,
    accent: Color,
    onDisconnect: () -> Unit,
) {
    val context = LocalContext.current
    val scroll = rememberScrollState()
    // Checked once and kept across recompositions, so later device changes are not re-queried.
    val isTv = remember { Tv.isTv(context) }

    // Poll the core for a pending Yandex auth URL and open it in the browser.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it starts once and runs until the screen leaves
        // composition, which cancels it at the delay. A null result means nothing is pending, and
        // the loop simply waits 300 ms and asks again.
        while (true) {
            CoreBridge.get().takeYandexUrl()?.let { url ->
                runCatching {
                    // runCatching drops any failure from startActivity, such as no app handling
                    // the VIEW intent, so the loop keeps running.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
            kotlinx.coroutines.delay(300)
        }
    }

    // With a saved token, show a spinner while re-login runs. If nothing arrives,
    // fall back to the login form after a short grace.
    val hasToken = remember { CoreBridge.get().authToken() != null }
    // This flag is held by plain remember, not rememberSaveable, so recreating the screen resets
    // it to false and restarts the eight-second wait.
    var tokenTimedOut by remember { mutableStateOf(false) }
    LaunchedEffect(hasToken) {
        if (hasToken) {
            // Example: a token exists and no authError has come after 8000 ms, so tokenTimedOut
            // becomes true, restoring becomes false and the form appears. An error at 2 s ends the
            // spinner sooner.
            kotlinx.coroutines.delay(8_000)
            tokenTimedOut = true
        }
    }

    // true until either an auth error arrives or the grace period ends
    val restoring = hasToken && snap.authError == null && !tokenTimedOut

    // imePadding comes before verticalScroll, so the keyboard shrinks the scrolling area and the
    // text fields can still be scrolled into view. Center arrangement only matters when the
    // content fits on screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Gs.bg)
            .imePadding()
            .verticalScroll(scroll)
            .padding(Gs.sWide),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "МОЙ ЭФИР",
            color = accent,
            fontSize = Gs.textDisplay,
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp,
        )
        Text(
            "Только для своих: войди, чтобы продолжить",
            color = Gs.textDim,
            fontSize = Gs.textSmall,
        )
        Spacer(Modifier.height(Gs.sWide))

        if (restoring) {
            CircularProgressIndicator(color = accent)
            Spacer(Modifier.height(Gs.sStep))
            Text("Вхожу в аккаунт…", color = Gs.textDim)
            // Leaving the Column lambda here keeps the form and its state holders out of
            // composition while restoring is true.
            return@Column
        }

        // Site login: on TV a code entered from a phone, elsewhere the browser.
        Button(
            onClick = { vm.beginSiteLogin() },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) {
            Text(
                if (isTv) "Войти по коду (с телефона)" else "Войти через сайт site.example",
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }
        // The core hands us the one-time URL and its CODE. Off TV the URL is opened
        // once per code; on TV the user opens it from another screen.
        var openedFor by remember { mutableStateOf("") }
        // Destructuring requires siteLogin to supply the URL as its first component and the code
        // as its second.
        snap.siteLogin?.let { (url, code) ->
            LaunchedEffect(code) {
                // openedFor is declared outside this let block. If siteLogin goes null and comes
                // back with the same code, the restarted effect therefore does not open the
                // browser a second time.
                if (!isTv && openedFor != code) {
                    openedFor = code
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }
            }
            Spacer(Modifier.height(Gs.sGroup))
            Text("Код входа", color = Gs.textDim, fontSize = Gs.textSmall)
            // The code is drawn larger on TV (44 sp against 26 sp) so it can be read from a
            // distance and typed on a phone.
            Text(
                code,
                color = accent,
                fontSize = if (isTv) 44.sp else 26.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 6.sp,
            )
            Text(
                if (isTv) "Зайди с телефона на site.example/tv и введи код"
                else "Подтверди вход в браузере — или введи код на site.example/tv",
                color = Gs.textDim,
                fontSize = Gs.textSmall,
            )
        }
        Spacer(Modifier.height(Gs.sGroup))
        Button(
            onClick = { vm.beginYandexAuth() },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFC3F1D)),
        ) {
            Text("Войти через Яндекс", color = Color.White, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(Gs.sGroup))
        Text("или по почте", color = Gs.textDim, fontSize = Gs.textSmall)
        var login by rememberSaveable { mutableStateOf("") }
        var password by rememberSaveable { mutableStateOf("") }
        OutlinedTextField(
            value = login,
            onValueChange = { login = it },
            label = { Text("Почта или логин") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // Live hint for the minimum password length (8+ chars).
        if (password.isNotEmpty() && password.length < 8) {
            Spacer(Modifier.height(Gs.sTight))
            Text("Пароль короткий: нужно минимум 8 символов", color = Gs.red, fontSize = Gs.textSmall)
        }
        // The same authError that ends the spinner above is shown here under the fields.
        snap.authError?.let {
            Spacer(Modifier.height(Gs.sTight))
            Text(it, color = Gs.red, fontSize = Gs.textSmall)
        }
        Spacer(Modifier.height(Gs.sStep))
        // Example: login "  bob " with a 7-character password gives false and both buttons are
        // disabled. An 8-character password makes it true. Only the login is trimmed, so spaces in
        // the password count toward the length.
        val canSubmit = login.isNotBlank() && password.length >= 8
        Row(horizontalArrangement = Arrangement.spacedBy(Gs.sStep), verticalAlignment = Alignment.Top) {
            Button(
                onClick = { vm.authLogin(login.trim(), password) },
                enabled = canSubmit,
                colors = ButtonDefaults.buttonColors(containerColor = accent),
            ) { Text("ВОЙТИ", color = if (canSubmit) Gs.extreme else Gs.textDim, fontWeight = FontWeight.Bold) }
            TextButton(
                onClick = { vm.authRegister(login.trim(), password) },
                enabled = canSubmit,
            ) { Text("СОЗДАТЬ АККАУНТ", color = if (canSubmit) accent else Gs.textDim) }
        }

        Spacer(Modifier.height(18.dp))
        // Clicking passes straight to onDisconnect; this screen does no sign-out work of its own.
        TextButton(onClick = onDisconnect) {
            Text("Выйти из аккаунта", color = Gs.textDim, fontSize = Gs.textSmall)
        }
    }
}
