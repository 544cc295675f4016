package ru.brivoro.app.ui

import androidx.compose.runtime.Composer
import ru.brivoro.app.core.ChannelUi
import ru.brivoro.app.core.Snapshot

/**
 * Holds every argument of one renderMainScreen call so the same call can run again with a fresh
 * Composer and $changed value.
 */
class MainScreenLambda51(
  private val snap: Snapshot,
  private val st: Long,
  private val ch: ChannelUi?,
  private val inCall: Boolean,
  private val jw: Boolean,
  private val showSettings: Boolean,
  private val onLeaveCall: () -> Unit,
  private val ensureLive: () -> Unit,
  private val onShowSettings: () -> Unit,
  private val onHideSettings: () -> Unit,
  private val onReconnect: () -> Unit,
  private val onJoinWatch: () -> Unit,
  private val onExitTheater: () -> Unit,
  private val onUseGamesLaunchedWithTheater: () -> Unit,
  private val requestPerms: () -> Unit,
  private val onStartCall: () -> Unit,
  private val changedFlags: Int,
  private val changedFlags1: Int
) : Function2<Composer, Int, Unit> {
  /**
   * changedFlags and changedFlags1 are passed back exactly as captured; only the composer and
   * $changed come from the caller.
   */
  public override fun invoke(`$composer`: Composer, `$changed`: Int) {
    renderMainScreen(snap, st, ch, inCall, jw, showSettings, onLeaveCall, ensureLive, onShowSettings, onHideSettings, onReconnect, onJoinWatch, onExitTheater, onUseGamesLaunchedWithTheater, requestPerms, onStartCall, changedFlags, changedFlags1, `$composer`, `$changed`)
  }
}
