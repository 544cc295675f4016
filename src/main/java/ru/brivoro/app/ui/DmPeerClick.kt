/*
 * Function object that, when invoked, passes the peer's acc to onDm.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.core.DmPeerUi

internal class DmPeerClick(
  private val onDm: (Long) -> Unit,
  private val peer: DmPeerUi
) : () -> Unit {
  public override fun invoke() {
    onDm(peer.acc)
  }
}
