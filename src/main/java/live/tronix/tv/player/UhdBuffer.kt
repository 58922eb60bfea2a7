package live.tronix.tv.player

/** Which pictures get the UHD buffer of [SteadyLoadControl]. */
object UhdBuffer {
    /** A 4K-class picture: at least 3840 wide or 2160 high. */
    fun isUhd(width: Int, height: Int): Boolean = width >= 3840 || height >= 2160
}
