/*
 * Finds UPnP devices on the local network from SSDP replies. Setup runs in order:
 * collectNetworkInterfaces keeps interfaces that are up, addressed, not virtual, not cellular and
 * not loopback, then collectAddresses takes their IPv4 addresses and drops any interface left
 * without one. listenLoop then polls each socket in sockets while running is true, and for each
 * HTTP 200 reply builds a UPnPDevice and fetches its description asynchronously through
 * DeviceDescriptionCallback. The Wi-Fi and multicast locks keep the radio delivering traffic
 * during discovery, and stop clears running, closes the sockets, empties the lists and releases
 * both locks.
 */
package com.baidu.cloud.projectionengine.javadlna;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import dlna.projection.engine.upnp.support.DeviceDescriptionCallback;
import dlna.projection.engine.upnp.support.HttpClientProvider;
import dlna.projection.engine.upnp.support.UPnPDevice;

import okhttp3.Request;

public class UPnPDeviceDiscovery {

	/**
	 * This is the listenLoop condition; it is checked only between full passes over the sockets.
	 */
	public boolean running;
	public final Context context;
	public final OnDiscoveryListener listener;
	/**
	 * listenLoop polls each socket in turn and stop closes them.
	 */
	public final List<MulticastSocket> sockets=new ArrayList<MulticastSocket>();
	/**
	 * collectNetworkInterfaces fills this list and collectAddresses prunes it; both guard it with
	 * its own monitor.
	 */
	public final List<NetworkInterface> interfaces=new ArrayList<NetworkInterface>();
	public final List<InetAddress> addresses=new ArrayList<InetAddress>();
	public final HashSet<UPnPDevice> foundDevices = new HashSet<>();
	
	public WifiManager.WifiLock wifiLock;
	public WifiManager wifiManager;
	public WifiManager.MulticastLock multicastLock;

	public interface OnDiscoveryListener {
		void OnStart();
		void OnFoundNewDevice(UPnPDevice device);
		void OnFinish(HashSet<UPnPDevice> devices);
		void OnError(Exception ex);
	}
	
	public UPnPDeviceDiscovery(Activity context, OnDiscoveryListener listener ) {
		this.running = false;
		// Only the application context is kept, so this object does not keep the Activity alive
		// after it is destroyed.
		this.context = context.getApplicationContext(); 
		this.listener = listener;
		this.wifiManager = (WifiManager) this.context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}
	
	/**
	 * 保持wifi无线电的功能，防止CPU休眠而终止网络连接功能.
	 *
	 * @param acquire true acquire, false release
	 */
	public void holdWifiLock(boolean acquire){
		// The lock is created once and reused, so every later call toggles the same lock object.
		if(wifiLock == null) {
			wifiLock = wifiManager.createWifiLock(
					WifiManager.WIFI_MODE_FULL_HIGH_PERF,  
					UPnPDeviceDiscovery.class.getSimpleName());  
		}

		if(acquire) {
			// Wi-Fi locks count references by default; the isHeld checks keep repeated acquire
			// calls from stacking, so a single release undoes them.
			if(wifiLock.isHeld()) {
				Log.w(UPnPDeviceDiscovery.class.getSimpleName(),"WiFi lock already acquired");
			} else {
				Log.i(UPnPDeviceDiscovery.class.getSimpleName(),"WiFi lock acquired");
				wifiLock.acquire();
			}
		} else {
			if(wifiLock.isHeld()) {
				Log.i(UPnPDeviceDiscovery.class.getSimpleName(),"WiFi lock released");
				wifiLock.release();
			} else {
				Log.w(UPnPDeviceDiscovery.class.getSimpleName(),"WiFi lock already released");
			}
		}
	}
	
	/**
	 * 保持多播功能, 防止CPU进入休眠而终止网络连接功能.
	 *
	 * @param acquire true acquire, false release
	 * @see #holdWifiLock(boolean)
	 */
	public final void holdMulticastLock(boolean acquire) {
		// This follows the holdWifiLock pattern of one lazy creation followed by isHeld guards.
		// Android filters incoming multicast packets on Wi-Fi unless a multicast lock is held, and
		// SSDP multicast traffic depends on it.
		if(multicastLock == null) {
			multicastLock = wifiManager.createMulticastLock(
					UPnPDeviceDiscovery.class.getSimpleName());
		}
		
		if(acquire) {
			if (multicastLock.isHeld()) {
				Log.w(UPnPDeviceDiscovery.class.getSimpleName(),"WiFi multicast lock already acquired");
			} else {
				Log.i(UPnPDeviceDiscovery.class.getSimpleName(),"WiFi multicast lock acquired");
				multicastLock.acquire();
			}	
		} else {
			if (multicastLock.isHeld()) {
				Log.i(UPnPDeviceDiscovery.class.getSimpleName(),"WiFi multicast lock released");
				multicastLock.release();
			} else {
				Log.w(UPnPDeviceDiscovery.class.getSimpleName(),"WiFi multicast lock already released");
			}
		} 
	}
	
