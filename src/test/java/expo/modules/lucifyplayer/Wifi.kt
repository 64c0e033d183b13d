/*
 * Marks the active network of the shadow ConnectivityManager as Wi-Fi and gives it the single link
 * address passed in. Without an active network, the !! throws.
 */
package expo.modules.lucifyplayer

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Puts the phone on Wi-Fi with [address] ("a.b.c.d/prefix"), as the system reports it. */
fun onWifi(context: Context, address: String) {
  val connectivity = context.getSystemService(ConnectivityManager::class.java)
  val network = connectivity.activeNetwork!!
  shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().apply {
    shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
  })
  // LinkAddress reads the prefix length, such as /24, from the text.
  shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress(address)) })
}
