package ru.brivoro.app.ui

// Captures the values used to update a StreamTextureView.
internal class StreamViewUpdate(private val user: Long, private val prio: Int, private val alpha: Float, private val rot: Int) : Function1<StreamTextureView, kotlin.Unit> {
    /**
     * Applies the captured values, in capture order, to the view as StreamVideo's update does.
     */
    override fun invoke(view: StreamTextureView) { view.rebind(user, prio); view.setAlpha(alpha); view.rotQ = rot and 3; view.refreshTransform() }
}
