/*
 * Declares every call the app makes into the native core. The calls cover audio and video in and
 * out, the proxy bridge, settings and snapshot JSON, media bytes and several take-prefixed
 * queries. Unsigned Kotlin types match the fixed widths that the converters in FfiConverters.kt
 * write. Nullable returns and list arguments are the shapes those converters carry as Option and
 * Vec.
 */
package uniffi.gsmobile

/** The core's methods, as Core implements them over the native library. */
interface CoreInterface {
    fun `appVersion`(): kotlin.UInt

    fun `authToken`(): kotlin.String?

    fun `avatarBytes`(`userId`: kotlin.ULong): kotlin.ByteArray?

    fun `commandJson`(`json`: kotlin.String): kotlin.String?

    fun `dmImage`(`peer`: kotlin.ULong, `ts`: kotlin.ULong): kotlin.ByteArray?

    fun `emblemBytes`(`channelId`: kotlin.UInt): kotlin.ByteArray?

    fun `fileThumb`(`fileId`: kotlin.ULong): kotlin.ByteArray?

    fun `isDeafened`(): kotlin.Boolean

    fun `isUserMuted`(`user`: kotlin.ULong): kotlin.Boolean

    fun `mapBytes`(`fileId`: kotlin.ULong): kotlin.ByteArray?

    fun `micLevel`(): kotlin.Float

    fun `parentOrSelf`(`channelId`: kotlin.UInt): kotlin.UInt

    fun `pollVideoFrame`(): VideoFrame?

    fun `proxyBridgeRunning`(): kotlin.Boolean

    /**
     * ProxyBridgeService treats a false result, or a thrown exception, as a reason to rebuild the
     * tunnel interface instead of just switching upstream.
     */
    fun `proxyBridgeSetUpstream`(`host`: kotlin.String, `port`: kotlin.UShort, `user`: kotlin.String, `pass`: kotlin.String): kotlin.Boolean

    /**
     * The service converts its Int port with toUShort and ignores the returned string.
     */
    fun `proxyBridgeStart`(`fd`: kotlin.Int, `host`: kotlin.String, `port`: kotlin.UShort, `user`: kotlin.String, `pass`: kotlin.String, `blockQuic`: kotlin.Boolean): kotlin.String?

    fun `proxyBridgeStats`(): kotlin.String

    /**
     * The service always calls this inside runCatching, before it closes its own tunnel
     * descriptor.
     */
    fun `proxyBridgeStop`()

    fun `pushAppAudio`(`pcm`: kotlin.ByteArray)

    fun `pushCapture`(`pcm`: kotlin.ByteArray)

    fun `pushVideoEncoded`(`kind`: kotlin.UByte, `codec`: kotlin.UByte, `key`: kotlin.Boolean, `rot`: kotlin.UByte, `data`: kotlin.ByteArray)

    fun `readPlayback`(`samples`: kotlin.UInt): kotlin.ByteArray

    fun `rev`(): kotlin.ULong

    fun `saveSettingsJson`(`json`: kotlin.String): kotlin.String?

    fun `sendDm`(`to`: kotlin.ULong, `body`: kotlin.String, `image`: kotlin.ByteArray?): kotlin.String?

    fun `sendFeedback`(`kind`: kotlin.UByte, `text`: kotlin.String, `image`: kotlin.ByteArray?)

    fun `sendFile`(`path`: kotlin.String, `caption`: kotlin.String)

    fun `setActiveDm`(`peer`: kotlin.ULong?)

    fun `setAvatar`(`jpeg`: kotlin.ByteArray)

    fun `setBeepVolume`(`v`: kotlin.Float)

    fun `setChatHistory`(`on`: kotlin.Boolean, `gb`: kotlin.Float)

    fun `setDsp`(`noiseSuppression`: kotlin.Boolean, `agc`: kotlin.Boolean, `highPass`: kotlin.Boolean, `echo`: kotlin.Boolean)

    fun `setJitterMs`(`ms`: kotlin.UInt)

    fun `setMasterVolume`(`v`: kotlin.Float)

    fun `setMicGain`(`gain`: kotlin.Float)

    fun `setPtt`(`down`: kotlin.Boolean)

    fun `setUserMuted`(`user`: kotlin.ULong, `muted`: kotlin.Boolean)

    /**
     * rememberChannelStreams pushes every stored volume and mute on each change, not just the
     * entry that changed.
     */
    fun `setUserVolume`(`user`: kotlin.ULong, `volume`: kotlin.Float)

    fun `setVox`(`enabled`: kotlin.Boolean, `threshold`: kotlin.Float, `hangoverMs`: kotlin.UInt)

    /**
     * The two lists are parallel. The caller builds both from one sorted user list, so volumes[i]
     * belongs to users[i]; a muted user gets 0 and a user with no stored volume gets 1.
     */
    fun `setWatchedStreams`(`users`: List<kotlin.ULong>, `volumes`: List<kotlin.Float>)

    fun `settingsJson`(): kotlin.String

    fun `snapshotJson`(): kotlin.String

    fun `startVoiceMemo`()

    fun `stopVoiceMemo`(): kotlin.ByteArray?

    fun `takeChannelGone`(): kotlin.String?

    fun `takeChannelRenamed`(): List<kotlin.String>?

    fun `takeJoinDenied`(): kotlin.String?

    fun `takePinJoined`(): kotlin.String?

    fun `takeVideoRxDiag`(): kotlin.String?

    fun `takeYandexUrl`(): kotlin.String?

    fun `uploadEmblem`(`channelId`: kotlin.UInt, `jpeg`: kotlin.ByteArray)

    fun `userVolume`(`user`: kotlin.ULong): kotlin.Float

    fun `voiceLatencyDetail`(): kotlin.String

    fun `voiceLatencyMs`(): kotlin.UInt

    fun `wantedVideoCodecs`(): kotlin.UByte

    fun `wantedVideoParams`(): List<kotlin.UInt>

    fun `wantsCapture`(): kotlin.Boolean

    fun `warehouseMapsJson`(`channelId`: kotlin.UInt): kotlin.String
}
