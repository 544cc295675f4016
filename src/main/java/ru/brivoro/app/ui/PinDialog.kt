/*
 * Builds two channel dialogs. The pin dialog asks the view model for the pin, waits five seconds,
 * then shows the pin grouped and as a QR of an invite link, with copy actions and a rotate action.
 * It never receives the pin as a return value; it reads it from each new Snapshot it is given. The
 * scanner dialog opens the back camera and reports the first QR it decodes. It shares a closed
 * flag and a three-slot bound array with QrScanDisposable, so cleanup works whether it runs before
 * or after the camera provider future binds.
 */
package ru.brivoro.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ChannelUi
import ru.brivoro.app.core.Invite
import ru.brivoro.app.core.Snapshot

/**
 * Пин канала: показывает пин и QR со ссылкой-приглашением; админ или владелец канала может сменить пин.
 * Пин запрашивается у сервера; если ответа нет 5 с — показывается ошибка с повтором.
 */
@Composable
fun PinQrDialog(ch: ChannelUi, snap: Snapshot, vm: GsViewModel, server: String, accent: Color, onClose: () -> Unit) {
 val cm = LocalClipboardManager.current
 val pinChan = snap.parentOrSelf(ch.id)
 // ретрай-счётчик: по нему LaunchedEffect переспрашивает пин в паре с waited=false
 var tick by remember { mutableIntStateOf(0) }
 var waited by remember { mutableStateOf(false) }
 // Keyed on pinChan and tick, so each retry restarts the effect and resets waited. The error
 // appears only after a full 5000 ms without a matching pin. waited stays true after a pin
 // arrives, but the pin branch at 94 takes precedence.
 LaunchedEffect(pinChan, tick) { waited = false; vm.requestChannelPin(pinChan); delay(5000); waited = true }
 // A pin left in snap for another channel, or one not exactly 8 characters long, counts as absent
 // and shows the waiting or error text instead.
 val pin = snap.channelPin?.takeIf { it.channelId == pinChan && it.pin.length == 8 }
 // The owner != null check stops a null owner from matching a null myUser.
 val canRotate = snap.isAdmin || (ch.owner != null && ch.owner == snap.myUser)
 var confirmRotate by remember { mutableStateOf(false) }
 // While confirming, the function returns before composing the pin dialog. Either button clears
 // the flag, and the pin dialog comes back. After rotation, the new pin reaches this dialog
 // through a later snap.
 if (confirmRotate) {
 GsConfirmDialog("Сменить пин?",
 "Старый пин и разосланные QR-коды перестанут работать. Кто уже вошёл в канал — останется.",
 "Сменить", { confirmRotate = false; vm.requestChannelPin(pinChan, true) }, { confirmRotate = false })
 return
 }
 AlertDialog(onDismissRequest = onClose,
 confirmButton = { TextButton(onClick = onClose) { Text("Готово") } },
 title = { GsMenuTitle("Пин канала «${ch.name}»", accent) },
 text = {
  Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
  if (pin == null) {
  if (waited) {
   // сервер не ответил за 5 с — показываем ошибку и даём повторить запрос
   Text("Сервер не ответил. Возможно, нет прав на пин канала или пропала связь.", color = Gs.red, fontSize = Gs.textSmall)
   // Incrementing tick restarts the LaunchedEffect at 79, which sends a fresh request and starts a
   // new 5 s wait.
   TextButton(onClick = { tick++ }) { PinAction(Icons.Default.Refresh, "Повторить", accent) }
  } else Text("Запрашиваю пин…", color = Gs.textDim)
  } else {
   // For example, "ABCD1234" becomes "ABCD-1234". The length check at 80 guarantees two halves of
   // four, and this dashed form is also what the copy button puts on the clipboard.
   val grouped = pin.pin.take(4) + "-" + pin.pin.drop(4)
   Text(grouped, color = accent, fontSize = Gs.textDisplay, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
   Spacer(Modifier.height(Gs.sStep))
   // The link and its QR are remembered per pin text, so encoding reruns only after a rotation. If
   // Qr.encode returns null, the image is skipped.
   val link = remember(pin.pin) { Invite.buildPin(server, pin.pin) }
   val qr = remember(link) { Qr.encode(link) }
   if (qr != null) Image(qr.asImageBitmap(), "QR канала",
    Modifier.size(220.dp).background(Color.White, Gs.shapeCard).padding(Gs.sStep))
   Spacer(Modifier.height(Gs.sHalf))
   // now is refreshed every 30 s rather than every second, because the text shows only hours and
   // minutes.
   val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
   LaunchedEffect(Unit) { while (true) { delay(30_000); now.longValue = System.currentTimeMillis() } }
   // expires is compared with currentTimeMillis, so it is on the same millisecond scale. For
   // example, a 5,430,000 ms gap gives 5430 s, shown as 1 h 30 min. Once expires has passed, the
   // value is clamped to 0 rather than going negative.
   val leftSec = ((pin.expires - now.longValue) / 1000).coerceAtLeast(0)
   Text("Пин обновится через ${leftSec / 3600} ч ${(leftSec % 3600) / 60} мин. Кто уже вошёл — остаётся.",
    color = Gs.textDim, fontSize = Gs.textMicro)
   Spacer(Modifier.height(Gs.sTight))
   // The hint clears 1500 ms after it changes. Setting the same text again while it is shown
   // leaves the key unchanged, so its time is not extended.
   val hint = remember { mutableStateOf<String?>(null) }; LaunchedEffect(hint.value) { if (hint.value != null) { delay(1500); hint.value = null } }
   Row(horizontalArrangement = Arrangement.spacedBy(Gs.sHair), verticalAlignment = Alignment.Top) {
    TextButton(onClick = { cm.setText(AnnotatedString(grouped)); hint.value = "Пин скопирован" }) {
     PinAction(Icons.Default.Lock, "Пин", accent)
    }
    TextButton(onClick = { cm.setText(AnnotatedString(link)); hint.value = "Ссылка скопирована" }) {
     PinAction(Icons.Default.Share, "Ссылка", accent)
    }
    // Сменить — только админу или владельцу канала
    if (canRotate) TextButton(onClick = { confirmRotate = true }) { PinAction(Icons.Default.Refresh, "Сменить", Gs.red, danger = true) }
   }
   hint.value?.let { Text(it, color = accent, fontSize = Gs.textSmall, fontWeight = FontWeight.Bold) }
   Text("Продиктуй пин ${LocalLexicon.current.memberDat} или дай отсканировать QR — вход без пароля.", color = Gs.textDim, fontSize = Gs.textMicro)
  }
  }
 }, containerColor = Gs.panel)
}

