package ru.brivoro.app.ui

// Captures the values used to update a StreamTextureView.
internal class VideoScreenLambda10(private val longValue: Long, private val intValue: Int, private val floatValue: Float, private val secondInt: Int) : Function1<StreamTextureView, kotlin.Unit> {
    /**
     * Applies the captured values, in capture order, to the view as StreamVideo's update does.
     */
    override fun invoke(view: StreamTextureView) { view.rebind(longValue, intValue); view.setAlpha(floatValue); view.rotQ = secondInt and 3; view.refreshTransform() }
}
