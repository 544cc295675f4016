package ru.brivoro.app.ui

// Captures the values used to update a StreamTextureView.
class VideoScreenLambda10(private val longValue: Long, private val intValue: Int, private val floatValue: Float, private val secondInt: Int) : Function1<StreamTextureView, kotlin.Unit> {
    /**
     * Forwards the captured values, in capture order, plus the view to videoScreenLambda10.
     */
    override fun invoke(view: StreamTextureView): kotlin.Unit = videoScreenLambda10(longValue, intValue, floatValue, secondInt, view)
}