/** Содержимое кнопки в диалоге пина: иконка и подпись (danger — красным). */
@Composable
internal fun PinAction(icon: ImageVector, label: String, accent: Color, danger: Boolean = false) {
 // The icon always takes accent, and danger only reddens the label. The rotate button passes
 // Gs.red as accent to make both red.
 Icon(icon, null, Modifier.size(16.dp), tint = accent)
 Spacer(Modifier.size(Gs.sHalf))
 Text(label, color = if (danger) Gs.red else Gs.text, fontSize = Gs.textSmall)
}

/** Сканер QR канала: камера; первый распознанный QR → onFound(payload). */
@Composable
fun QrScanDialog(onFound: (String) -> Unit, onDismiss: () -> Unit) {
 val ctx = LocalContext.current
 val owner = LocalLifecycleOwner.current
 // Starts from the current permission state, so a camera already granted shows the preview on the
 // first frame.
 var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
 val req = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
 // Asks only once per dialog. A denial leaves granted false and keeps the message at 183 until the
 // dialog is closed.
 LaunchedEffect(Unit) { if (!granted) req.launch(Manifest.permission.CAMERA) }
 // Slot 0 holds the provider, 1 the preview and 2 the analysis use case. They are filled only
 // after bindToLifecycle succeeds.
 val bound = remember { arrayOfNulls<Any>(3) }  // провайдер, preview и анализатор для очистки в DisposableEffect
 // собственный поток для анализа кадров
 val analyzerExec = remember { Executors.newSingleThreadExecutor() }
 val closed = remember { AtomicBoolean(false) }  // onDispose-флаг для гонки с ProcessCameraProvider-future
 DisposableEffect(Unit) { QrScanDisposable(closed, this, analyzerExec, bound) }
 Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
  Box(Modifier.fillMaxSize().background(Color.Black)) {
   if (granted) {
    // fired makes onFound run at most once: compareAndSet lets only the first successful decode
    // through, even if another frame is already being decoded.
    val fired = remember { AtomicBoolean(false) }
    AndroidView(modifier = Modifier.fillMaxSize(), factory = { fctx ->
     val pv = PreviewView(fctx)
     val providerF = ProcessCameraProvider.getInstance(fctx)
     providerF.addListener({ runCatching {
      // onDispose мог уже сработать до прихода future — тогда не привязываем вовсе
      val prov = providerF.get(); if (closed.get()) return@addListener
      val preview = Preview.Builder().build().also { it.setSurfaceProvider(pv.surfaceProvider) }
      // KEEP_ONLY_LATEST drops frames that arrive while a decode is still running, instead of
      // queueing them.
      val an = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
      an.setAnalyzer(analyzerExec) { proxy ->
       if (!fired.get()) {
        val s = Qr.decodeYuv(proxy)
        // The analyzer runs on analyzerExec, so onFound is posted to the PreviewView's UI thread.
        if (s != null && fired.compareAndSet(false, true)) pv.post { onFound(s) }
       }
       // Each proxy is closed, including after a QR has been found. CameraX does not deliver new
       // frames until the previous ImageProxy is closed.
       proxy.close()
      }
      // Any exception from get or from binding reaches onFailure, which shows a toast and
      // dismisses the dialog.
      prov.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, an)
      // The slots are stored after binding, so cleanup that runs later can unbind them.
      bound[0] = prov; bound[1] = preview; bound[2] = an
      // If disposal ran during bindToLifecycle, it may not have seen the slots yet, so the use
      // cases are unbound here.
      if (closed.get()) prov.unbind(preview, an)  // disposed во время bindToLifecycle — досрочно снимаем
     }.onFailure { GsToast.show("Камера недоступна — QR не отсканировать"); onDismiss() } }, ContextCompat.getMainExecutor(fctx))
     pv
    })
    Text("Наведи камеру на QR канала", Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp)
     .background(Color.Black.copy(alpha = 0.55f), Gs.shapeCard).padding(horizontal = Gs.sGroup, vertical = Gs.sStep),
     color = Color.White, fontSize = Gs.textBody, fontWeight = FontWeight.Bold)
   } else {
    // This text shows both while the permission request is pending and after a denial.
    Text("Нужно разрешение камеры для сканирования QR", Modifier.align(Alignment.Center), color = Color.White)
   }
   // The close button sits outside the permission branch, so it is available in both states.
   IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(Gs.sGroup)) { Icon(Icons.Default.Close, "Закрыть", tint = Color.White) }
  }
 }
}
