/*
 * Carries one frame's `user`, `codec`, `key`, `seq`, `rot` and `jpeg` bytes as mutable properties.
 */
package uniffi.gsmobile

data class VideoFrame (
    var `user`: kotlin.ULong, 
    var `codec`: kotlin.UByte, 
    var `key`: kotlin.Boolean, 
    var `seq`: kotlin.UInt, 
    var `rot`: kotlin.UByte, 
    var `jpeg`: kotlin.ByteArray
) {
    
    companion object
}