	/**
	 * 获取可用的网络接口
	 */
	public void collectNetworkInterfaces() {
		try {
			// Each interface is tested against the checks below in order; the first check that
			// matches skips it, and only interfaces that pass every check are added.
			for (final NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
						"Analyzing network interface: " + ni.getDisplayName());

				// Skip down network interfaces
				if (!ni.isUp()) {
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Skipping network interface (down): " + ni.getDisplayName());
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Ignoring non-usable network interface: " + ni.getDisplayName());
					continue;
				}
				
				// Skip network interfaces without addresses
				if (Collections.list(ni.getInetAddresses()).size() == 0) {
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Skipping network interface without bound IP addresses: "
									+ ni.getDisplayName());
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Ignoring non-usable network interface: " + ni.getDisplayName());
					continue;
				}

				// Skip VMWare bridge interfaces, like vmnet1
				if (ni.getName().toLowerCase(Locale.ROOT).startsWith("vmnet")
						|| (ni.getDisplayName() != null && ni.getDisplayName()
								.toLowerCase(Locale.ROOT).contains("vmnet"))) {
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Skipping network interface (VMWare): " + ni.getDisplayName());
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Ignoring non-usable network interface: " + ni.getDisplayName());
					continue;
				}

				// Skip Parallels interfaces
				if (ni.getName().toLowerCase(Locale.ROOT).startsWith("vnic")) {
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
						"Skipping network interface (Parallels): " + ni.getDisplayName());
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Ignoring non-usable network interface: " + ni.getDisplayName());
					continue;
				}
				
