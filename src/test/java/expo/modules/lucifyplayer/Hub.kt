package expo.modules.lucifyplayer

/** PlayerHub lives as long as the process; each test starts it afresh. */
object Hub {
  fun reset() {
    PlayerHub.setQueue(emptyList(), 0)
    PlayerHub.options = emptyMap()
    PlayerHub.capabilities = listOf("playPause", "next", "previous", "seek")
    PlayerHub.backwardSeconds = 15
    PlayerHub.forwardSeconds = 30
    PlayerHub.volume = 1f
    PlayerHub.speed = 1f
    PlayerHub.repeatMode = "off"
    PlayerHub.shuffle = false
    PlayerHub.sleep = null
    PlayerHub.audioEffects = emptyMap()
  }
}