				// Skip Virtual Box interfaces
				if (ni.getName().toLowerCase(Locale.ROOT).startsWith("vboxnet")) {
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
						"Skipping network interface (Virtual Box): " + ni.getDisplayName());
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Ignoring non-usable network interface: " + ni.getDisplayName());
					continue;
				}
				
				// Skip interfaces named "*virtual*"
				if (ni.getName().toLowerCase(Locale.ROOT).contains("virtual")) {
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Skipping network interface (named '*virtual*'): " + ni.getDisplayName());
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Ignoring non-usable network interface: " + ni.getDisplayName());
					continue;
				}

				// Skip various cellular interfaces
				if (ni.getName().toLowerCase(Locale.ROOT).startsWith("ppp")) {
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Skipping network interface (PPP): " + ni.getDisplayName());
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Ignoring non-usable network interface: " + ni.getDisplayName());
					continue;
				}
				if (ni.getName().toLowerCase(Locale.ROOT).startsWith("rmnet")) {
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Skipping network interface (RMNET): " + ni.getDisplayName());
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Ignoring non-usable network interface: " + ni.getDisplayName());
					continue;
				}
				
				if (ni.isLoopback()) {
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Skipping network interface (ignoring loopback): " + ni.getDisplayName());
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Ignoring non-usable network interface: " + ni.getDisplayName());
					continue;
				}

				// Lack of multicast support is only logged, and such an interface is still kept.
				if (!ni.supportsMulticast()) {
					// No continue!
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Network interface may not be multicast capable: " + ni.getDisplayName());
				}

				Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
						"Discovered usable network interface: " + ni.getDisplayName());

				// The list is appended to and never cleared here, so a second call without stop()
				// in between adds the same interfaces again.
				synchronized (interfaces) {
					interfaces.add(ni);
				}
			}

		} catch (Throwable ex) {
			// Any failure, including a checked SocketException from the interface queries, is
			// rethrown unchecked and ends the scan, while interfaces already added stay in the
			// list.
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * 收集网络接口的可用地址
	 */
	public void collectAddresses() {
		// Holding the interfaces monitor for the whole pass keeps a concurrent
		// collectNetworkInterfaces from adding entries mid-iteration.
		synchronized (interfaces) {
			// An explicit Iterator is needed so that it.remove() can drop an interface inside the
			// loop without ConcurrentModificationException.
			for (final Iterator<NetworkInterface> it = interfaces.iterator(); it.hasNext();) {
				NetworkInterface ni = it.next();
				Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
						"Discovering addresses of interface: " + ni.getDisplayName());

				int countAddressesOnThisNetworkInterface = 0;
				for (InetAddress ia : Collections.list(ni.getInetAddresses())) {
					if (ia == null) {
						Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
								"Network has a null address: " + ni.getDisplayName());
						continue;
					}

					// 仅处理IPv4地址
					boolean useThisAddress = true;
					// Example: an interface with one IPv6 and one IPv4 address contributes only
					// the IPv4 one, reaches count 1 and is kept, while one with only IPv6 ends at
					// count 0 and is removed below.
					if (useThisAddress && !(ia instanceof Inet4Address)) {
						Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
								"Skipping unsupported non-IPv4 address: " + ia);
						useThisAddress = false;
					}

					if (useThisAddress && ia.isLoopbackAddress()) {
						Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
								"Skipping loopback address: " + ia);
						useThisAddress = false;
					}

					if (useThisAddress) {
						Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
								"Discovered usable network interface address: " + ia.getHostAddress());
						countAddressesOnThisNetworkInterface++;
						synchronized (addresses) {
							addresses.add(ia);
						}
					} else {
						Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
								"Ignoring non-usable network interface address: " + ia.getHostAddress());
					}
				} // Next address

				// Removing these limits interfaces to entries that put at least one address into
				// addresses.
				if (countAddressesOnThisNetworkInterface == 0) {
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
							"Network interface has no usable addresses, removing: " + ni.getDisplayName());
					it.remove();
				}
			} // Next interface
		}
	}

	/**
	 * 循环响应用户请求，获取UPnP设备描述列表
	 */
	public static void listenLoop(UPnPDeviceDiscovery discovery) {

		Request request;

		// This runs on the caller's thread until stop() or an exception ends it.
		while(discovery.running) { 
			// receive() blocks until a datagram arrives unless a timeout was set on the socket, so
			// sockets are served one at a time and a quiet socket holds up the rest of the pass.
			for (int i = 0; i < discovery.sockets.size(); i++) {
				try {
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
						"wait for receive on  " + discovery.sockets.get(i).toString());
					
					// A fresh 1024-byte buffer is used for each receive; DatagramPacket cuts a
					// longer datagram to that size.
					byte[] bytes = new byte[1024]; 
					DatagramPacket dp = new DatagramPacket(bytes, bytes.length);
		            discovery.sockets.get(i).receive(dp);
		            // InetAddress.toString() gives a host name and the literal address joined by
		            // '/', and this is the form UPnPDevice receives.
		            String address = dp.getAddress().toString();
		            // The whole 1024-byte buffer is decoded with the platform charset, not just
		            // getLength() bytes, so NUL characters follow the reply text.
		            final String response= new String(dp.getData()); 
					Log.i(UPnPDeviceDiscovery.class.getSimpleName(),
						"got response " + response);
					
					// The match is case-insensitive over the first 12 characters: search responses
					// start with HTTP/1.1 200, while NOTIFY announcements start with NOTIFY and
					// are ignored.
					if (response.regionMatches(true, 0, "HTTP/1.1 200", 0, 12)) {
						//解析UDP数据报，获取XML文档的下载链接，并异步下载XML文档
						UPnPDevice rd = new UPnPDevice(address, response);

						request = new okhttp3.Request.Builder()
								.url(rd.url).build();
						// enqueue returns at once, and the description download finishes on
						// OkHttp's dispatcher threads in DeviceDescriptionCallback, so receiving
						// continues without waiting.
						HttpClientProvider.getClient().newCall(request)
								.enqueue(new DeviceDescriptionCallback(discovery, rd));
					}
				} catch (RuntimeException ex) {
					// A reply that can't be used, such as one whose LOCATION is no URL, is skipped.
					Log.w(UPnPDeviceDiscovery.class.getSimpleName(), "bad response", ex);
				} catch (Throwable ex) {
					// Any other failure leaves the loop through this throw, including the
					// SocketException that close() in stop() raises in a blocked receive().
					throw sneakyThrow(ex);
				}
			}
		}
	}
	
	/**
	 * 终止事件监听线程，关闭所有UDP
	 */
	public void stop(){
		// running is cleared before the sockets are closed, so listenLoop stops at its next loop
		// check instead of starting another pass.
		running = false;

		for (int i = 0; i < sockets.size(); i++) {
			if (!sockets.get(i).isClosed()) {
				// Closing a socket makes a receive() blocked on it in listenLoop throw a
				// SocketException.
				sockets.get(i).close();
			}
		}

		// All three lists are emptied so that the next collectNetworkInterfaces and
		// collectAddresses run starts from nothing.
		sockets.clear();
		addresses.clear();
		interfaces.clear();

		// Both releases are guarded by isHeld, so stop() only logs when a lock was never acquired,
		// though it first creates any lock not yet made.
		holdMulticastLock(false);
		holdWifiLock(false);
	}

	// 不经声明地向上抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so a checked Throwable passes
		// without a throws clause. The method never returns, and writing throw before the call
		// lets the compiler treat the statement as not completing.
		throw (T) thrown;
	}

}
